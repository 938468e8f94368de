/*
 * Turns incoming FCM data messages into system notifications that open TicketDetailActivity for
 * the ticket named in the payload. onMessageReceived first checks deveMostrarNotificacao. It then
 * builds the notification from the titulo and corpo keys, attaches the PendingIntent from
 * criarPendingIntent, and posts it under an ID taken from tipoNotificacao. Only the data map is
 * read. Messages that fail the check are dropped without any notification.
 */
package com.meldavo.legilimens.fcm

import android.app.PendingIntent
import android.content.Intent
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import com.meldavo.legilimens.R
import com.meldavo.legilimens.ticket.TicketDetailActivity
import com.meldavo.legilimens.user.AccountGeneral
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class TokenFCMMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TIPO_NOTIFICACAO = "tipoNotificacao"
        private const val TITULO = "titulo"
        private const val CORPO = "corpo"

        private const val TICKET_ID = "ticketId"
        private const val USUARIO_INTERNO = "usuarioInterno"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        if (deveMostrarNotificacao(remoteMessage)) {
            // Built on the app's notification channel; PRIORITY_MAX and all defaults make it sound
            // and vibrate.
            val builder = NotificationCompat.Builder(applicationContext, AccountGeneral.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(remoteMessage.data[TITULO])
                .setContentText(remoteMessage.data[CORPO])
                .setStyle(NotificationCompat.BigTextStyle().bigText(remoteMessage.data[CORPO]))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(criarPendingIntent(remoteMessage))
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)

            with(NotificationManagerCompat.from(applicationContext)) {
                // A missing tipoNotificacao gives ID 0. Messages of the same type share an ID, so
                // two messages with tipoNotificacao "3" leave only the newer notification on
                // screen.
                val tipoNotificacao = remoteMessage.data[TIPO_NOTIFICACAO]?.toInt() ?: 0
                notify(tipoNotificacao, builder.build())
            }
        }
    }

    private fun deveMostrarNotificacao(remoteMessage: RemoteMessage): Boolean {
        // All three must hold: a logged account, a non-empty data map and a ticketId key, so a
        // notification-only message with empty data is never shown here.
        return AccountGeneral.hasLoggedAccount(applicationContext) && remoteMessage.data.isNotEmpty() && remoteMessage.data[TICKET_ID] != null
    }

    private fun criarPendingIntent(remoteMessage: RemoteMessage): PendingIntent {
        return Intent(this, TicketDetailActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK

            putExtra(TicketDetailActivity.ID_TICKET_SELECIONADO, remoteMessage.data[TICKET_ID]?.toInt())
            putExtra(TicketDetailActivity.USUARIO_INTERNO, remoteMessage.data[USUARIO_INTERNO]?.toBoolean())

        }.let { intent ->
            PendingIntent.getActivity(applicationContext, intent.getIntExtra(TicketDetailActivity.ID_TICKET_SELECIONADO, 0), intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

}
