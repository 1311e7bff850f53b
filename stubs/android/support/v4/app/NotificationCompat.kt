// Stand-in for the pre-AndroidX support library's NotificationCompat (com.android.support:
// support-compat, which no registry here serves), with which Parse's ParsePushBroadcastReceiver
// builds its notifications. Only the members that it calls, handed on to AndroidX's NotificationCompat.
package android.support.v4.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat as AndroidXNotificationCompat

class NotificationCompat {
    open class Style(internal val style: AndroidXNotificationCompat.Style)

    class BigTextStyle : Style(AndroidXNotificationCompat.BigTextStyle()) {
        fun bigText(text: CharSequence?) = apply { (style as AndroidXNotificationCompat.BigTextStyle).bigText(text) }
    }

    class Builder(context: Context, channelId: String?) {
        /**
         * A null channel id is handed on as an empty string here, whereas the support library's
         * builder keeps it null.
         */
        private val builder = AndroidXNotificationCompat.Builder(context, channelId ?: "")

        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setDefaults(defaults: Int) = apply { builder.setDefaults(defaults) }
        fun setDeleteIntent(intent: PendingIntent?) = apply { builder.setDeleteIntent(intent) }
        fun setLargeIcon(icon: Bitmap?) = apply { builder.setLargeIcon(icon) }
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setStyle(style: Style?) = apply { builder.setStyle(style?.style) }
        fun setTicker(ticker: CharSequence?) = apply { builder.setTicker(ticker) }
        fun build(): Notification = builder.build()
    }
}
