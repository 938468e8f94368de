/*
 * Drives the ticket list in MainActivity under Robolectric against the server from
 * TesteComServidor. Each test signs a user in, then opens the list through abrirLista, and only
 * after that scrolls, clicks or changes connectivity. It then checks two things: the rows on
 * screen and the list requests the server recorded. Tickets that a test adds to empresa must be
 * added before the list opens. Requests are matched as text, so these tests depend on the exact
 * query parameters the app sends.
 */
package com.meldavo.legilimens.ticket

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.support.design.widget.FloatingActionButton
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.view.menu.MenuBuilder
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.meldavo.legilimens.MainActivity
import com.meldavo.legilimens.R
import com.meldavo.legilimens.TesteComServidor
import com.meldavo.legilimens.servidor.TicketDados
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

class TicketListTest : TesteComServidor() {

    /**
     * Callers must sign in first. It returns only after at least two list requests were recorded
     * and their answers handled, plus one simulated second, so rows are laid out when read.
     */
    private fun abrirLista(): ActivityController<MainActivity> {
        val controlador = Robolectric.buildActivity(MainActivity::class.java).setup()
        val lista = controlador.get().lista()
        esperar { pedidosDeTickets().size >= 2 }
        esperarRespostas()
        // Lets the progress bar's fade and the next layout pass run, as time passes for a user
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return controlador
    }

    private fun MainActivity.lista(): RecyclerView = view(R.id.ticket_list_recycler_view)

    private fun MainActivity.codigos(): List<String> {
        val lista = lista()
        // Off-screen rows have no bound view holder, so each position is scrolled into view and
        // the looper idled before its code is read; otherwise the !! throws once the list is
        // taller than the screen.
        return (0 until lista.adapter!!.itemCount).map { posicao ->
            lista.scrollToPosition(posicao)
            shadowOf(Looper.getMainLooper()).idle()
            lista.findViewHolderForAdapterPosition(posicao)!!.itemView.findViewById<TextView>(R.id.ticket_item_id_textview).text.toString()
        }
    }

    /**
     * pedidos holds every request as one string starting with method and path, so this keeps list
     * requests and drops all other routes.
     */
    private fun pedidosDeTickets() = servidor.pedidos.filter { it.startsWith("GET /tickets?") }

    @Test
    fun listaMostraOsTicketsAbertosComSeusDados() {
        entrarComoInterno()
        val main = abrirLista().get()
        // #103 is absent because its status is fechado, which the default query on the next line
        // excludes; showing all brings it back as a fifth row.
        assertEquals(listOf("#105", "#104", "#102", "#101"), main.codigos())
        assertTrue(pedidosDeTickets().last().contains("nomeCampo1=status&opComparacao1=!=&valor1=fechado"))

        val linha = main.lista().findViewHolderForAdapterPosition(3)!!.itemView
        assertEquals("Impressora não imprime", linha.findViewById<TextView>(R.id.ticket_item_descricao_textview).text)
        assertEquals("Processando", linha.findViewById<TextView>(R.id.ticket_item_status_textview).text)
        // Elapsed time is checked only by its shape, digits and then one unit suffix such as 5min
        // or 3d, since its value depends on the clock.
        assertTrue(linha.findViewById<TextView>(R.id.ticket_item_tempo_textview).text.matches(Regex("\\d+(s|min|h|d|m|a)")))
        val selo = linha.findViewById<ImageView>(R.id.ticket_item_urgencia_imageview).drawable
        assertEquals(R.drawable.urgencia_alta_list_item_badge, shadowOf(selo).createdFromResId)
    }

    @Test
    fun usuarioExternoVeSoOsSeusTickets() {
        entrarComoExterno()
        assertEquals(listOf("#102", "#101"), abrirLista().get().codigos())
    }

