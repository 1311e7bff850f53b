/*
 * Drives pickContact through the bridge end to end. pick sends the call and, when a permission
 * answer is given, grants or denies the READ_CONTACTS request. Unless the permission is denied, it
 * then answers the ACTION_PICK activity with a result code and data, and waits for the reply
 * JavaScript. A fake provider under the contacts authority returns one email row for CONTACT and
 * nothing for any other URI. With it the tests cover a denial, a picked contact, a cancel and a
 * row that isn't there.
 */
package com.fendator.capacitor

import android.Manifest.permission.READ_CONTACTS
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Email
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactPickerTest {
    /**
     * Each test instance starts its own MainActivity, and stop tears it down after the test.
     */
    private val controller = AppHost.start()
    private val activity = controller.get()

    /** The device's contacts: one email row. */
    class ContactsProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply {
                // MatrixCursor takes values in projection order, so each requested column is
                // looked up in the map, and columns missing from it become null.
                if (uri == CONTACT) addRow(projection!!.map { mapOf(Email.DISPLAY_NAME to "Ada", Email.DATA1 to "ada@example.test", Email.DATA2 to Email.TYPE_WORK)[it] })
            }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @After
    fun stop() = AppHost.stop(controller)

    /** Calls pickContact from the page and gives the bridge's reply once the device has answered. */
    private fun pick(permission: Int?, resultCode: Int, data: Intent?): String? {
        val callbackId = AppHost.send(activity, "FendatorContactPicker", "pickContact")
        // A null permission skips this step; it is used for later calls in the same test, once
        // READ_CONTACTS is already granted.
        if (permission != null) {
            AppHost.idleUntil { shadowOf(activity).lastRequestedPermission != null }
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(READ_CONTACTS), request.requestedPermissions.toList())
            // Only a grant updates the application's permissions, so later checks see it; the
            // activity callback then receives the chosen result either way.
            if (permission == PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(permission))
        }
        // A denial ends the call without starting a picker, so there is nothing to answer.
        if (permission != PERMISSION_DENIED) {
            // Passes over the permission request's own activity.
            var picker: Intent? = null
            AppHost.idleUntil { shadowOf(activity).nextStartedActivityForResult?.intent?.takeIf { it.action == Intent.ACTION_PICK }.also { picker = it } != null }
            assertEquals(Email.CONTENT_TYPE, picker!!.type)
            // receiveResult hands the result code and data to the activity as if the picker had
            // returned.
            shadowOf(activity).receiveResult(picker, resultCode, data)
        }
        return AppHost.awaitJavascript(activity, callbackId)
    }

    @Test
    fun rejectsWhenThePermissionIsDenied() {
        assertTrue(pick(PERMISSION_DENIED, 0, null)!!.contains(""""message":"Permission is required to access contacts""""))
    }

    @Test
    fun resolvesThePickedContactAndSettlesACancelOrAMissingRow() {
        Robolectric.setupContentProvider(ContactsProvider::class.java, "com.android.contacts")
        val picked = pick(PERMISSION_GRANTED, Activity.RESULT_OK, Intent().setData(CONTACT))!!
        assertTrue(picked, picked.contains(""""data":{"name":"Ada","emails":[{"value":"ada@example.test","type":"Work"}]}"""))

        val cancelled = pick(null, Activity.RESULT_CANCELED, null)!!
        assertTrue(cancelled, cancelled.contains(""""message":"Contact selection cancelled""""))

        // Email row 2 has no match in the provider, so the cursor is empty, yet the call still
        // resolves with success true.
        val missing = pick(null, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(Email.CONTENT_URI, "2")))
        assertTrue(missing, missing!!.endsWith(""""success":true})"""))
    }

    companion object {
        val CONTACT: Uri = Uri.withAppendedPath(Email.CONTENT_URI, "1")
    }
}
