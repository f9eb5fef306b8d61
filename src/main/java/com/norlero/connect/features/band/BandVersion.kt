package com.norlero.connect.features.band

/**
 * A dotted numeric version such as "0.99.18", compared part by part; missing parts count as 0.
 */
class BandVersion(version: String) : Comparable<BandVersion> {
    private val parts = version.split(".").map { it.toInt() }

    override fun compareTo(other: BandVersion): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val diff = parts.getOrElse(i) { 0 } - other.parts.getOrElse(i) { 0 }
            if (diff != 0) return diff
        }
        return 0
    }
}
