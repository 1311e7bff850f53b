/*
 * Holds one gallery entry, either parsed from JSON or rebuilt from a Parcel, and can write itself
 * back to a Parcel. photoUrl, isVideo and isSecureMediaUrl are computed once at construction from
 * the constructor values. The Parcel constructor must read the fields in the same order that
 * writeToParcel writes them.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

data class GalleryItem(
    var url: String,
    val width: Int,
    val height: Int,
    val type: GalleryItemType,
    val thumbnailUrl: String,
    val isSecureMediaUrlInt: Int
) : Parcelable {

    /**
     * For a VIDEO this is the thumbnail; otherwise it is url. It is not recomputed if url is
     * reassigned later.
     */
    val photoUrl: String = when (type) {
        GalleryItemType.VIDEO -> thumbnailUrl
        GalleryItemType.GIF_IMAGE, GalleryItemType.IMAGE -> url
    }
    val isVideo: Boolean = type == GalleryItemType.VIDEO

    // Internally used, since the parcel does not support boolean
    val isSecureMediaUrl: Boolean = isSecureMediaUrlInt == 1

    /**
     * width, height and type are required and throw if absent, while url and thumbnailUrl default
     * to an empty string; isSecureMediaUrl true becomes 1.
     */
    @Throws(JSONException::class)
    constructor(imageObject: JSONObject) : this(
        imageObject.optString("url"),
        imageObject.getInt("width"),
        imageObject.getInt("height"),
        GalleryItemType.fromString(imageObject.getString("type")),
        imageObject.optString("thumbnailUrl", ""),
        if (imageObject.optBoolean("isSecureMediaUrl", false)) 1 else 0
    )

    /**
     * Null strings from the parcel become "", and the read order mirrors writeToParcel.
     */
    constructor(source: Parcel) : this(
        source.readString() ?: "",
        source.readInt(),
        source.readInt(),
        GalleryItemType.fromString(source.readString()),
        source.readString() ?: "",
        source.readInt()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(url)
        parcel.writeInt(width)
        parcel.writeInt(height)
        // The type is written as its value string so that fromString can restore it on read.
        parcel.writeString(type.value)
        parcel.writeString(thumbnailUrl)
        parcel.writeInt(isSecureMediaUrlInt)
    }

    /**
     * Android locates Parcelable creators through a static field named CREATOR, which this named
     * companion provides.
     */
    companion object CREATOR : Parcelable.Creator<GalleryItem> {
        override fun createFromParcel(source: Parcel): GalleryItem {
            return GalleryItem(source)
        }

        override fun newArray(size: Int): Array<GalleryItem?> {
            return arrayOfNulls(size)
        }
    }
}
