/*
 * Binds an array of tickets to list rows inflated from fragment_ticket, showing each ticket's
 * code, title, status text, elapsed time and urgency icon. Assigning the tickets property is the
 * only way to change the data, and each assignment redraws the whole list. A tap on a row passes
 * its ticket to the listener given at construction, if there is one.
 */
package com.meldavo.legilimens.ticket

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.meldavo.legilimens.R
import com.meldavo.legilimens.ticket.TicketListFragment.OnListFragmentInteractionListener
import com.meldavo.legilimens.util.tempoDecorrido

/**
 * [RecyclerView.Adapter] that can display a [Ticket] and makes a call to the
 * specified [OnListFragmentInteractionListener].
 */
class TicketRecyclerViewAdapter(
        private val ctx: Context,
        private val mListener: OnListFragmentInteractionListener?
) : RecyclerView.Adapter<TicketRecyclerViewAdapter.ViewHolder>() {

    /**
     * An array cannot grow, so appending means assigning a new array, and that runs this setter.
     */
    var tickets = arrayOf<Ticket>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_ticket, parent, false)

        return ViewHolder(view)

    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.item = tickets[position]
        holder.tvId.text = "#${tickets[position].codigo}"
        holder.tvDescricao.text = tickets[position].titulo
        // A recycled row is cleared first, so a ticket without status or urgency shows none.
        holder.tvStatus.text = ""
        holder.ivUrgencia.setImageDrawable(null)
        tickets[position].status?.let {
            // The raw status string is mapped through StatusTicket.fromString to a string
            // resource.
            holder.tvStatus.text = ctx.getString(StatusTicket.fromString(it).resId)
        }
        holder.tvTempo.text = tickets[position].createdAt.tempoDecorrido().toString()
        tickets[position].urgencia?.let {
            // UrgenciaTicket.valueOf throws if the text matches no constant name.
            holder.ivUrgencia.setImageResource(UrgenciaTicket.valueOf(it).toListItemDrawableResource())
        }

        with(holder.mView) {
            // holder.item is read when the tap happens, so it gives the ticket bound to the row at
            // that moment.
            setOnClickListener { mListener?.onListFragmentInteraction(holder.item) }
        }
    }

    override fun getItemCount(): Int = tickets.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val tvId: TextView = mView.findViewById(R.id.ticket_item_id_textview)
        val tvDescricao: TextView = mView.findViewById(R.id.ticket_item_descricao_textview)
        val tvStatus: TextView = mView.findViewById(R.id.ticket_item_status_textview)
        val tvTempo: TextView = mView.findViewById(R.id.ticket_item_tempo_textview)

        val ivUrgencia: ImageView = mView.findViewById(R.id.ticket_item_urgencia_imageview)

        /**
         * Set in onBindViewHolder before any click listener can read it.
         */
        lateinit var item: Ticket

        override fun toString(): String {
            return super.toString() + " '" + tvDescricao.text + "'"
        }
    }
}
