/*
 * A GsonRequest that adds a Bearer Authorization header plus JSON Content-Type and Accept headers
 * to each request it sends.
 */
package com.meldavo.legilimens.network

import com.android.volley.Response
import com.meldavo.legilimens.user.AccountGeneral
import com.google.gson.JsonElement

class AuthRequest(
    method: Int,
    url: String?,
    jsonRequest: JsonElement,
    listener: Response.Listener<JsonElement>?,
    errorListener: Response.ErrorListener?,
    private val authToken: String? = null
) : GsonRequest(method, url, jsonRequest, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        // An explicit authToken takes precedence. Otherwise AccountGeneral.token is read when the
        // headers are built, not when the request is constructed.
        val token = authToken ?: AccountGeneral.token
        return mutableMapOf("Authorization" to "Bearer $token").apply {
            put("Content-Type", "application/json")
            put("Accept", "application/json")
        }
    }

}
