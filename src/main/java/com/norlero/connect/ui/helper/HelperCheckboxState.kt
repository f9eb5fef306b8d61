/*
 * Three-state checkbox: None before a check runs, otherwise Checked or Unchecked from a boolean.
 */
package com.norlero.connect.ui.helper

enum class HelperCheckboxState {
    None,
    Checked,
    Unchecked;

    companion object {
        fun stateFromBool(value: Boolean): HelperCheckboxState {
            return if (value) Checked else Unchecked
        }
    }
}
