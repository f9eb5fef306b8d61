/*
 * Lists help tutorials, each with a display title, a resource name and a drawable icon. The
 * companion lists group them into main, wristband and clip sets for display.
 */
package com.norlero.connect.ui.help

import com.norlero.connect.R

enum class Tutorial(val title : String, val resource : String, val icon : Int){
    // Main page tutorials
    NorleroWristband("Norlero wristband", "", R.drawable.ic_adding_bands),
    NorleroClip("Norlero clip", "", R.drawable.ic_clip),
    Intro("Introduction", "introduction", R.drawable.ic_intro),
    Alerts("Alerts", "alerts", R.drawable.ic_alerts),
    Connections("Adding connections", "addingconnections", R.drawable.ic_adding_connections),
    Messaging("Messaging & buzzes", "buzzes", R.drawable.ic_buzzes),

    // Wristband tutorials
    BandWhatsInTheBox("What's in the box", "bandswhatsinthebox", R.drawable.ic_box),
    BandHelp("Norlero wristband help", "bandhelp", R.drawable.ic_help_white),
    BandCharging("Charging", "bandscharging", R.drawable.ic_charge),
    /**
     * Uses the same icon as NorleroWristband.
     */
    BandAddingBands("Connect a norlero wristband", "bandsaddingbands", R.drawable.ic_adding_bands),

        // Clip tutorials
    ClipWhatsInTheBox("What's in the box", "clipswhatsinthebox", R.drawable.ic_box),
    ClipHelp("Norlero clip help", "cliphelp", R.drawable.ic_help_white),
    ClipCharging("Charging", "clipscharging", R.drawable.ic_charge);

    /**
     * Between them the three lists hold each of the 13 constants exactly once.
     */
    companion object {
        /**
         * Intro comes first here although it is declared third, so ordinal order is not this
         * display order.
         */
        val mainTutorials = listOf(Intro, NorleroWristband, NorleroClip, Alerts, Connections, Messaging)
        val wristbandTutorials = listOf(BandWhatsInTheBox, BandHelp, BandCharging, BandAddingBands)
        val clipTutorials = listOf(ClipWhatsInTheBox, ClipHelp, ClipCharging)
    }
}
