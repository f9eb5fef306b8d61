/*
 * Holds a separator row in the help list and binds no data.
 */
package com.norlero.connect.ui.help

import android.support.v7.widget.RecyclerView
import android.view.View

class HelpSeparatorHolder(view: View) : RecyclerView.ViewHolder(view)
