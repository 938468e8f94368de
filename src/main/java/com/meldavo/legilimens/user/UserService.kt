/*
 * Wraps the authentication calls: login and signup post JSON bodies through NetworkGeneral and
 * pass their results to callbacks supplied by the caller, while logout and the FCM token upload
 * run locally or in the background. A successful login reply is parsed into
 * AuthenticationResponse. When that reply has a positive id and a non-blank token, it is
 * registered as a device account through AccountGeneral before the success callback runs. Errors
 * from both requests go unchanged through handleAuthenticationError to the caller's error
 * callback.
 */
package com.meldavo.legilimens.user

import android.content.Context
import com.android.volley.Response
import com.android.volley.VolleyError
import com.meldavo.legilimens.fcm.TokenFCMService
import com.meldavo.legilimens.network.NetworkGeneral
import com.meldavo.legilimens.util.JsonSerializable
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.jetbrains.anko.doAsync

object UserService {
    fun login(ctx: Context, email: String, password: String,
              authenticationSuccessListener: (AuthenticationResponse) -> Unit,
              authenticationErrorListener: (VolleyError) -> Unit) {

        val jsonObject = JsonObject()
        jsonObject.addProperty("email", email)
        jsonObject.addProperty("password", password)
        jsonObject.addProperty("origem", "android")
        // The body carries the email, the password and a fixed "origem" of "android", and the
        // Volley listeners send the reply to the internal handlers below.
        NetworkGeneral.post(ctx, "/auth/login", jsonObject,
            Response.Listener { handleLoginSuccess(ctx, it, authenticationSuccessListener) },
            Response.ErrorListener { handleAuthenticationError(it, authenticationErrorListener) }
        )
    }

    internal fun handleLoginSuccess(ctx: Context, jsonResponse: JsonElement, authSuccessListener: (AuthenticationResponse) -> Unit) {
        val authenticationResponse = AuthenticationResponse.fromJson(jsonResponse)
        // Only a reply with an id above zero and a non-blank token is stored as an account. For
        // example, a reply with id 0 is not stored, yet the caller's callback still receives it.
        if (authenticationResponse.id > 0 && !authenticationResponse.authToken.isBlank()) {
            AccountGeneral.addAccount(ctx, authenticationResponse.email, authenticationResponse.authToken)
        }
        authSuccessListener(authenticationResponse)
    }

    internal fun handleAuthenticationError(authenticationError: VolleyError, authErrorListener: (VolleyError) -> Unit) {
        authErrorListener(authenticationError)
    }

    fun logout(ctx: Context) {
        AccountGeneral.removeLoggedAccount(ctx)
    }

    fun signup(ctx: Context, signupData: SignupData, authToken: String,
               authenticationSuccessListener: () -> Unit, authenticationErrorListener: (VolleyError) -> Unit) {
        // Unlike login, signup passes the caller's authToken with the request, and its success
        // callback receives no parsed body.
        NetworkGeneral.post(ctx, "/auth/signup", signupData.toJson(),
            Response.Listener { authenticationSuccessListener() },
            Response.ErrorListener { handleAuthenticationError(it, authenticationErrorListener) },
            authToken
        )
    }

    data class SignupData(
        var name: String,
        var email: String,
        var telefone: String,
        var password: String,
        var origem: String = "android"
    ) : JsonSerializable<SignupData>(SignupData::class.java)

    data class AuthenticationResponse(
        val id: Int = 0,
        val name: String = "",
        val email: String = "",
        val authToken: String = ""
    ) : JsonSerializable<AuthenticationResponse>(AuthenticationResponse::class.java){
        companion object {
            fun fromJson(json: JsonElement): AuthenticationResponse {
                return fromJson(AuthenticationResponse::class.java, json)
            }
        }
    }

    fun enviarTokenFCMParaServidor(ctx: Context) {
        // doAsync runs the token lookup and upload off the calling thread.
        doAsync {
            TokenFCMService.enviarTokenFCM(ctx, FirebaseInstanceId.getInstance().token)
        }
    }
}
