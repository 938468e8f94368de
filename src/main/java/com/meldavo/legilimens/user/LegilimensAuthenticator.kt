/*
 * Acts as the authenticator that LegilimensAuthenticatorService exposes to the Android account
 * framework, yet it performs no work. Each override either throws UnsupportedOperationException
 * or, for adding an account and confirming credentials, returns null. Accounts are created instead
 * by AccountGeneral.addAccount through addAccountExplicitly.
 */
package com.meldavo.legilimens.user

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.NetworkErrorException
import android.content.Context
import android.os.Bundle

/**
 * The context goes only to the superclass constructor; the service builds one instance in onCreate
 * and returns its iBinder from onBind.
 */
class LegilimensAuthenticator(ctx: Context) : AbstractAccountAuthenticator(ctx) {

    override fun editProperties(response: AccountAuthenticatorResponse,
                                accountType: String): Bundle {
        throw UnsupportedOperationException()
    }

    override fun addAccount(
            response: AccountAuthenticatorResponse,
            accountType: String,
            authTokenType: String,
            requiredFeatures: Array<String>,
            options: Bundle
    ): Bundle? {
        return null
    }

    @Throws(NetworkErrorException::class)
    override fun confirmCredentials(
            response: AccountAuthenticatorResponse,
            account: Account,
            options: Bundle
    ): Bundle? {
        return null
    }

    @Throws(NetworkErrorException::class)
    override fun getAuthToken(
            response: AccountAuthenticatorResponse,
            account: Account,
            authTokenType: String,
            options: Bundle
    ): Bundle {
        // Tokens are never issued here; AccountGeneral.loadAccount reads the token from the
        // account's user data instead.
        throw UnsupportedOperationException()
    }

    override fun getAuthTokenLabel(authTokenType: String): String {
        throw UnsupportedOperationException()
    }

    override fun updateCredentials(
            response: AccountAuthenticatorResponse,
            account: Account,
            authTokenType: String,
            options: Bundle
    ): Bundle {
        throw UnsupportedOperationException()
    }

    override fun hasFeatures(
            response: AccountAuthenticatorResponse,
            account: Account,
            features: Array<String>
    ): Bundle {
        throw UnsupportedOperationException()
    }
}
