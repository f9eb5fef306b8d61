/*
 * One activity reading with its date, plus optional battery, charging and id.
 */
package com.norlero.connect.features.activity.model

import java.util.Date

data class Activity(
    val activity: Int,
    val date: Date,
    val battery: Int = 0,
    val charging: Boolean = false,
    val id: Long = -1
)
