/*
 * On start, keeps a weak reference to the application for the companion's string lookups. If an
 * account is logged in, it loads that account, and it stores a fallback subdomain when none is
 * set.
 */
package com.meldavo.legilimens

import android.app.Application
import android.content.Context
import com.meldavo.legilimens.network.NetworkGeneral
import com.meldavo.legilimens.user.AccountGeneral
import java.lang.ref.WeakReference

class EasyTaskApp : Application() {

    override fun onCreate() {
        super.onCreate()

        context = WeakReference(this)

        if (AccountGeneral.hasLoggedAccount(applicationContext)) {
            AccountGeneral.loadAccount(applicationContext)
            // Fall back to the default subdomain when the account has none stored
            if (NetworkGeneral.subdomain.isBlank()) {
                AccountGeneral.setAtributoDaContaLogada(applicationContext, AccountGeneral.SUBDOMAIN_TAG, "examplecorp")
                AccountGeneral.loadAccount(applicationContext)
            }
        }
    }

    companion object {
        /**
         * Assigned in onCreate, so reading it before then throws. getString returns null once the
         * referent has been cleared.
         */
        lateinit var context: WeakReference<Context>

        fun getString(id: Int): String? {
            return context.get()?.getString(id)
        }
    }
}
