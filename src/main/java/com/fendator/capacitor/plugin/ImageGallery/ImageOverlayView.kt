/*
 * Builds a top bar that overlays an image: a translucent full-width layout, padded below the
 * status bar, holding a transparent fixed-height row with a close button at the start and an
 * optional download button at the end. Button clicks go to the two assignable callbacks. The
 * download button turns dark and ignores clicks until the owner calls notifyDownloadFinished,
 * which restores the white tint. Setup runs once in init, and the content row must exist before
 * either button, since the buttons are added to it.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.RelativeLayout

import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.Utils.FendatorUtils

import kotlin.math.roundToInt

/**
 * showDownloadButton follows the defaulted parameters, so Kotlin callers that omit attrs or
 * defStyleAttr must pass it by name.
 */
class ImageOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    showDownloadButton: Boolean
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Both callbacks are no-ops by default, so clicks before the owner assigns them do nothing.
     */
    var onBackPressed: () -> Unit = {}
    var onDownloadPressed: () -> Unit = {}

    /**
     * Falls back to 3.5 when the utility returns null; heights below are multiplied by this to get
     * pixels.
     */
    private val screenDensity = FendatorUtils.getScreenDensity() ?: DEFAULT_SCREEN_DENSITY
    private val contentView = RelativeLayout(context)
    private var downloadButton: ImageButton? = null
    /**
     * Set by the download click listener and cleared only by notifyDownloadFinished.
     */
    private var isDownloading = false

    init {
        configureLayout()
        configureContentView()
        addBackButton()
        if (showDownloadButton) {
            addDownloadButton()
        }
    }

    /**
     * Without this call the button stays dark and ignores clicks. It does nothing when the button
     * was never created.
     */
    fun notifyDownloadFinished() {
        downloadButton?.setColorFilter(DOWNLOAD_END_TINT)
        isDownloading = false
    }

    private fun configureLayout() {
        setBackgroundColor(BACKGROUND_COL)
        val statusBarHeight = FendatorUtils.getStatusBarHeight() ?: DEFAULT_STATUS_BAR_HEIGHT
        // Example: status bar height 24 at density 3.5 gives a top padding of 84 px.
        setPadding(VER_PADDING, (statusBarHeight * screenDensity).roundToInt(), VER_PADDING, VER_PADDING)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    private fun configureContentView() {
        // At the fallback density the row is 46 × 3.5 = 161 px tall.
        val layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            (DEFAULT_OVERLAY_HEIGHT * screenDensity).roundToInt()
        )
        layoutParams.addRule(ALIGN_PARENT_TOP)
        contentView.layoutParams = layoutParams
        contentView.setPadding(HOR_PADDING, VER_PADDING, HOR_PADDING, VER_PADDING)
        contentView.setBackgroundColor(CONTAINER_BACKGROUND_COL)
        this.addView(contentView)
    }

    private fun addBackButton() {
        val backButton = ImageButton(context)
        backButton.setImageResource(RES_BACK_BUTTON)
        backButton.setBackgroundColor(CONTAINER_BACKGROUND_COL)
        backButton.setOnClickListener {
            onBackPressed()
        }

        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        layoutParams.addRule(ALIGN_PARENT_START)
        layoutParams.addRule(CENTER_VERTICAL)
        backButton.layoutParams = layoutParams

        contentView.addView(backButton)
    }

    private fun addDownloadButton() {
        downloadButton = ImageButton(context)
        downloadButton?.setImageResource(RES_DOWNLOAD_BUTTON)
        downloadButton?.setColorFilter(DOWNLOAD_END_TINT)
        downloadButton?.setBackgroundColor(CONTAINER_BACKGROUND_COL)
        downloadButton?.setOnClickListener {

            // return early if already downloading
            if (isDownloading) {
                return@setOnClickListener
            }

            // set loading tint and remember downloading state
            downloadButton?.setColorFilter(DOWNLOAD_START_TINT)
            isDownloading = true

            onDownloadPressed()
        }

        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        layoutParams.addRule(ALIGN_PARENT_END)
        layoutParams.addRule(CENTER_VERTICAL)
        downloadButton?.layoutParams = layoutParams

        downloadButton?.let {
            contentView.addView(it)
        }
    }

    companion object {
        private const val DEFAULT_STATUS_BAR_HEIGHT = 24
        private const val DEFAULT_OVERLAY_HEIGHT = 46
        /**
         * These paddings are raw pixels and are not scaled by density, unlike the heights.
         */
        private const val HOR_PADDING = 50
        private const val VER_PADDING = 0
        private const val DEFAULT_SCREEN_DENSITY = 3.5f
        /**
         * ARGB black with partial alpha, so the image behind shows through the bar.
         */
        private const val BACKGROUND_COL: Int = 0x66000000
        private const val CONTAINER_BACKGROUND_COL: Int = Color.TRANSPARENT
        private const val DOWNLOAD_START_TINT: Int = Color.DKGRAY
        private const val DOWNLOAD_END_TINT: Int = Color.WHITE
        private val RES_BACK_BUTTON: Int = R.drawable.close_white_24
        private val RES_DOWNLOAD_BUTTON: Int = R.drawable.download_icon
    }
}
