/*
 * Builds the server base URL and wraps GET, POST and PUT into AuthRequests sent through
 * NetworkQueue, along with a connectivity check. Every call reads getWS_URL when the request is
 * made, so a change to subdomain affects only requests made afterwards.
 */
package com.meldavo.legilimens.network

import android.content.Context
import android.net.ConnectivityManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.meldavo.legilimens.util.Filtro
import com.google.gson.JsonElement
import com.google.gson.JsonObject

object NetworkGeneral {
    /**
     * Read from a system property on each access, defaulting to https.
     */
    private val protocol get() = System.getProperty("legilimens.protocolo", "https")
    private const val domain = "api.servidor.example"
    var subdomain = ""

    fun getWS_URL(): String {
        val subdomainSufix = if (subdomain.isNotBlank()) "." else ""
        return "$protocol://$subdomain$subdomainSufix$domain"
    }

    fun hasInternetConnection(ctx: Context): Boolean {
        val connMgr = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo

        return networkInfo?.isConnected ?: false
    }

    fun get(ctx: Context, route: String = "/", responseListener: Response.Listener<JsonElement>, errorListener: Response.ErrorListener, filtro: Filtro? = null) {
        // The filter's query string is appended directly after the route, with no separator added
        // here.
        val queryParams = filtro?.toQuery() ?: ""

        val stringRequest = AuthRequest(Request.Method.GET, "${getWS_URL()}$route$queryParams", JsonObject(), responseListener, errorListener)

        NetworkQueue.addToRequestQueue(ctx, stringRequest)
    }

    fun post(ctx: Context, route: String = "/", jsonObject: JsonElement?, responseListener: Response.Listener<JsonElement>, errorListener: Response.ErrorListener, authToken: String? = null) {
        val jsonRequest = AuthRequest(Request.Method.POST, "${getWS_URL()}$route", jsonObject ?: JsonObject(), responseListener, errorListener, authToken)
        // POSTs get a 10-second timeout, one retry and a backoff multiplier of 1, while GET and
        // PUT keep Volley's default policy.
        jsonRequest.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)

        NetworkQueue.addToRequestQueue(ctx, jsonRequest)
    }

    fun put(ctx: Context, route: String = "/", jsonObject: JsonElement?, responseListener: Response.Listener<JsonElement>, errorListener: Response.ErrorListener) {
        val jsonRequest = AuthRequest(Request.Method.PUT, "${getWS_URL()}$route", jsonObject ?: JsonObject(), responseListener, errorListener)

        NetworkQueue.addToRequestQueue(ctx, jsonRequest)
    }
}
