/*
 * Drives the push-message service, the token-refresh service and the account authenticator service
 * directly through Robolectric. It checks what reaches the server, the notification manager and
 * the account system. Each notification is inspected through its pending intent, which is then
 * launched as an activity to show it lands on the right ticket. Tests log in only after the steps
 * that must do nothing without an account.
 */
package com.meldavo.legilimens.fcm

import android.accounts.AccountManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.meldavo.legilimens.R
import com.meldavo.legilimens.TesteComServidor
import com.meldavo.legilimens.ticket.TicketDetailActivity
import com.meldavo.legilimens.user.AccountGeneral
import com.meldavo.legilimens.user.LegilimensAuthenticatorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser
import java.time.Duration

class PushTest : TesteComServidor() {

    private val notificacoes get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Each call builds and creates a new messaging service and hands it a message made from the
     * given key-value data.
     */
    private fun receber(dados: Map<String, String>) =
        Robolectric.buildService(TokenFCMMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(dados))

    /**
     * Base payload; tipoNotificacao also becomes the notification's id in the manager, as the
     * lookups by 3 and 4 below show.
     */
    private val mensagem = mapOf("tipoNotificacao" to "3", "titulo" to "Ticket #101", "corpo" to "Novo acompanhamento",
        "ticketId" to "1", "usuarioInterno" to "true")

    @Test
    fun tokenRenovadoEhEnviadoSoComConta() {
        val servico = Robolectric.buildService(TokenFCMManager::class.java).create().get()
        // Neither the refresh nor a direct send does anything before login, and even after login a
        // blank token is not sent.
        servico.onTokenRefresh()
        TokenFCMService.enviarTokenFCM(app, " ")
        entrarComoInterno()
        TokenFCMService.enviarTokenFCM(app, " ")
        // Runs pending main-looper work for a simulated second before checking that no token POST
        // was recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(servidor.pedidos.none { it.startsWith("POST /api/tokens_fcm") })

        // With an account present, a refresh sends the instance's current token, which the server
        // stores on the first seeded user.
        servico.onTokenRefresh()
        esperar { empresa.usuarios[0].tokensFcm.isNotEmpty() }
        assertEquals(listOf(FirebaseInstanceId.getInstance().token), empresa.usuarios[0].tokensFcm)
    }

    @Test
    fun cadaNotificacaoAbreOTicketDaSuaMensagem() {
        entrarComoInterno()
        // The channel must exist for notifications to carry it; it is checked below by its id.
        AccountGeneral.createNotificationChannel(app)
        receber(mensagem)
        receber(mensagem + mapOf("tipoNotificacao" to "4", "ticketId" to "2"))
        // Reads the ticket id from the intent wrapped in the pending intent of the notification
        // with that id.
        fun ticketAberto(id: Int) = shadowOf(shadowOf(notificacoes).getNotification(id).contentIntent).savedIntent.getIntExtra("idTicketSelecionado", 0)
        assertEquals(1, ticketAberto(3))
        assertEquals(2, ticketAberto(4))
        val notificacao = shadowOf(notificacoes).getNotification(3)
        assertEquals("notchannel", notificacao.channelId)
        assertNotNull(notificacoes.getNotificationChannel("notchannel"))
        assertEquals("Ticket #101", shadowOf(notificacao).contentTitle)
        assertEquals("Novo acompanhamento", shadowOf(notificacao).contentText)

        val intent = shadowOf(notificacao.contentIntent).savedIntent
        assertEquals(TicketDetailActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("usuarioInterno", false))
        // Launching the activity from that exact intent shows it opens the ticket whose title
        // number is 101.
        val activity = iniciar<TicketDetailActivity>(intent).get()
        esperar { activity.supportActionBar!!.title == "#101" }
    }

    @Test
    fun semContaOuSemTicketNaoHaNotificacao() {
        // Before login the full message is dropped; after login, an empty payload and one without
        // ticketId are dropped too.
        receber(mensagem)
        entrarComoInterno()
        receber(emptyMap())
        receber(mensagem - "ticketId")
        assertTrue(shadowOf(notificacoes).allNotifications.isEmpty())
    }

    @Test
    fun servicoDoAutenticadorAtendeOTipoDeConta() {
        // Binding with the authenticator action returns the account authenticator's binder.
        val binder = Robolectric.buildService(LegilimensAuthenticatorService::class.java).create().get()
            .onBind(Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT))
        assertEquals("android.accounts.IAccountAuthenticator", binder.interfaceDescriptor)

        // The service's manifest meta-data must point at the authenticator XML, whose accountType
        // has to match the type of the account created on login.
        val servico = app.packageManager.getServiceInfo(ComponentName(app, LegilimensAuthenticatorService::class.java), PackageManager.GET_META_DATA)
        assertEquals(R.xml.authenticator, servico.metaData.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME))
        val xml = app.resources.getXml(R.xml.authenticator)
        // Skips the document start so the parser sits on the root element before its attribute is
        // read.
        while (xml.eventType != XmlPullParser.START_TAG) xml.next()
        val tipo = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType")
        entrarComoInterno()
        assertEquals(tipo, AccountGeneral.getLoggedAccount(app)!!.type)
    }
}
