/*
 * Sends the device's FCM token to the server's tokens_fcm endpoint as the JSON body {"token": ...}
 * through the shared Volley queue, with no listener for the response.
 */
package com.meldavo.legilimens.fcm

import android.content.Context
import android.util.Log
import com.android.volley.Request
import com.meldavo.legilimens.network.AuthRequest
import com.meldavo.legilimens.network.NetworkGeneral
import com.meldavo.legilimens.network.NetworkQueue
import com.meldavo.legilimens.user.AccountGeneral
import com.google.gson.JsonObject

object TokenFCMService {

    fun enviarTokenFCM(ctx: Context, tokenFCM: String?) {
        Log.d(this.javaClass.name, "Refreshed token: $tokenFCM")

        if (tokenFCM != null && tokenFCM.isNotBlank()) {
            // This runs before the request is built because AuthRequest falls back to
            // AccountGeneral.token for its Bearer header, and no token is passed here.
            AccountGeneral.loadAccount(ctx)

            val url = "${NetworkGeneral.getWS_URL()}/api/tokens_fcm"
            val req = AuthRequest(Request.Method.POST, url, montarJSON(tokenFCM), null, null)

            NetworkQueue.addToRequestQueue(ctx, req)
        }
    }

    private fun montarJSON(refreshedToken: String): JsonObject {
        return JsonObject().apply {
            this.addProperty("token", refreshedToken)
        }
    }
}
