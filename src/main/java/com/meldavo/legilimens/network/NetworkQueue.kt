/*
 * Holds one lazily created Volley RequestQueue for the app, built from the application context so
 * that no activity context is retained.
 */
package com.meldavo.legilimens.network

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

object NetworkQueue {
    private var requestQueue: RequestQueue? = null

    fun getRequestQueue(ctx: Context): RequestQueue {
        return requestQueue ?: Volley.newRequestQueue(ctx.applicationContext).also {
            requestQueue = it
        }
    }

    fun <T> addToRequestQueue(ctx: Context, req: Request<T>) {
        getRequestQueue(ctx).add(req)
    }
}
