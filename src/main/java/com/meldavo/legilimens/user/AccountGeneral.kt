package com.meldavo.legilimens.user

import android.accounts.Account
import android.accounts.AccountManager
import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import com.meldavo.legilimens.network.NetworkGeneral

/**
 * Classe usada para conter metadados e configurações gerais da conta
 * de usuário no SO do Android. Usada também para guardar o subdomínio
 * do WS que essa conta aponta.
 */
object AccountGeneral {
    /** Tipo de conta a ser usada no SO  */
    private const val ACCOUNT_TYPE = "com.meldavo.legilimens.type"

    /** Chaves usadas em userData para atributos da conta  */
    const val SUBDOMAIN_TAG = "com.meldavo.legilimens.WS_SUBDOMAIN"
    private const val TOKEN_TAG = "com.meldavo.legilimens.WS_TOKEN"
    const val USUARIO_INTERNO = "USUARIO_INTERNO"

    /** Canal usado para notificações em Android Oreo */
    const val CHANNEL_ID = "notchannel"

    /**
     * Usada para guardar o token da conta logada.
     */
    var token: String = ""
        /**
         * Starts empty and is set only by loadAccount, so reading it before loading yields the
         * empty string.
         */
        private set

    /**
     * Obtém a conta Android logada nessa aplicação atualmente (única).
     *
     * @param ctx     contexto
     * @return        A conta, ou `null` caso não haja essa conta
     */
    fun getLoggedAccount(ctx: Context): Account? {
        val am = AccountManager.get(ctx)
        val accounts = am.getAccountsByType(ACCOUNT_TYPE)

        // Only the first account of this type is used; any further accounts of the same type are
        // ignored.
        return if (accounts.isEmpty()) null else accounts[0]

    }

    /**
     * Marca se temos uma conta logada no âmbito dessa aplicação.
     *
     * @return `true` se temos, `false` se não
     */
    fun hasLoggedAccount(ctx: Context): Boolean {
        return getLoggedAccount(ctx) != null
    }

    /**
     * Adiciona a conta no AccountManager e retorna a conta inteira
     * criada.
     *
     * @param mEmail       o e-mail para registrar como primeiro argumento de conta
     * @param authToken    o token para salvar como userData da conta
     * @param context      usado para obter o [Context.ACCOUNT_SERVICE], do contexto da atividade
     * que está chamando isso
     * @return             a conta criada
     */
    fun addAccount(context: Context, mEmail: String, authToken: String): Account {
        val account = Account(mEmail, ACCOUNT_TYPE)
        val am =
            context.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager

        // The password is left null, so the account holds only the token and subdomain in
        // userData; the returned boolean is ignored, so an existing account with the same email is
        // returned as if created.
        am.addAccountExplicitly(
                account,
                null,
                createBundleWithTokenAndSubdomain(authToken)
        )

        return account
    }

    /**
     * Cria bundle para uso em atributos da conta.
     * @param token Token da conta
     * @return O bundle
     */
    private fun createBundleWithTokenAndSubdomain(token: String): Bundle {
        val data = Bundle()
        data.putString(TOKEN_TAG, token)
        // The subdomain is read from NetworkGeneral at call time, so it must be set before adding
        // the account.
        data.putString(SUBDOMAIN_TAG, NetworkGeneral.subdomain)
        return data
    }

    /**
     * Remove a conta logada (caso exista) da lista de contas no
     * Account Manager.
     *
     * @param ctx Contexto da aplicação
     */
    fun removeLoggedAccount(ctx: Context) {
        if (hasLoggedAccount(ctx)) {
            val am = AccountManager.get(ctx)
            // Looks the account up a second time after the check; removal runs asynchronously
            // since no callback or handler is passed.
            am.removeAccount(
                    getLoggedAccount(ctx),
                    null,
                    null
            )
        }
    }

    /**
     * Carrega token e dados da conta logada na classe AccountGeneral.
     *
     * @param ctx Contexto da aplicação
     */
    fun loadAccount(ctx: Context) {
        val am = AccountManager.get(ctx)
        val acc = getLoggedAccount(ctx)

        // The returned String? goes into a non-null property, so a missing token throws at
        // runtime, unlike the subdomain below, which falls back to empty.
        token = am.getUserData(acc, TOKEN_TAG)
        // The subdomain is restored here into NetworkGeneral, the reverse of what addAccount
        // stored.
        NetworkGeneral.subdomain = am.getUserData(acc, SUBDOMAIN_TAG) ?: ""
    }

    /**
     * Returns null when the attribute was never set; with no logged account, the null account is
     * passed straight to AccountManager.
     */
    fun getAtributoDaContaLogada(ctx: Context, chaveAtributo: String): String? {
        return AccountManager.get(ctx).getUserData(getLoggedAccount(ctx), chaveAtributo)
    }

    fun setAtributoDaContaLogada(ctx: Context, chaveAtributo: String, valor: String) {
        return AccountManager.get(ctx).setUserData(getLoggedAccount(ctx), chaveAtributo, valor)
    }

    fun ehUsuarioInterno(ctx: Context): Boolean {
        // Anything other than "true" (ignoring case), or a missing attribute, counts as not
        // internal.
        return getAtributoDaContaLogada(ctx, USUARIO_INTERNO)?.toBoolean() ?: false
    }

    /**
     * Cria o canal principal de notificações. Esse canal é usado pelo app
     * para enviar notificações.
     * @param ctx - O contexto
     */
    @TargetApi(26)
    fun createNotificationChannel(ctx: Context) {
        // The runtime check is required because @TargetApi only silences lint and does not guard
        // older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(
                    CHANNEL_ID,
                    "Padrão",
                    importance)
            channel.description = "Canal de notificações padrão"
            // Registra o canal no sistema
            val notificationManager = ctx.getSystemService(NotificationManager::class.java)
            // Creating a channel with an existing id is harmless, so this can run on every start.
            notificationManager.createNotificationChannel(channel)
        }
    }
}
