package com.fendator.capacitor.plugin.ImageGallery

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.fendator.capacitor.R

import kotlin.math.roundToInt

/**
 * Adapter for a fixed array of gallery items, each bound to an image card whose height follows the
 * image's aspect ratio once the card width is known.
 */
class ImageGalleryAdapter(internal val galleryItems: Array<GalleryItem>) :
        RecyclerView.Adapter<ImageGalleryAdapter.ImageViewHolder>() {
    private var cardWidth : Double = 0.0
    /**
     * One slot per item. -1 means no height has been recorded yet, so any value above zero is
     * treated as a cached height.
     */
    private var cachedImageHeights : IntArray = IntArray(galleryItems.size) { -1 }
    private var widthIsBeingCalculated = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.image_card, parent, false)
        return ImageViewHolder(v)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val galleryItem = galleryItems[position]
        val imageHeight : Int = cachedImageHeights[position]
        when {
            // Items with known dimensions get a height scaled to the card width. For example, a
            // 1000x500 image on a 300 px card gets 500 * (300 / 1000) = 150 px.
            galleryItem.height > 0 && galleryItem.width > 0 -> {
                // resize container based on image dimensions
                if (cardWidth > 0.0) {
                    holder.imageView.layoutParams.height = (galleryItem.height * (cardWidth / galleryItem.width)).roundToInt()
                    holder.imageView.requestLayout()
                } else if (!widthIsBeingCalculated) {
                    widthIsBeingCalculated = true
                    holder.itemView.post {
                        cardWidth = holder.imageView.width.toDouble()
                        widthIsBeingCalculated = false
                        // Rebinding all items lets the cards bound before the width was known get
                        // their scaled height.
                        notifyDataSetChanged()
                    }
                }
            }
            imageHeight > 0 -> {
                // use cached image dimensions
                holder.imageView.layoutParams.height = imageHeight
                holder.imageView.requestLayout()
            }
            else -> {
                // retrieve remaining dimensions after image has been layed out, from wrap content
                // rather than the fixed height a recycled holder may keep from an earlier item
                holder.imageView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                holder.imageView.requestLayout()
                holder.itemView.post {
                    // Records the image's laid-out height, so later binds of this position reuse it.
                    cachedImageHeights[position] = holder.imageView.height
                }
            }
        }

        // Holders are recycled, so before every load the play button and error text are hidden and
        // the spinner shown; the play button shows again only when a video loads successfully.
        holder.playButtonImageView.visibility = View.GONE
        holder.progressBar.visibility = View.VISIBLE
        holder.errorLoadingTextView.visibility = View.GONE

        // use Coil to load assets
        val imageView = holder.imageView
        val imageUrl = galleryItem.photoUrl
        imageView.load(imageUrl) {
            crossfade(true)
            error(ColorDrawable(Color.DKGRAY))
            listener(onStart = { request ->

            }, onCancel= { request ->

            }, onError= { request, throwable ->
                holder.progressBar.visibility = View.INVISIBLE
                holder.errorLoadingTextView.visibility = View.VISIBLE
            }, onSuccess={ request, response ->
                holder.progressBar.visibility = View.INVISIBLE
                holder.errorLoadingTextView.visibility = View.GONE
                if (galleryItems[position].isVideo) {
                    holder.playButtonImageView.visibility = View.VISIBLE
                }
            })
        }
    }

    override fun getItemCount(): Int {
        return galleryItems.size
    }

    /*
    * Id derived from the item url and its position.
    */
    override fun getItemId(position: Int): Long {
        // Concatenating the position keeps ids apart for items that share a url. Because it is a
        // hash, two different items can still collide.
        return (galleryItems[position].url + position).hashCode().toLong()
    }

    /*
    * Clears the measured card width and the cached image heights so that they are
    * recalculated on the next bind.
    */
    fun resetImageHeights() {
        cardWidth = 0.0
        // A new array replaces the old one. Posts already queued from earlier binds still write
        // into the old array, so they cannot refill the fresh cache.
        cachedImageHeights  = IntArray(galleryItems.size) { -1 }

        notifyDataSetChanged()
    }

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.imageView_id)
        val playButtonImageView: ImageView = itemView.findViewById(R.id.play_button_id)
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar_id)
        val errorLoadingTextView: TextView = itemView.findViewById(R.id.errorLoadingTextView)

        init {
            progressBar.visibility = View.VISIBLE
            errorLoadingTextView.visibility = View.GONE
            playButtonImageView.visibility = View.GONE
        }
    }
}
