/*
 * Holds the add-connection screen's state: every contact, a filtered subset, a loading flag, the
 * chosen contact and the current phase.
 */
package com.norlero.connect.ui.addconnection

import com.norlero.connect.features.connections.model.LocalContact

/**
 * A fresh state starts loading, with empty lists and no selection.
 */
data class AddConnectionViewState(
  val allContacts: List<LocalContact> = emptyList(),
  val filteredContacts: List<LocalContact> = emptyList(),
  val isLoading: Boolean = true,
  val selectedContact: LocalContact? = null,
  val phase: AddConnectionPhase = AddConnectionPhase.Start()
)
