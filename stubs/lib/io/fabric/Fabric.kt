// Stand-in for Fabric (not served by any registry): the members the app calls; nothing is sent.
package io.fabric.sdk.android

import android.content.Context

abstract class Kit

object Fabric {
    fun with(context: Context, vararg kits: Kit) = Unit
}
