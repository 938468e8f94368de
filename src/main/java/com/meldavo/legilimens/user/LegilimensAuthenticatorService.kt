package com.meldavo.legilimens.user

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Serviço que expõe nosso autenticador para o gerenciador de contas
 * do Android.
 */
class LegilimensAuthenticatorService : Service() {
    /**
     * Created in onCreate, which the system always runs before onBind, so the non-null assertion
     * below holds.
     */
    private var authenticator: LegilimensAuthenticator? = null

    override fun onCreate() {
        authenticator = LegilimensAuthenticator(this)
    }

    override fun onBind(intent: Intent): IBinder {
        return authenticator!!.iBinder
    }
}
