// Stand-in for Firebase's instance-id service (com.google.firebase.iid), whose token comes from
// Google Play services on a device and can't be had here. Only the members that App calls: the
// token is made here, once a process, and handed through a real play-services Task that is
// completed on the main thread.
package com.google.firebase.iid

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.UUID

class FirebaseInstanceId private constructor() {
    private val token = "stand-in-" + UUID.randomUUID()

    val instanceId: Task<InstanceIdResult>
        get() {
            val source = TaskCompletionSource<InstanceIdResult>()
            Handler(Looper.getMainLooper()).post { source.setResult(InstanceIdResult(token)) }
            return source.task
        }

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}

class InstanceIdResult(val token: String)
