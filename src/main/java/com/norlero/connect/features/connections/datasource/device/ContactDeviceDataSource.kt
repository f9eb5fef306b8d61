/*
 * Loads the device's phone-number rows on subscription and merges them into one LocalContact per
 * display name, carrying that name's distinct numbers. The provider is asked to sort rows by
 * display name, so rows sharing a name arrive next to each other. The map holds the merged contact
 * for each name seen so far, and the list keeps the output order. Each number gets a country
 * prefix and has its spaces removed before it is stored.
 */
package com.norlero.connect.features.connections.datasource.device

import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI
import android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.connections.model.LocalContact
import io.reactivex.Single

class ContactDeviceDataSource(private val context: Context) {

    fun getContacts(): Single<List<LocalContact>> = Single.fromCallable {
        val contactsMap = mutableMapOf<String, LocalContact>()
        val contacts = ArrayList<LocalContact>()

        context.contentResolver
            .query(
                CONTENT_URI,
                null, null, null,
                "$DISPLAY_NAME ASC"
            ).use {
                while (it.moveToNext()) {
                    val name =
                        it.getString(it.getColumnIndex(DISPLAY_NAME))
                    val phoneNo =
                        it.getString(it.getColumnIndex(Phone.NUMBER)).withUserCountry().replace(" ", "")

                    // A name's first row starts from an empty contact, while later rows extend the
                    // merged one. After normalizing, "+1 555" and "+1555" both become "+1555", so
                    // distinct keeps that number once.
                    var existingContact = contactsMap[name] ?: LocalContact(name, emptyList())

                    existingContact = existingContact.copy(
                        phoneNumbers = (existingContact.phoneNumbers + phoneNo).distinct()
                    )

                    // Rows are sorted by name, so an already seen contact is the last one in the list
                    if (contactsMap.containsKey(name)) {
                        contacts.removeAt(contacts.lastIndex)
                    }
                    contacts += existingContact
                    contactsMap[name] = existingContact
                }
            }

        // map builds a new list from the working ArrayList, and that new list is what the Single
        // emits.
        contacts.map { it }
    }

    private fun String.withUserCountry(): String {
        // Only the leading "+" is checked, and spaces are removed afterwards. With
        // profilePhoneCountry "44", "7700" becomes "+447700", while "+447700" is returned as it
        // is.
        return if (startsWith("+")) this
        else "+${Persistency.profilePhoneCountry}$this"
    }
}
