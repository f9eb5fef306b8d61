/*
 * Binds one contact row in a list by writing the contact's name into the row's name text view.
 */
package com.norlero.connect.ui.addconnection

import android.view.View
import android.widget.TextView
import com.norlero.connect.R
import com.norlero.connect.features.connections.model.LocalContact
import com.norlero.connect.ui.base.BaseViewHolder

class AddContactHolder(view: View) : BaseViewHolder(view) {

  /**
   * Looks the text view up again on every bind instead of keeping a reference.
   */
  fun bind(contact: LocalContact) {
    containerView.findViewById<TextView>(R.id.addcontact_name).text = contact.name
  }
}
