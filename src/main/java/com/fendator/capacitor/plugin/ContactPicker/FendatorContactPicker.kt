/*
 * Exposes a Capacitor plugin method that lets JavaScript open the system picker for one contact
 * email and returns the contact's name with that address and its type label. pickContact first
 * checks the READ_CONTACTS alias; if it is not granted, it requests it, and contactsPermsCallback
 * either calls pickContact again or rejects. Once permission is granted, pickContact starts the
 * picker, and chooseContactsResult reads the chosen row through the column map in the companion
 * object. A cancelled pick rejects the call, while a missing row or a read error resolves it with
 * no data.
 */
package com.fendator.capacitor.plugin.ContactPicker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.database.Cursor
import android.provider.ContactsContract
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import org.json.JSONException

@CapacitorPlugin(
    name = "FendatorContactPicker",
    permissions = [ Permission(alias = "contacts", strings = [Manifest.permission.READ_CONTACTS]) ]
)
class FendatorContactPicker : Plugin() {
    @PluginMethod
    fun pickContact(call: PluginCall) {
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            // Capacitor keeps the call and later invokes the callback by this string, so it must
            // match the @PermissionCallback method's name.
            requestPermissionForAlias("contacts", call, "contactsPermsCallback")
            return
        }

        val intent = Intent(Intent.ACTION_PICK).apply {
            // Picking by the Email item type returns a URI to a single email data row, which is
            // why DATA1 and DATA2 are read as address and type.
            type = ContactsContract.CommonDataKinds.Email.CONTENT_TYPE
        }
        // The string names the @ActivityCallback method and must match it exactly.
        startActivityForResult(call, intent, "chooseContactsResult")
    }

    @PermissionCallback
    private fun contactsPermsCallback(call: PluginCall) {
        if (getPermissionState("contacts") == PermissionState.GRANTED) {
            pickContact(call)
        } else {
            call.reject("Permission is required to access contacts")
        }
    }

    @ActivityCallback
    private fun chooseContactsResult(call: PluginCall, result: ActivityResult) {
        // Only RESULT_CANCELED rejects; any other result code goes on to read the returned URI.
        if (result.resultCode == Activity.RESULT_CANCELED) {
            call.reject("Contact selection cancelled")
            return
        }
        var cursor: Cursor? = null
        try {
            cursor = result.data?.data?.let {
                context.contentResolver
                    .query(it, CONTACT_FIELDS_PROJECTION, null, null, null, null)
            }
            // When the result has no URI or the row is missing, the call settles with an empty
            // resolve.
            if (cursor?.moveToFirst() == true) {
                val data = JSObject()
                for (key in CONTACT_FIELDS_MAP.keys) {
                    // Each projected column is stored under its JavaScript key; a null column
                    // value leaves the key absent from data.
                    data.put(CONTACT_FIELDS_MAP.getValue(key), cursor.getString(cursor.getColumnIndex(key)))
                }
                val contact = JSObject()
                val emails = JSArray()
                contact.put("name", data.getString("displayName"))
                val email = JSObject()
                email.put("value", data.getString("emailAddress"))
                // JSONObject.getInt parses the stored string, for example "1" becomes 1, and an
                // absent or non-numeric type throws the JSONException handled below.
                val typeLabel = context.resources.getString(ContactsContract.CommonDataKinds.Email.getTypeLabelResource(data.getInt("emailType")))
                email.put("type", typeLabel)
                emails.put(email)
                contact.put("emails", emails)
                call.resolve(contact)
            } else {
                call.resolve()
            }
        } catch (e: JSONException) {
            Logger.error(e.message)
            call.resolve()
        } catch (e: Resources.NotFoundException) {
            Logger.error(e.message)
            call.resolve()
        } finally {
            // Runs on every path, including the early catches, so the cursor is never left open.
            cursor?.close()
        }
    }

    companion object {
        /**
         * Keys are provider column names and values are JavaScript keys; mapOf keeps insertion
         * order, so the projection below follows this order.
         */
        private val CONTACT_FIELDS_MAP = mapOf(
            ContactsContract.CommonDataKinds.Email.DISPLAY_NAME to "displayName",
            ContactsContract.CommonDataKinds.Email.DATA1 to "emailAddress",
            ContactsContract.CommonDataKinds.Email.DATA2 to "emailType"
        )
        private val CONTACT_FIELDS_PROJECTION = CONTACT_FIELDS_MAP.keys.toTypedArray()

    }
}
