/*
 * Checks the app's screen-free rules: filter query strings, elapsed-time labels, change sentences,
 * enum parsing from stored text and JSON bodies. One test also drives TicketService against the
 * server the base class starts. That test logs in and loads the account first. It then waits for
 * each save's listener before issuing the next, so the recorded requests arrive in call order.
 */
package com.meldavo.legilimens

import com.android.volley.Response
import com.meldavo.legilimens.ticket.CampoAlteracao
import com.meldavo.legilimens.ticket.StatusTicket
import com.meldavo.legilimens.ticket.Ticket
import com.meldavo.legilimens.ticket.TicketFiltro
import com.meldavo.legilimens.ticket.TicketService
import com.meldavo.legilimens.user.AccountGeneral
import com.meldavo.legilimens.user.TipoPerfil
import com.meldavo.legilimens.user.UserFiltro
import com.meldavo.legilimens.user.UserService
import com.meldavo.legilimens.util.elapsedTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RegrasTest : TesteComServidor() {

    @Test
    fun filtrosMontamAConsulta() {
        // Every query asserted here begins with these pagination fields, and each filter appends
        // its own conditions after them.
        val base = "?withPagination=true&page=1&perPage=10&total=0"
        // With no argument, the ticket filter adds one condition group, numbered 1, that excludes
        // status fechado; with true it adds none.
        assertEquals("$base&opLogico1=null&nomeCampo1=status&opComparacao1=!=&valor1=fechado", TicketFiltro().toQuery())
        val todos = TicketFiltro(true)
        assertEquals(base, todos.toQuery())
        todos.page = 3
        todos.perPage = 50
        assertEquals("?withPagination=true&page=3&perPage=10&total=0", todos.toQuery())
        assertEquals("?withPagination=false&page=1&perPage=10&total=0&perfilInternoEqual=true", UserFiltro().toQuery())
    }

    @Test
    fun tempoDecorridoPorFaixa() {
        val segundo = 1000L
        // Each duration is shown in the largest unit that fits, truncated: 3599 s gives 59min, not
        // 60min, and 90000 s (25 hours) gives 1d. Months and years behave the same way, so 359
        // days is still 11m.
        assertEquals(listOf("59s", "1min", "59min", "1h", "1d", "29d", "1m", "11m", "1a"),
            listOf(59 * segundo, 60 * segundo, 3599 * segundo, 3600 * segundo, 90000 * segundo,
                29 * 86400 * segundo, 40 * 86400 * segundo, 359 * 86400 * segundo, 400 * 86400 * segundo).map { it.elapsedTime() })
    }

    @Test
    fun frasesDeAlteracaoPorCampo() {
        // Title changes quote the raw values, while a description change omits them. Enum-backed
        // fields show their labels, a null or blank value reads as vazio, and the due date is
        // turned from ISO form into day/month/year.
        assertEquals("O título foi alterado de Velho para Novo.", CampoAlteracao.TITULO.textoAlteracao("Velho", "Novo"))
        assertEquals("A descrição foi alterada.", CampoAlteracao.CORPO.textoAlteracao("a", "b"))
        assertEquals("A urgência foi alterada de Baixa para Alta.", CampoAlteracao.URGENCIA.textoAlteracao("BAIXA", "ALTA"))
        assertEquals("O status foi alterado de Pendente para Fechado.", CampoAlteracao.STATUS.textoAlteracao("pendente", "fechado"))
        assertEquals("O vencimento foi alterado de vazio para 20/12/2026.", CampoAlteracao.VENCIMENTO.textoAlteracao(null, "2026-12-20"))
        assertEquals("O usuário atribuído foi alterado de Ana para vazio.", CampoAlteracao.USUARIO_ATRIBUIDO.textoAlteracao("Ana", " "))
    }

    @Test
    fun statusEPerfilVemDoTextoDoBanco() {
        assertEquals(StatusTicket.REABERTO, StatusTicket.fromString("reaberto"))
        assertEquals("Reaberto", StatusTicket.REABERTO.toString())
        assertEquals(TipoPerfil.EXTERNO, TipoPerfil.fromString("externo"))
        // Profile parsing matches the lowercase stored text exactly, so a capitalised value or
        // null yields null.
        assertNull(TipoPerfil.fromString("Interno"))
        assertNull(TipoPerfil.fromString(null))
    }

    @Test
    fun salvarCriaSemIdEAtualizaComIdPositivo() {
        entrarComoInterno()
        AccountGeneral.loadAccount(app)
        val servico = TicketService(app)
        val salvos = mutableListOf<Ticket>()
        // Ids null and 0 both count as new and go out as POST; only the positive id 2 becomes a
        // PUT to its own path.
        listOf(null, 0, 2).forEach { id ->
            servico.save(Ticket(id = id, titulo = "T$id", urgencia = "BAIXA"), Response.Listener { salvos.add(it) }, Response.ErrorListener { })
            // Waiting for this save's listener before starting the next keeps both the recorded
            // requests and the saved list in call order.
            esperar { salvos.size == listOf(null, 0, 2).indexOf(id) + 1 }
        }
        // The body follows the method and path after a space and an opening brace, so cutting
        // there leaves just the request line.
        assertEquals(listOf("POST /tickets", "POST /tickets", "PUT /tickets/2"), servidor.pedidos.map { it.substringBefore(" {") })
        // Created tickets come back with the ids the server assigns next, while the updated ticket
        // keeps id 2.
        assertEquals(listOf(6, 7, 2), salvos.map { it.id })
    }

    @Test
    fun jsonLevaSoOsCamposVar() {
        // The authentication response serialises to an empty object, while signup data writes its
        // four fields plus a fixed origem of android.
        assertEquals("{}", UserService.AuthenticationResponse(1, "Ana", "a@b", "t").toJson().toString())
        assertEquals("{\"name\":\"Ana\",\"email\":\"a@b\",\"telefone\":\"1\",\"password\":\"s\",\"origem\":\"android\"}",
            UserService.SignupData("Ana", "a@b", "1", "s").toJson().toString())
    }
}
