/*
 * Checks the ticket detail screen for internal and external users: how a loaded ticket fills its
 * fields and spinners, and which parts each profile sees. It also covers the history rows and
 * creating or editing a ticket through the menu's save action. abrir builds the activity from the
 * same extras the app uses and waits until the ticket, plus the assignable users for internal
 * users, have loaded. Results are read back from the views, the server's stored tickets and the
 * requests it recorded.
 */
package com.meldavo.legilimens.ticket

import android.content.Intent
import android.support.design.widget.TextInputEditText
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.meldavo.legilimens.R
import com.meldavo.legilimens.TesteComServidor
import com.meldavo.legilimens.user.AccountGeneral
import com.meldavo.legilimens.user.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TicketDetailTest : TesteComServidor() {

    private fun abrir(id: Int?, interno: Boolean): TicketDetailActivity {
        val intent = Intent(app, TicketDetailActivity::class.java).putExtra("usuarioInterno", interno)
        id?.let { intent.putExtra("idTicketSelecionado", it) }
        val activity = Robolectric.buildActivity(TicketDetailActivity::class.java, intent).setup().get()
        // For an existing ticket, waits until the title is no longer the new-ticket label and the
        // progress bar is hidden.
        if (id != null) esperar { activity.supportActionBar!!.title != activity.getString(R.string.novo_ticket) && !carregando(activity) }
        // Internal users also need the assignee spinner's adapter, which the screen sets after
        // fetching users.
        if (interno) esperar { activity.view<Spinner>(R.id.spnnrAtribuidoParaTicket).adapter != null }
        return activity
    }

    private fun carregando(activity: TicketDetailActivity) = activity.view<View>(R.id.ticket_progress_bar).visibility == View.VISIBLE

    private fun TicketDetailActivity.texto(id: Int) = view<TextView>(id).text.toString()

    private fun TicketDetailActivity.salvar() = shadowOf(this).clickMenuItem(R.id.action_ticket_detail_salvar)

    /** The history rows' texts, top to bottom: the change lines or the follow-up's text. */
    private fun TicketDetailActivity.historico(): List<String> {
        val lista = view<RecyclerView>(R.id.follow_up_list)
        return (0 until lista.adapter!!.itemCount).map { posicao ->
            val linha = lista.findViewHolderForAdapterPosition(posicao)!!.itemView
            val alteracoes = linha.findViewById<TextView>(R.id.alteracoes_follow_up)
            // Change rows show their change text; other rows fall back to the follow-up text.
            if (alteracoes.visibility == View.VISIBLE) alteracoes.text.toString()
            else linha.findViewById<TextView>(R.id.descricao_follow_up).text.toString()
        }
    }

    private fun pedidos(prefixo: String) = servidor.pedidos.filter { it.startsWith(prefixo) }

    @Test
    fun usuarioInternoAbreOTicketComResponsavelEStatusEditaveis() {
        entrarComoInterno()
        val activity = abrir(1, true)
        // The title shows #101, although the intent carried id 1.
        assertEquals("#101", activity.supportActionBar!!.title)
        assertEquals("Impressora não imprime", activity.texto(R.id.titulo_ticket))
        assertEquals("A impressora do financeiro parou.", activity.texto(R.id.corpo_ticket))

        val urgencia = activity.view<Spinner>(R.id.spnnrUrgenciaTicket)
        // The selected item is the enum value itself; the closed view and the dropdown rows use
        // different badge drawables.
        assertEquals(UrgenciaTicket.ALTA, urgencia.selectedItem)
        assertEquals("Alta", urgencia.selectedView.findViewById<TextView>(R.id.urgencia_selecionada_spinner_textview).text)
        val selo = urgencia.selectedView.findViewById<ImageView>(R.id.urgencia_badge_imageview).drawable
        assertEquals(R.drawable.urgencia_alta_spinner_badge, shadowOf(selo).createdFromResId)
        // Position 0 of the dropdown is the low-urgency option.
        val opcao = urgencia.adapter.getDropDownView(0, null, urgencia)
        assertEquals(R.drawable.urgencia_baixa_dropdown_spinner_badge,
            shadowOf(opcao.findViewById<ImageView>(R.id.urgencia_dropdown_badge_imageview).drawable).createdFromResId)

        val responsavel = activity.view<Spinner>(R.id.spnnrAtribuidoParaTicket)
        // The assignee list starts with an unassigned entry, followed by the internal users, who
        // are fetched by a single request filtered to internal profiles.
        assertEquals(listOf("Não atribuído", "Ana Souza", "Rui Lima"), (0 until responsavel.adapter.count).map { responsavel.adapter.getItem(it).toString() })
        assertEquals(1, (responsavel.selectedItem as User).id)
        assertTrue(pedidos("GET /users?").single().contains("perfilInternoEqual=true"))
        assertEquals(StatusTicket.PROCESSANDO, activity.view<Spinner>(R.id.spnnrStatusTicket).selectedItem)
        // Internal users get the editable assignee and status fields, while the read-only summary
        // stays hidden.
        assertEquals(View.VISIBLE, activity.view<View>(R.id.layoutCamposUsuarioInterno).visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.layoutUsuarioAtribuidoEStatus).visibility)
        assertEquals("Criado por  Bruno Costa (Loja do Cliente) em 20/11/2026", activity.texto(R.id.tvUsuarioRequerenteTicket))
    }

    @Test
    fun usuarioExternoVeResponsavelEStatusSoParaLer() {
        entrarComoExterno()
        val activity = abrir(1, false)
        assertEquals(View.GONE, activity.view<View>(R.id.layoutCamposUsuarioInterno).visibility)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.layoutUsuarioAtribuidoEStatus).visibility)
        assertEquals("Atribuído para Ana Souza", activity.texto(R.id.tvUsuarioAtribuidoTicket))
        assertEquals("Status: Processando", activity.texto(R.id.tvStatusTicket))
        // External users never request the user list.
        assertTrue(pedidos("GET /users").isEmpty())
    }

    @Test
    fun historicoMostraAcompanhamentosEAlteracoesSoParaInternos() {
        entrarComoInterno()
        // Two follow-ups come first, then a row joining the ticket's changes with newlines; an
        // external user sees only the follow-ups.
        assertEquals(listOf("Segue a foto do erro.", "Vou verificar o toner.",
            "A urgência foi alterada de Média para Alta.\nO status foi alterado de Novo para Processando."), abrir(1, true).historico())

        AccountGeneral.removeLoggedAccount(app)
        entrarComoExterno()
        assertEquals(listOf("Segue a foto do erro.", "Vou verificar o toner."), abrir(1, false).historico())
    }

    @Test
    fun novoTicketEhCriadoEATelaPassaAoTicketSalvo() {
        entrarComoInterno()
        val activity = abrir(null, true)
        // A new ticket has no info block and no follow-up form until it is saved.
        assertEquals("Novo ticket", activity.supportActionBar!!.title)
        assertEquals(View.GONE, activity.view<View>(R.id.informacoes_ticket).visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.layout_novo_follow_up).visibility)

        activity.view<TextInputEditText>(R.id.titulo_ticket).setText("Teclado quebrado")
        activity.view<TextInputEditText>(R.id.corpo_ticket).setText("A tecla A não funciona.")
        // Position 1 is the middle urgency, stored as MEDIA.
        activity.view<Spinner>(R.id.spnnrUrgenciaTicket).setSelection(1)
        activity.salvar()
        // Saving twice in a row still sends just one POST.
        activity.salvar()
        // After creation, the screen shows the new ticket's number and reveals its info block and
        // follow-up form.
        esperar { activity.supportActionBar!!.title == "#106" }
        assertEquals(1, pedidos("POST /tickets").size)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.informacoes_ticket).visibility)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.layout_novo_follow_up).visibility)
        val criado = empresa.tickets.last()
        // New tickets are stored with status novo, and requester 1 is checked next.
        assertEquals(listOf("Teclado quebrado", "MEDIA", "novo"), listOf(criado.titulo, criado.urgencia, criado.status))
        assertEquals(1, criado.requerente)
    }

    @Test
    fun editarOTicketAtualizaEAAlteracaoApareceNoHistorico() {
        entrarComoInterno()
        val activity = abrir(1, true)
        // Spinner positions match enum ordinals, so the ordinal selects the value.
        activity.view<Spinner>(R.id.spnnrUrgenciaTicket).setSelection(UrgenciaTicket.MEDIA.ordinal)
        activity.view<Spinner>(R.id.spnnrStatusTicket).setSelection(StatusTicket.PENDENTE.ordinal)
        // Position 2 is the second internal user, after the unassigned entry.
        activity.view<Spinner>(R.id.spnnrAtribuidoParaTicket).setSelection(2)
        activity.salvar()
        // Waits for the PUT and for loading to end, so the reloaded history is on screen.
        esperar { pedidos("PUT /tickets/1").isNotEmpty() && !carregando(activity) }
        val ticket = empresa.tickets[0]
        assertEquals(listOf("MEDIA", "pendente", 2), listOf(ticket.urgencia, ticket.status, ticket.atribuido))
        // The change row lists the urgency, status and assignee changes in that order, using
        // labels and user names.
        assertEquals("A urgência foi alterada de Alta para Média.\nO status foi alterado de Processando para Pendente.\n" +
            "O usuário atribuído foi alterado de Ana Souza para Rui Lima.", activity.historico()[0])
    }

    @Test
    fun usuarioExternoSalvaSemStatusNemResponsavel() {
        entrarComoExterno()
        val activity = abrir(2, false)
        activity.view<TextInputEditText>(R.id.titulo_ticket).setText("Senha do e-mail expirou de novo")
        activity.salvar()
        esperar { pedidos("PUT /tickets/2").isNotEmpty() && !carregando(activity) }
        val corpo = pedidos("PUT /tickets/2").single()
        // External saves leave status and assignee out of the body entirely, while the title
        // change is still stored.
        assertFalse(corpo.contains("status") || corpo.contains("usuarioAtribuido"))
        assertEquals("Senha do e-mail expirou de novo", empresa.tickets[1].titulo)
    }
}
