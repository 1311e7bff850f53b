/*
 * Opens a full-screen gallery from a web call. open parses the items array into GalleryItem
 * objects and rejects the call on any JSON error, then posts to the UI thread. There, show builds
 * a horizontal RecyclerView that snaps to one card at a time and stacks an ImageOverlayView over
 * it inside a black full-screen Dialog. The call stays pending until the dialog is dismissed. The
 * overlay's download action passes the visible item to download, which enqueues it with
 * DownloadManager and calls notifyDownloadFinished when the completion broadcast for that id
 * arrives.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.app.Dialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.CookieManager
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.getcapacitor.JSArray
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONException

/**
 * Shows gallery items full screen, one card a page, under an overlay with a close and an optional
 * download button. The call resolves when the gallery is closed.
 */
@CapacitorPlugin(name = "FendatorImageGallery")
class FendatorImageGallery : Plugin() {
    @PluginMethod
    fun open(call: PluginCall) {
        val items = try {
            // A missing items key falls back to an empty array, so the gallery opens with no
            // cards. A malformed entry throws JSONException, and the call rejects with its
            // message, for example "No value for type" for an item without type.
            val array = call.getArray("items", JSArray())!!
            Array(array.length()) { GalleryItem(array.getJSONObject(it)) }
        } catch (e: JSONException) {
            call.reject(e.message)
            return
        }
        // getBoolean returns a nullable Boolean, and the comparison with true turns an absent
        // value into false.
        val showDownloadButton = call.getBoolean("showDownloadButton", false) == true
        // The views and the dialog are built on the UI thread, so open itself doesn't have to run
        // there.
        activity.runOnUiThread { show(call, items, showDownloadButton) }
    }

    private fun show(call: PluginCall, items: Array<GalleryItem>, showDownloadButton: Boolean) {
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        val recyclerView = RecyclerView(activity)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = ImageGalleryAdapter(items)
        // Snapping settles every fling on a single card, so the first visible position is the card
        // on screen.
        PagerSnapHelper().attachToRecyclerView(recyclerView)

        val overlay = ImageOverlayView(activity, showDownloadButton = showDownloadButton)
        val content = FrameLayout(activity)
        content.setBackgroundColor(Color.BLACK)
        content.addView(recyclerView, MATCH_PARENT, MATCH_PARENT)
        content.addView(overlay)

        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(content)
        // Any dismissal, whether from the overlay's back action or otherwise, resolves the call
        // with no data.
        dialog.setOnDismissListener { call.resolve() }
        overlay.onBackPressed = { dialog.dismiss() }
        // The position is read at click time, so the download follows whichever card is shown at
        // that moment.
        overlay.onDownloadPressed = {
            download(items[layoutManager.findFirstVisibleItemPosition()], overlay)
        }
        dialog.show()
    }

    private fun download(item: GalleryItem, overlay: ImageOverlayView) {
        val uri = Uri.parse(item.url)
        val request = DownloadManager.Request(uri)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.lastPathSegment)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // DownloadManager sends its own request outside the WebView, so secure media gets the
        // WebView's cookies for that URL copied into a header.
        if (item.isSecureMediaUrl) {
            request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(item.url))
        }
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The receiver below captures this id to recognise its own completion broadcast.
        val downloadId = downloadManager.enqueue(request)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                // Every finished download triggers this broadcast, so ids other than this one are
                // ignored and the receiver stays registered.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return
                // Unregistering on the first match means each receiver handles exactly one
                // download.
                context.unregisterReceiver(this)
                overlay.notifyDownloadFinished()
            }
        }
        // The receiver is exported because the completion broadcast comes from the system's
        // download service, not from this app.
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED
        )
    }
}
