/*
 * Extends the generic Service for User records at "/users" and adds getByToken. That method
 * fetches "/api/my_info" and passes the reply through the inherited getResponseListener, so the
 * callback receives a User.
 */
package com.meldavo.legilimens.user

import android.content.Context
import com.android.volley.Response
import com.meldavo.legilimens.network.NetworkGeneral
import com.meldavo.legilimens.util.Service

class UsuarioService(ctx: Context) : Service<User>(ctx, "/users", User::class.java, Array<User>::class.java) {

    fun getByToken(callback: (User) -> Unit) {
        NetworkGeneral.get(ctx, "/api/my_info",
            Response.Listener { getResponseListener(it, Response.Listener { callback(it) }) },
            Response.ErrorListener { },
            null)
    }
}
