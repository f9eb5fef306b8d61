/*
 * Stages of the band scan flow; ScanViewState starts at idle.
 */
package com.norlero.connect.ui.scan

enum class ScanStep {
    idle, scanning, showResults, pairingError
}
