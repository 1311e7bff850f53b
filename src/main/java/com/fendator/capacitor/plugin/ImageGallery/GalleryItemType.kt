package com.fendator.capacitor.plugin.ImageGallery

/**
 * Each value is the string an item's type field carries; fromString maps null or unknown strings
 * to IMAGE.
 */
enum class GalleryItemType(val value: String) {
    IMAGE("image"),
    GIF_IMAGE("gif"),
    VIDEO("video");

    companion object {
        /**
         * The type with this value; anything else is shown as an image.
         */
        fun fromString(value: String?): GalleryItemType = values().firstOrNull { it.value == value } ?: IMAGE
    }
}
