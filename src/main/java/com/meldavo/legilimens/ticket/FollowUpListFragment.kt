/*
 * Shows a ticket's history as a newest-first list in a RecyclerView, rebuilt each time ticket is
 * assigned. Assigning ticket turns it into HistoricoTicket rows through historicosTicket and
 * pushes them into the adapter that onCreateView creates. The adapter also gets the download
 * listener that onAttach took from the host. Set usuarioInterno before ticket, because it is read
 * only at that moment.
 */
package com.meldavo.legilimens.ticket

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.meldavo.legilimens.R
import com.meldavo.legilimens.util.formatar
import com.meldavo.legilimens.util.RecyclerViewWithoutScrollLayoutManager

class FollowUpListFragment : Fragment() {

    /**
     * The host activity implements this; onAttach picks it up so that attachment-download taps in
     * the adapter can reach the host.
     */
    interface OnBaixarAnexoListener {
        fun onBaixarAnexo(linkAnexo:String?, nomeAnexo:String?)
    }

    /**
     * Created in onCreateView, so assigning ticket or followUps before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var historicosAdapter: HistoricosRecyclerViewAdapter

    private var onBaixarAnexoListener: OnBaixarAnexoListener? = null

    /**
     * Writing this pushes the rows into the adapter's historicos.
     */
    private var followUps:List<HistoricoTicket> = emptyList()
        set(value) {
            historicosAdapter.historicos = value
        }

    private var columnCount = 1

    var usuarioInterno = false

    var ticket:Ticket = Ticket()
        set(value) {
            followUps = value.historicosTicket()
        }

    override fun onCreateView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ):View? {
        // Inflate the layout for this fragment
        val view = inflater!!.inflate(R.layout.fragment_followup_list, container, false)

        // Set the adapter
        if (view is RecyclerView) {
            with(view) {
                setNestedScrollingEnabled(false);
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                // The listener passed here is whatever onAttach found, or null when the host does
                // not implement OnBaixarAnexoListener.
                historicosAdapter = HistoricosRecyclerViewAdapter(context, onBaixarAnexoListener)
                adapter = historicosAdapter
                layoutManager = RecyclerViewWithoutScrollLayoutManager(context)
            }
        }
        return view
    }

    override fun onAttach(context:Context?) {
        super.onAttach(context)
        if (context is OnBaixarAnexoListener) {
            onBaixarAnexoListener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        onBaixarAnexoListener = null
    }

    /**
     * Merges grouped change records (internal users only) with one row per follow-up, then sorts
     * all rows by date, newest first.
     */
    private fun Ticket.historicosTicket():List<HistoricoTicket> {
        // Grouping keys on createdAt formatted to the second: changes at 10:15:30, 10:15:30 and
        // 10:15:31 give two rows, the first holding two changes. Each row takes its group's first
        // date, and changes without createdAt share one null-keyed row.
        val historicosTicket =
                if(usuarioInterno) {
                    // Changes made within the same second form a single entry
                    this.historicosAlteracao.orEmpty()
                            .groupBy {alteracao ->
                                alteracao.createdAt?.formatar("ddMMyyyyHHmmss")
                            }.map {historicoPorData ->
                                HistoricoTicket(
                                        date = historicoPorData.value[0].createdAt,
                                        historicosAlteracao = historicoPorData.value
                                )
                            }
                } else {
                    emptyList()
                }

        val listaFollows = this.followUps.orEmpty().map {
            HistoricoTicket(date = it.createdAt, followUp = it)
        }

        return (historicosTicket + listaFollows)
                .sortedByDescending { historicoTicket ->
                    historicoTicket.date
                }
    }
}
