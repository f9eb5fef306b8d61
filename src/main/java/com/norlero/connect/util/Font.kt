/*
 * Supplies shared typefaces loaded from the app's assets/fonts folder, each created on first
 * access and then reused. The Context comes from Koin, so Koin must already provide a Context
 * before any font property is read.
 */
package com.norlero.connect.util

import android.content.Context
import android.graphics.Typeface

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

object Font : KoinComponent {
    private val context : Context by inject()

    /**
     * Kotlin's lazy is synchronized by default, so concurrent first reads create the Typeface only
     * once.
     */
    private fun lazyFont(path: String): Lazy<Typeface> = lazy { Typeface.createFromAsset(context.assets, "fonts/$path") }

    object OpenSans {
        val regular by lazyFont("Open_Sans/OpenSans-Regular.ttf")
        val semibold by lazyFont("Open_Sans/OpenSans-SemiBold.ttf")
        val bold by lazyFont("Open_Sans/OpenSans-Bold.ttf")
        val light by lazyFont("Open_Sans/OpenSans-Light.ttf")
    }

    object SFPro {
        val regular by lazyFont("SFPro/SF-Pro-Text-Regular.otf")
        val semibold by lazyFont("SFPro/SF-Pro-Text-Semibold.otf")
        val bold by lazyFont("SFPro/SF-Pro-Text-Bold.otf")
        val light by lazyFont("SFPro/SF-Pro-Text-Light.otf")
        val medium by lazyFont("SFPro/SF-Pro-Text-Medium.otf")
        val italic by lazyFont("SFPro/SF-Pro-Text-RegularItalic.otf")
        val heavy by lazyFont("SFPro/SF-Pro-Text-Heavy.otf")
    }
}
