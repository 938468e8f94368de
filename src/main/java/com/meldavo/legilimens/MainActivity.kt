/*
 * Hosts the ticket list fragment. On creation it either sends the user to login or loads the
 * stored account, fetches the user's profile and filters the list. The mostrarTodos flag survives
 * recreation through the saved-state bundle and is mirrored in the menu checkbox. It is passed on
 * filter calls from onStart, the menu and pull-to-refresh. Scroll callbacks from the fragment hide
 * or show the add button and ask for more tickets when the last row is visible.
 */
package com.meldavo.legilimens

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.meldavo.legilimens.ticket.Ticket
import com.meldavo.legilimens.ticket.TicketDetailActivity
import com.meldavo.legilimens.ticket.TicketListFragment
import com.meldavo.legilimens.user.AccountGeneral
import com.meldavo.legilimens.user.LoginActivity
import com.meldavo.legilimens.user.TipoPerfil
import com.meldavo.legilimens.user.UserService
import com.meldavo.legilimens.user.UsuarioService

class MainActivity : AppCompatActivity(), TicketListFragment.OnListFragmentInteractionListener,
    TicketListFragment.OnTicketRecyclerViewScrolledListener,
    TicketListFragment.OnTicketListRefreshListener {

    /**
     * Restored in onCreate, saved in onSaveInstanceState, and changed only from the options menu.
     */
    private var mostrarTodos = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        restaurarEstadoAPartirDoBundle(savedInstanceState)

        if (AccountGeneral.hasLoggedAccount(this)) {
            AccountGeneral.loadAccount(this)
            consultarInformacoesUsuarioLogado()
            // Uses the restored flag, as onStart, which follows, does too, so the two answers show
            // the same list in whichever order they arrive.
            filtrarTicketsNaFragmentTicketList(mostrarTodos)
        } else {
            startLoginActivity()
        }
    }

    override fun onStart() {
        super.onStart()
        filtrarTicketsNaFragmentTicketList(mostrarTodos)
    }

    private fun restaurarEstadoAPartirDoBundle(savedInstanceState: Bundle?) {
        // A null bundle, as on a first launch, or a missing key leaves the flag false.
        mostrarTodos = savedInstanceState?.getBoolean(MOSTRAR_TODOS, false) ?: false
    }

    private fun consultarInformacoesUsuarioLogado() {
        // The callback stores the profile result on the account as the string "true" or "false"
        // under USUARIO_INTERNO.
        UsuarioService(this).getByToken { user ->
            val tipoPerfil = TipoPerfil.fromString(user.perfil?.tipoPerfil)
            val equipeInterna = tipoPerfil == TipoPerfil.INTERNO
            AccountGeneral.setAtributoDaContaLogada(this, AccountGeneral.USUARIO_INTERNO, equipeInterna.toString())
        }
    }

    private fun startLoginActivity() {
        val intent = Intent(this, LoginActivity::class.java)
        // Clearing the task removes this activity from the back stack, so Back from login cannot
        // return to the list.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    private fun startTicketActivity(ticket: Ticket? = null) {
        val intent = Intent(this, TicketDetailActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // With no ticket, as from novoTicket, or with a null id, the extra is omitted.
        ticket?.id?.let { intent.putExtra(TicketDetailActivity.ID_TICKET_SELECIONADO, it) }
        val ehUsuarioInterno = AccountGeneral.ehUsuarioInterno(this)
        intent.putExtra(TicketDetailActivity.USUARIO_INTERNO, ehUsuarioInterno)
        startActivity(intent)
    }

    /**
     * The cast is nullable, so when the fragment is absent from the layout the call does nothing.
     */
    private fun filtrarTicketsNaFragmentTicketList(mostrarTodos: Boolean = false) {
        (supportFragmentManager.findFragmentById(R.id.ticket_list) as TicketListFragment?)?.filtrarTickets(mostrarTodos)
    }

    private fun filtrarMaisTicketsNaFragmentTicketList() {
        (supportFragmentManager.findFragmentById(R.id.ticket_list) as TicketListFragment?)?.filtrarMaisTickets()
    }

    fun novoTicket(view: View) {
        startTicketActivity()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        // Sets the checkbox from the flag so that a restored state shows when the menu is built.
        menu?.let { m ->
            m.findItem(R.id.action_mostrar_todos)?.let { menuItem -> menuItem.isChecked = mostrarTodos }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_mostrar_todos -> {
                // The framework does not toggle checkable items, so the state is flipped here
                // before it is copied into the flag.
                item.isChecked = !item.isChecked
                mostrarTodos = item.isChecked
                filtrarTicketsNaFragmentTicketList(mostrarTodos)
                true
            }
            R.id.action_privacy -> {
                openPrivacy()
                super.onOptionsItemSelected(item)
            }
            // Returns true at once, while the logout itself waits for the dialog's confirm button.
            R.id.action_logout -> handleLogout()
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        adicionarEstadoAoBundle(outState)
        super.onSaveInstanceState(outState)
    }

    private fun adicionarEstadoAoBundle(outState: Bundle?) {
        outState?.putBoolean(MOSTRAR_TODOS, mostrarTodos)
    }

    private fun handleLogout(): Boolean {
        AlertDialog.Builder(this)
            .setTitle(R.string.confirmacao)
            .setMessage(R.string.confirmar_logout)
            .setPositiveButton(R.string.sim) { dialog, _ ->
                UserService.logout(applicationContext)
                // Runs after the session is cleared, and the cleared task finishes this activity
                // too.
                startLoginActivity()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.nao) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
        return true
    }

    private fun openPrivacy() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://app.tasks.example/privacy"))
        startActivity(intent)
    }

    override fun onListFragmentInteraction(item: Ticket) {
        startTicketActivity(item)
    }

    override fun onRecyclerViewScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
        val floatingActionButton = findViewById<FloatingActionButton>(R.id.floatingActionButton)
        // A downward scroll (positive dy) hides the button, and a zero or upward delta shows it.
        if (dy > 0) {
            floatingActionButton.hide()
        } else {
            floatingActionButton.show()
        }

        recyclerView?.let { rv ->
            val layoutManager = rv.layoutManager
            val deveFiltrarMaisTickets = deveFiltrarMaisTickets(layoutManager)
            if (deveFiltrarMaisTickets) {
                filtrarMaisTicketsNaFragmentTicketList()
            }
        }
    }

    private fun deveFiltrarMaisTickets(layoutManager: RecyclerView.LayoutManager): Boolean {
        val totalItems = layoutManager.itemCount
        // Requires a LinearLayoutManager, because any other layout manager makes this cast throw.
        val lastVisibleItemPosition = (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        // Example: with 20 items and position 19 last visible, 20 == 19 + 1, so more are
        // requested. An empty list gives -1, so 0 == 0 is also true.
        return totalItems == lastVisibleItemPosition + 1
    }

    override fun onRefresh(swipeRefresh: SwipeRefreshLayout) {
        // Turns the indicator on before filtering again with the current flag.
        swipeRefresh.isRefreshing = true
        filtrarTicketsNaFragmentTicketList(mostrarTodos)
    }

    companion object {
        const val MOSTRAR_TODOS = "MOSTRAR_TODOS"
    }
}