    @Test
    fun rolarAteOFimCarregaAProximaPaginaEParaNaPaginaVazia() {
        (1..8).forEach { empresa.tickets.add(TicketDados(id = 10 + it, codigo = 200 + it, titulo = "Extra $it", urgencia = "MEDIA", status = "novo", createdAt = "2026-01-0${it}T00:00:00Z", requerente = 1)) }
        entrarComoInterno()
        val main = abrirLista().get()
        val lista = main.lista()
        // The 4 open seeded tickets plus the 8 added make 12 open ones, and the first page holds
        // 10.
        assertEquals(10, lista.adapter!!.itemCount)

        // Reaching the last row requests page 2, which holds the remaining 2, giving 12.
        lista.scrollBy(0, 100000)
        esperar { lista.adapter!!.itemCount == 12 }
        assertTrue(pedidosDeTickets().last().contains("page=2"))

        // Page 3 comes back empty (skipping 20 of 12 leaves nothing), and after that the list
        // stops paging.
        lista.scrollBy(0, 100000)
        esperar { pedidosDeTickets().last().contains("page=3") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val total = pedidosDeTickets().size
        // A small upward scroll makes the next one reach the end again as a fresh move, so any
        // further request would show in the count.
        lista.scrollBy(0, -50)
        lista.scrollBy(0, 100000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(total, pedidosDeTickets().size)
        assertEquals(12, lista.adapter!!.itemCount)
    }

    @Test
    fun paginaQueNaoCarregouEhPedidaDeNovo() {
        (1..8).forEach { empresa.tickets.add(TicketDados(id = 10 + it, codigo = 200 + it, titulo = "Extra $it", urgencia = "MEDIA", status = "novo", createdAt = "2026-01-0${it}T00:00:00Z", requerente = 1)) }
        entrarComoInterno()
        val lista = abrirLista().get().lista()
        // Clearing the active network makes the app see no connection; the saved NetworkInfo is
        // restored later.
        val conectividade = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val rede = conectividade.activeNetworkInfo
        // Offline at the end of the list, then the server refuses the page once
        shadowOf(conectividade).setActiveNetworkInfo(null)
        lista.scrollBy(0, 100000)
        shadowOf(conectividade).setActiveNetworkInfo(rede)
        val ana = empresa.usuarios.first { it.token == "token-ana" }
        // The server looks the user up by bearer token, so changing the stored token makes page 2
        // get a 401 while the app still sends the old one.
        ana.token = "vencido"
        lista.scrollBy(0, -50)
        lista.scrollBy(0, 100000)
        esperar { pedidosDeTickets().any { it.contains("page=2") } }
        // pedidos records a request before its token is checked, so the token stays changed until
        // the refused answer has been handled.
        esperarRespostas()
        ana.token = "token-ana"
        lista.scrollBy(0, -50)
        lista.scrollBy(0, 100000)
        // Reaching 12 rows shows the failed page was asked for again rather than treated as
        // loaded.
        esperar { lista.adapter!!.itemCount == 12 }
    }

    @Test
    fun rolarParaBaixoEscondeOBotaoEParaCimaMostra() {
        (1..8).forEach { empresa.tickets.add(TicketDados(id = 10 + it, codigo = 200 + it, titulo = "Extra $it", urgencia = "BAIXA", status = "novo", createdAt = "2026-01-0${it}T00:00:00Z", requerente = 1)) }
        entrarComoInterno()
        val main = abrirLista().get()
        val botao = main.view<FloatingActionButton>(R.id.floatingActionButton)
        // The added tickets make the list scrollable; a list that fits the screen would not move,
        // and the button would not change.
        main.lista().scrollBy(0, 30)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, botao.visibility)
        // Scrolling up by less than the way down already shows it again, so the top need not be
        // reached.
        main.lista().scrollBy(0, -20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, botao.visibility)
    }

    @Test
    fun puxarParaAtualizarRecarregaEParaOIndicador() {
        entrarComoInterno()
        val main = abrirLista().get()
        val antes = pedidosDeTickets().size
        val swipe = main.view<SwipeRefreshLayout>(R.id.swipeListaTicket)
        // The refresh listener is a private field of SwipeRefreshLayout, so reflection fetches it
        // and calls it as a pull would; if the library renames the field, this throws
        // NoSuchFieldException.
        val ouvinte = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (ouvinte.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(swipe.isRefreshing)
        // While the swipe indicator runs, the separate progress bar stays hidden.
        assertEquals(View.GONE, main.view<View>(R.id.pbarListaTicket).visibility)
        esperar { !swipe.isRefreshing }
        assertEquals(antes + 1, pedidosDeTickets().size)
    }

    @Test
    fun mostrarTodosIncluiOsFechadosESobreviveARecriacao() {
        entrarComoInterno()
        val controlador = abrirLista()
        shadowOf(controlador.get()).clickMenuItem(R.id.action_mostrar_todos)
        esperar { controlador.get().lista().adapter!!.itemCount == 5 }
        assertFalse(pedidosDeTickets().last().contains("valor1=fechado"))

        // recreate rebuilds the activity as on a configuration change; the 5 rows and the checked
        // menu item must both come back.
        controlador.recreate()
        val main = controlador.get()
        esperar { main.lista().adapter!!.itemCount == 5 }
        assertTrue(main.codigos().contains("#103"))
        // A fresh menu passed to onCreateOptionsMenu exposes the checked state that the rebuilt
        // activity restored.
        val menu = MenuBuilder(main)
        main.onCreateOptionsMenu(menu)
        assertTrue(menu.findItem(R.id.action_mostrar_todos).isChecked)
    }

    @Test
    fun botaoNovoEClickNaLinhaAbremODetalhe() {
        entrarComoInterno()
        val main = abrirLista().get()
        main.view<View>(R.id.floatingActionButton).performClick()
        val novo = proximaActivity(main)!!
        assertEquals(TicketDetailActivity::class.java.name, novo.component!!.className)
        // A new ticket opens with no idTicketSelecionado extra at all, which tells it apart from
        // opening an existing one.
        assertFalse(novo.hasExtra("idTicketSelecionado"))

        // Row 1 is #104 in the open list; its intent carries id 4.
        main.lista().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val aberto = proximaActivity(main)!!
        assertEquals(4, aberto.getIntExtra("idTicketSelecionado", 0))
        assertTrue(aberto.getBooleanExtra("usuarioInterno", false))
    }

    @Test
    fun politicaDePrivacidadeAbreONavegador() {
        entrarComoInterno()
        val main = abrirLista().get()
        shadowOf(main).clickMenuItem(R.id.action_privacy)
        val intent = proximaActivity(main)!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("http://app.tasks.example/privacy"), intent.data)
    }

    @Test
    fun semConexaoNadaEPedidoEAListaFica() {
        entrarComoInterno()
        val main = abrirLista().get()
        // This counts every recorded request, not only list ones, so any call made while offline
        // fails the check.
        val antes = servidor.pedidos.size
        val conectividade = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(conectividade).setActiveNetworkInfo(null)
        shadowOf(main).clickMenuItem(R.id.action_mostrar_todos)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(antes, servidor.pedidos.size)
        // The 4 open rows stay, though the menu asked for all tickets.
        assertEquals(4, main.lista().adapter!!.itemCount)
    }
}
