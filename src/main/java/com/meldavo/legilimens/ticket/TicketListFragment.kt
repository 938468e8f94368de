/*
 * Shows tickets in a RecyclerView, loads them through TicketService, and pages in further results
 * when asked. filtrarTickets replaces the list with the first page of a new filter.
 * filtrarMaisTickets reuses that filter with its page advanced and appends what comes back. Both
 * send failures to tratarErrorFiltrarTickets, and they share filtro and two flags, so
 * filtrarTickets must run first to set the filter and clear the end-of-list flag. The host context
 * is bound in onAttach, and scroll and pull-to-refresh events are passed to it rather than handled
 * here, so the host decides when either load method runs.
 */
package com.meldavo.legilimens.ticket

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.android.volley.Response
import com.android.volley.VolleyError
import com.meldavo.legilimens.R
import com.meldavo.legilimens.network.NetworkGeneral
import com.meldavo.legilimens.util.Filtro
import com.meldavo.legilimens.util.toggleProgressBar

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the [OnListFragmentInteractionListener]
 * interface.
 */
class TicketListFragment : Fragment() {

    /**
     * Read from the arguments in onCreate; 1 or less gives a single-column list, and any higher
     * number gives a grid with that many columns.
     */
    private var columnCount = 1

    /**
     * Host callbacks are set in onAttach and cleared in onDetach; onScrolledListener stays null
     * when the host lacks that interface, and scroll events are then dropped.
     */
    private var onSelectListener: OnListFragmentInteractionListener? = null
    private var onScrolledListener: OnTicketRecyclerViewScrolledListener? = null
    private var onRefreshListener: OnTicketListRefreshListener? = null

    /**
     * Created in setupRecyclerView, so it is null until the view exists, and results that arrive
     * before then are not shown.
     */
    private var ticketAdapter: TicketRecyclerViewAdapter? = null

    /**
     * The filter in use; filtrarMaisTickets advances its page field, and each filtrarTickets call
     * replaces it with a new one.
     */
    private var filtro: Filtro = Filtro(true)
    /**
     * Blocks overlapping "load more" requests while one is running. It is set only once a request
     * goes out, and cleared after a successful page or an error.
     */
    private var carregandoFiltrandoMais = false
    /**
     * Set when a "load more" page comes back empty, which stops further paging until
     * filtrarTickets starts a new filter.
     */
    private var naoExistemMaisTicketsParaFiltrar = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // getInt returns 0 when the key is absent, which still yields the linear layout.
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater!!.inflate(R.layout.fragment_ticket_list, container, false)

        setupRecyclerView(view)
        setupSwipeToRefresh(view)

