/*
 * Tests the image gallery plugin through the bridge and through its adapter directly. The first
 * test opens an unreachable image and a video whose thumbnail MockWebServer serves, and checks
 * each card's state. It then drives the overlay's download and close buttons. The second test
 * checks that a card without a size remembers its laid-out height across holders. The third test
 * checks that an item without a type rejects the call.
 */
package com.fendator.capacitor

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.fendator.capacitor.plugin.ImageGallery.GalleryItem
import com.fendator.capacitor.plugin.ImageGallery.GalleryItemType
import com.fendator.capacitor.plugin.ImageGallery.ImageGalleryAdapter
import com.fendator.capacitor.plugin.ImageGallery.ImageGalleryAdapter.ImageViewHolder
import com.fendator.capacitor.plugin.ImageGallery.ImageOverlayView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageGalleryTest {
    private val controller = AppHost.start()
    private val activity = controller.get()
    private val server = MockWebServer()

    @After
    fun stop() {
        server.shutdown()
        AppHost.stop(controller)
    }

    private fun item(vararg fields: Pair<String, Any>) = JSONObject(mapOf(*fields))

    @Test
    fun showsTheItemsAsCardsAndDownloadsTheShownOne() {
        // A bundled PNG's bytes serve as the thumbnail. The image item points at port 1, where
        // nothing listens, so its card shows the loading error.
        server.enqueue(MockResponse().setBody(Buffer().write(File("src/main/res/drawable/close_white_24.png").readBytes())))
        server.start()
        val video = server.url("/video.mp4").toString()
        val items = JSONArray()
            .put(item("url" to "http://localhost:1/unreachable.png", "width" to 300, "height" to 200, "type" to "image"))
            .put(item("url" to video, "width" to 0, "height" to 0, "type" to "video", "thumbnailUrl" to server.url("/thumb.png").toString()))
        val callbackId = AppHost.send(activity, "FendatorImageGallery", "open", JSONObject().put("items", items).put("showDownloadButton", true))

        AppHost.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // show adds the RecyclerView as child 0 and the overlay as child 1. In the overlay's first
        // child, button 0 closes the gallery and button 1 downloads.
        val content = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val cards = content.getChildAt(0) as RecyclerView
        val overlayButtons = (content.getChildAt(1) as ImageOverlayView).getChildAt(0) as ViewGroup
        assertEquals(2, cards.adapter!!.itemCount)
        val card = { position: Int -> cards.findViewHolderForAdapterPosition(position) as ImageViewHolder? }
        assertTrue(AppHost.idleUntil { card(0)?.errorLoadingTextView?.visibility == View.VISIBLE })
        // Scrolling makes card 1 the first visible item, so the download targets the video.
        cards.scrollToPosition(1)
        assertTrue(AppHost.idleUntil { card(1)?.playButtonImageView?.visibility == View.VISIBLE })

        // Download: locked until DownloadManager reports the shown item's download complete.
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloads = shadowOf(manager)
        // Two clicks before completion enqueue only one request, because the overlay stays locked
        // until it is notified.
        repeat(2) { overlayButtons.getChildAt(1).performClick() }
        assertEquals(1, downloads.requestCount)
        // The download manager query gives back the single enqueued row, and its id is the one the
        // plugin's receiver matches.
        val id = manager.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        assertEquals(video, shadowOf(downloads.getRequest(id)).uri.toString())
        // A broadcast with that id makes the receiver unregister and notify the overlay, so the
        // next click enqueues again.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
        overlayButtons.getChildAt(1).performClick()
        assertEquals(2, downloads.requestCount)

        overlayButtons.getChildAt(0).performClick()
        // Closing dismisses the dialog, and the dialog's listener resolves the open call.
        assertTrue(AppHost.awaitJavascript(activity, callbackId)!!.contains(""""success":true"""))
    }

    @Test
    fun aCardWithoutSizeCachesItsOwnLaidOutHeightOnARecycledHolder() {
        val adapter = ImageGalleryAdapter(arrayOf(GalleryItem("http://localhost:1/a.png", 0, 0, GalleryItemType.IMAGE, "", 0)))
        val parent = FrameLayout(activity).also { (activity.window.decorView as ViewGroup).addView(it) }
        // The holder still has the fixed height that an earlier item with a size gave it.
        val recycled = adapter.onCreateViewHolder(parent, 0).apply { imageView.layoutParams.height = 150 }
        adapter.onBindViewHolder(recycled, 0)
        // Without a size, the card's height comes from layout, and here it lays out at this
        // minimum of 120.
        recycled.imageView.minimumHeight = 120
        parent.addView(recycled.itemView)
        shadowOf(Looper.getMainLooper()).idle()

        val fresh = adapter.onCreateViewHolder(parent, 0)
        adapter.onBindViewHolder(fresh, 0)
        // A fresh holder bound to the same item gets the remembered 120, not the recycled holder's
        // 150.
        assertEquals(120, fresh.imageView.layoutParams.height)
    }

    @Test
    fun rejectsAnItemWithoutType() {
        // The item has no type, so building its GalleryItem throws and open rejects with the JSON
        // error's message.
        val items = JSONArray().put(item("url" to "http://localhost/a.png", "width" to 1, "height" to 1))
        val reply = AppHost.awaitJavascript(activity, AppHost.send(activity, "FendatorImageGallery", "open", JSONObject().put("items", items)))
        assertTrue(reply!!.contains(""""message":"No value for type""""))
    }
}
