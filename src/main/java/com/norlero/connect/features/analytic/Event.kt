/*
 * Defines a fixed catalogue of analytics events, each with a name, a numeric content id and a
 * content type, grouped into nested objects by kind. Each group has its own private create that
 * stamps its type string, so callers pick only from the listed properties and never set the type
 * themselves. Ids follow the group: 1xx screens, 2xx calls to action, 3xx content, 4xx dialogs,
 * 5xx UI actions and 6xx configuration. Analytics.logEvent takes these events and forwards their
 * fields to both SDKs.
 */
package com.norlero.connect.features.analytic

/**
 * The constructor is private, so only the nested create helpers build events, and because none of
 * them passes attrs, every event here has a null attrs map.
 */
class Event private constructor(val name: String, val contentId: Int, val contentType: String, val attrs: Map<String, String>? = null) {
    object Screens {
        /**
         * Each getter builds a new Event on every read, and Event is not a data class, so two
         * reads of the same property are not equal under ==.
         */
        val appStarted get() = create("Application Started",100)
        val onboardingHome get() = create("OB Home",101)
        val onboardingHelp get() = create("OB Help",102)
        val onboardingName get() = create("OB Name",103)
        val onboardingLegal get() = create("OB Legal",104)
        val onboardingNumber get() = create("OB Number",106)
        val onboardingScanning get() = create("OB Scanning",107)
        val onboardingBandList get() = create("OB Band List",108)
        val onboardingVerification get() = create("OB Verification",109)
        val tabConnections get() = create("Tab Connections",110)
        val tabHome get() = create("Tab Home",111)
        val tabHelp get() = create("Tab Help",112)
        val connectionAdd get() = create("Connection Add",113)
        val connectionChat get() = create("Chat",114)
        val connectionMap get() = create("Map",115)
        val helpMyBand get() = create("Help My Band",116)
        val helpSettings get() = create("Help Settings",117)
        val helpArticle get() = create("Help Article",118)

        /**
         * Stamps every screen event with the type Screen and no attributes.
         */
        private fun create(contentName: String, contentId: Int) = Event(contentName, contentId, "Screen")
    }

    /**
     * Button and action events, numbered 201 to 214 and typed CTA.
     */
    object CTAs {
        val connectionAddNotListed get() = create("Connections Add Not listed",201)
        val homeSendBuzz get() = create("Home Send Buzz",202)
        val homeCall get() = create("Home Call",203)
        val settingsFallSensitivityChanged get() = create("Settings Fall Sensitivity", 204)
        val settingsAlertSoundVisited get() = create("Settings Alert Sound Visited", 205)
        val settingsAlertSoundChanged get() = create("Settings Alert Sound Changed", 206)
        val settingsAlertOORChanged get() = create("Settings Alert OOR changed",207)
        val settingsAlertLPChanged get() = create("Settings Alert LP changed",208)
        val myBandDisconnect get() = create("My Band Disconnect",209)
        val myBandUpgradeFW get() = create("My Band Upgrade FW",210)
        val myBandConnect get() = create("My Band Connect",211)
        val connectionShowMore get() = create("Connection: Show more",212)
        val connectionEdit get() = create("Connection: Edit",213)
        val connectionDisconnect get() = create("Connection: Disconnect",214)

        private fun create(contentName: String, contentId: Int) = Event(contentName, contentId, "CTA")
    }

    /**
     * Legal and help content pages, typed Content.
     */
    object Contents {
        val legalPP get() = create("Legal PP",301)
        val legalTC get() = create("Legal TC",302)
        val helpTutorialIntro get() = create("Help Section Intro",303)
        val helpTutorialBox get() = create("Help Section Box",304)
        val helpTutorialCharging get() = create("Help Section Charging",305)
        val helpTutorialBand get() = create("Help Section Band",306)
        val helpTutorialAlerts get() = create("Help Section Alerts",307)
        val helpTutorialConnections get() = create("Help Section Connections",308)
        val helpTutorialPairing get() = create("Help Section Pairing",309)
        val helpTutorialMessaging get() = create("Help Section Messaging",310)

        private fun create(contentName: String, contentId: Int) = Event(contentName, contentId, "Content")
    }

    /**
     * Dialog events, typed Dialog, each built fresh on read.
     */
    object Dialogs {
        val fwUpToDate get() = create("FW is up to date",401)
        val fwUpgradeForced get() = create("FW upgrade forced",402)
        val fwUpgradeOptional get() = create("FW upgrade optional",403)
        val fwUpgradeFinished get() = create("FW upgrade finished",404)
        val btOff get() = create("BT is off",405)
        val chatCantSendMessage get() = create("Cannot send message",406)
        val showPendingConnection get() = create("Show pending connection",408)

        val bandConnectivityWearerFeedback get() = create("Band connectivity wearer feedback",410)
        val bandConnectivityMonitorFeedback get() = create("Band connectivity monitor feedback",411)

        private fun create(contentName: String, contentId: Int) = Event(contentName, contentId, "Dialog")
    }

    /**
     * Home gestures and chat actions share the UI type.
     */
    object UI {
        val homeWearersSwipe get() = create("Home wearers swipe",501)
        val homeWearersTap get() = create("Home wearers tap",502)
        val homeWearerManualDisconnect get() = create("Home wearer manual disconnected",503)

        // Chat screen
        val chatSend get() = create("Chat: send", 504)
        val chatScrollToTop get() = create("Chat: scroll to top", 505)

        private fun create(contentName: String, contentId: Int) = Event(contentName, contentId, "UI")
    }

    /**
     * Unlike the other groups these are plain vals, built once when Configuration is first
     * accessed, so every read returns the same instance and == holds between reads.
     */
    object Configuration {
        /**
         * Ids 601 to 603 cover the wearer tiers by count (1, 2, 3 or more); 604 to 606 repeat the
         * tiers for monitors.
         */
        val wearer1 = create("Wearer now with wearers: 1",601)
        val wearer2 = create("Wearer now with wearers: 2",602)
        val wearer3 = create("Wearer now with wearers: >= 3",603)
        val monitor1 = create("Monitor now with wearers: 1",604)
        val monitor2 = create("Monitor now with wearers: 2",605)
        val monitor3 = create("Monitor now with wearers: >= 3",606)

        /**
         * Stamps the type Configuration and runs for all six vals during the object's
         * initialisation.
         */
        private fun create(contentName: String, contentId: Int) = Event(contentName, contentId, "Configuration")
    }
}