        return view
    }

    private fun setupRecyclerView(view: View) {
        // Set the adapter
        view.findViewById<View>(R.id.ticket_list_recycler_view).apply {
            if (this is RecyclerView) {
                val context = view.context

                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }

                // onSelectListener is already set by onAttach at this point, so taps on rows reach
                // the host.
                ticketAdapter = TicketRecyclerViewAdapter(ctx = context, mListener = onSelectListener)

                adapter = ticketAdapter

                setOnScrolledListener(this)
            }
        }
    }

    private fun setupSwipeToRefresh(view: View) {
        view.findViewById<View>(R.id.swipeListaTicket).apply {
            if (this is SwipeRefreshLayout) {
                // Refresh does no loading itself: the host gets the layout and decides what to
                // reload, and esconderProgressBar also stops the spinner once a load ends.
                setOnRefreshListener { onRefreshListener?.onRefresh(swipeRefresh = this) }
                setColorSchemeResources(R.color.colorAccent)
            }
        }
    }

    private fun setOnScrolledListener(recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                onScrolledListener?.onRecyclerViewScrolled(recyclerView, dx, dy)
            }
        })
    }

    // ----------------------- Comportamento de filtrar tickets

    fun filtrarTickets(mostrarTodos: Boolean = false) {
        // When offline, the call returns silently, with no indicator shown and the previous filter
        // kept.
        if (!NetworkGeneral.hasInternetConnection(this.context)) {
            return
        }

        mostrarProgressBar()

        val ticketService = TicketService(this.context)

        // A fresh filter restarts paging from whatever page TicketFiltro begins with, and clearing
        // the end flag lets "load more" work again.
        filtro = TicketFiltro(mostrarTodos)
        naoExistemMaisTicketsParaFiltrar = false

        ticketService.getAll(filtro, Response.Listener { depoisDeFiltrar(it) },
                             Response.ErrorListener { tratarErrorFiltrarTickets(it) })
    }

    fun filtrarMaisTickets() {
        // Busy and end-of-data are checked before the network, so a repeated scroll during a load
        // costs no connectivity check.
        if (carregandoFiltrandoMais || naoExistemMaisTicketsParaFiltrar) {
            return
        }

        if (!NetworkGeneral.hasInternetConnection(this.context)) {
            return
        }

        carregandoFiltrandoMais = true

        // If the last page loaded was n, this asks for n+1; the error handler below puts it back
        // to n.
        filtro.page = filtro.page + 1

        mostrarProgressBarInferior()

        // A failed page is taken back, so the next scroll asks for it again.
        TicketService(this.context).getAll(filtro, Response.Listener { depoisDeFiltrarMais(it) },
                                           Response.ErrorListener {
                                               filtro.page = filtro.page - 1
                                               tratarErrorFiltrarTickets(it)
                                           })
    }

    private fun depoisDeFiltrar(tickets: Array<Ticket>) {
        // The adapter's setter replaces every row and notifies the view.
        ticketAdapter?.tickets = tickets

        esconderProgressBar()
    }

    private fun depoisDeFiltrarMais(tickets: Array<Ticket>) {
        // An empty page marks the end of the data. A non-empty one is appended with +=, which
        // builds a new array and assigns it through the setter, redrawing the whole list.
        if (tickets.isEmpty()) {
            naoExistemMaisTicketsParaFiltrar = true
        } else {
            ticketAdapter?.let {
                it.tickets += tickets
            }
        }

        esconderProgressBarInferior()

        carregandoFiltrandoMais = false
    }

    /**
     * Serves both kinds of load, so it hides both indicators and clears the busy flag even after a
     * first-page failure.
     */
    private fun tratarErrorFiltrarTickets(erro: VolleyError) {
        Log.e(this.javaClass.name, "Erro ao buscar tickets!", erro)
        esconderProgressBar()
        esconderProgressBarInferior()
        carregandoFiltrandoMais = false
    }

    private fun mostrarProgressBar() {
        // When the user is pulling to refresh, the swipe spinner is already showing, so the
        // central bar is not shown as well.
        val swipeLayout = this.view?.findViewById<SwipeRefreshLayout>(R.id.swipeListaTicket)

        if (swipeLayout == null || !swipeLayout.isRefreshing) {
            modificarVisibilidadeProgressBar(true)
        }
    }

    private fun esconderProgressBar() {
        modificarVisibilidadeProgressBar(false)

        // Also ends any pull-to-refresh animation the user started.
        this.view.findViewById<SwipeRefreshLayout>(R.id.swipeListaTicket)?.let {
            it.isRefreshing = false
        }
    }

    private fun mostrarProgressBarInferior() {
        this.view.findViewById<ProgressBar>(R.id.pbarInferiorListaTicket)?.let {
            it.visibility = View.VISIBLE
        }
    }

    private fun esconderProgressBarInferior() {
        this.view.findViewById<ProgressBar>(R.id.pbarInferiorListaTicket)?.let {
            it.visibility = View.GONE
        }
    }

    private fun modificarVisibilidadeProgressBar(mostrar: Boolean) {
        // Both views must exist before they are handed to toggleProgressBar together with the
        // resources.
        if (this.view.findViewById<SwipeRefreshLayout>(R.id.swipeListaTicket) != null &&
            this.view.findViewById<ProgressBar>(R.id.pbarListaTicket) != null) {
            val swipeLayout = this.view.findViewById<SwipeRefreshLayout>(R.id.swipeListaTicket)

            val progressBar = this.view.findViewById<ProgressBar>(R.id.pbarListaTicket)

            toggleProgressBar(mostrar, swipeLayout, progressBar, this.resources)
        }
    }

    // ----------------------- Comportamento da activity

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // The host must implement both the selection and the refresh interface, or attaching
        // throws; the scroll interface is optional.
        if (context is OnListFragmentInteractionListener && context is OnTicketListRefreshListener) {
            onSelectListener = context
            onRefreshListener = context

            if (context is OnTicketRecyclerViewScrolledListener) {
                onScrolledListener = context
            }
        } else {
            throw RuntimeException(context!!.toString() + " must implement OnListFragmentInteractionListener and OnTicketListRefreshListener")
        }
    }

    /**
     * Clearing the references keeps the fragment from calling back into a host it has left.
     */
    override fun onDetach() {
        super.onDetach()
        onSelectListener = null
        onScrolledListener = null
        onRefreshListener = null
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: Ticket)
    }

    interface OnTicketRecyclerViewScrolledListener {
        fun onRecyclerViewScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int)
    }

    interface OnTicketListRefreshListener {
        fun onRefresh(swipeRefresh: SwipeRefreshLayout)
    }

    companion object {

        private const val ARG_COLUMN_COUNT = "column-count"

        /**
         * Stores the column count in the arguments so it is kept with the fragment and read back
         * in onCreate.
         */
        fun newInstance(columnCount: Int): TicketListFragment {
            val fragment = TicketListFragment()
            val args = Bundle()
            args.putInt(ARG_COLUMN_COUNT, columnCount)
            fragment.arguments = args
            return fragment
        }
    }
}
