/*
 * Binds a Header to a list row by writing its initial into the row's header text view.
 */
package com.norlero.connect.ui.addconnection

import android.view.View
import android.widget.TextView
import com.norlero.connect.R
import com.norlero.connect.ui.base.BaseViewHolder

class HeaderHolder(view: View) : BaseViewHolder(view) {

  fun bind(header: Header) {
    containerView.findViewById<TextView>(R.id.contact_txt_header).text = header.initial
  }
}
