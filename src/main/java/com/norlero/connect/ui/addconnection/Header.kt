/*
 * Carries the single initial that HeaderHolder shows as a section header row.
 */
package com.norlero.connect.ui.addconnection

data class Header(val initial: String)
