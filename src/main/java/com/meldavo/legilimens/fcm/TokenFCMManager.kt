/*
 * When Firebase issues a new instance-ID token, this reads the token and, only if an account is
 * logged in, passes it to TokenFCMService to send to the server.
 */
package com.meldavo.legilimens.fcm

import com.meldavo.legilimens.user.AccountGeneral
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

class TokenFCMManager : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        val tokenFCM = FirebaseInstanceId.getInstance().token

        if (AccountGeneral.hasLoggedAccount(applicationContext)) {
            TokenFCMService.enviarTokenFCM(applicationContext, tokenFCM)
        }
    }
}
