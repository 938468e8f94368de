/*
 * Stand-in for Firebase's token service (the push host is not rebuilt): the host calls onTokenRefresh.
 */
package com.google.firebase.iid

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseInstanceIdService : Service() {

    open fun onTokenRefresh() {}

    override fun onBind(intent: Intent?): IBinder? = null
}
