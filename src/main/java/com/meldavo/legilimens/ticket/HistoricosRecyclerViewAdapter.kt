/*
 * Turns a list of HistoricoTicket into rows of the follow_up_list_item layout, where each row
 * shows either a follow-up or a group of field changes. Assigning historicos replaces the data and
 * redraws the list, and onBindViewHolder then picks bindFollow or bindHistorico for each item.
 * Both binders fill the same ViewHolder and set the visibility of the description, changes text
 * and attachment views, so a recycled row does not keep views from the other kind of item.
 * Attachment clicks go to the optional listener with the follow-up's presigned URL and file name.
 */
package com.meldavo.legilimens.ticket

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.meldavo.legilimens.R
import com.meldavo.legilimens.util.tempoDecorrido

/**
 * [RecyclerView.Adapter] that displays the history of a ticket: follow-ups and
 * field changes, notifying [FollowUpListFragment.OnBaixarAnexoListener] when an
 * attachment is clicked.
 */
class HistoricosRecyclerViewAdapter(
		private val ctx: Context,
		private val onBaixarAnexoListener: FollowUpListFragment.OnBaixarAnexoListener?
) : RecyclerView.Adapter<HistoricosRecyclerViewAdapter.ViewHolder>() {

	var historicos: List<HistoricoTicket> = listOf()
		set(value) {
			field = value
			// Every assignment rebinds all visible rows, because no per-item change notification
			// is sent.
			notifyDataSetChanged()
		}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		val view = LayoutInflater.from(parent.context)
				.inflate(R.layout.follow_up_list_item, parent, false)
		return ViewHolder(view)
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		val item = historicos[position]
		when {
			// A follow-up takes precedence when an item has both a follow-up and changes; an item
			// with neither gets no new content bound.
			item.followUp != null -> bindFollow(holder, item.followUp!!)
			item.historicosAlteracao != null -> bindHistorico(holder, item.historicosAlteracao!!)
		}
		holder.item = item
	}

	private fun bindFollow(holder: HistoricosRecyclerViewAdapter.ViewHolder, follow: FollowUp)
	{
		holder.alteracoesTextView.visibility = View.GONE
		if (follow.descricao.isNullOrBlank()) {
			holder.descricaoTextView.visibility = View.GONE
		} else {
			holder.descricaoTextView.text = follow.descricao
			holder.descricaoTextView.visibility = View.VISIBLE
		}
		// Follow-ups without a user are attributed to the fixed automatic-update label.
		holder.usuarioTextView.text = if (follow.user != null) follow.user?.name else "EasyTask - Atualização Automática"
		holder.dataTextView.text = follow.createdAt.tempoDecorrido()
		if (follow.awsPresignedGetUrl.isNullOrBlank()) {
			holder.layoutAnexo.visibility = View.GONE
		} else {
			holder.layoutAnexo.visibility = View.VISIBLE
			holder.nomeAnexoTextView.text = follow.nomeAnexo
			// The listener is replaced on every bind, so a recycled row always downloads the
			// follow-up it currently shows.
			holder.layoutAnexo.setOnClickListener {
				onBaixarAnexoListener?.onBaixarAnexo(follow.awsPresignedGetUrl, follow.nomeAnexo)
			}
		}
	}

	private fun bindHistorico(holder: HistoricosRecyclerViewAdapter.ViewHolder, historicosAlteracao: List<HistoricoAlteracao>)
	{
		holder.descricaoTextView.visibility = View.GONE
		holder.alteracoesTextView.visibility = View.VISIBLE
		val textos: List<String> = historicosAlteracao.map { alteracao ->
			alteracao.campoAlteracao?.let {
				// campoAlteracao must match a CampoAlteracao constant name exactly, because
				// valueOf throws otherwise; a null field name gives an empty line.
				CampoAlteracao.valueOf(it).textoAlteracao(alteracao.valorAnterior, alteracao.valorNovo)
			} ?: ""
		}
		// one line per changed field
		holder.alteracoesTextView.text = textos.reduce { str1, str2 -> str1 + "\n" +  str2 }
		// The group is expected to be non-empty: the author and time shown come from its first
		// change, and reduce above throws on an empty list.
		holder.usuarioTextView.text = if (historicosAlteracao[0].usuario != null) historicosAlteracao[0].usuario?.name else "EasyTask"
		holder.dataTextView.text = historicosAlteracao[0].createdAt.tempoDecorrido()
		holder.layoutAnexo.visibility = View.GONE
	}

	override fun getItemCount(): Int = historicos.size

	inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
		val descricaoTextView: TextView
		val alteracoesTextView: TextView
		val usuarioTextView: TextView
		val dataTextView: TextView
		val layoutAnexo: LinearLayout
		val nomeAnexoTextView: TextView
		/**
		 * Set after binding to the item shown by this row.
		 */
		var item: HistoricoTicket? = null

		init {
			descricaoTextView = view.findViewById(R.id.descricao_follow_up)
			alteracoesTextView = view.findViewById(R.id.alteracoes_follow_up)
			usuarioTextView = view.findViewById(R.id.usuario_follow_up)
			dataTextView = view.findViewById(R.id.data_follow_up)
			layoutAnexo = view.findViewById(R.id.layout_anexo_follow_up_item)
			nomeAnexoTextView = view.findViewById(R.id.nome_anexo_follow_up_item)
		}

		override fun toString(): String {
			// Adds the description text to the default holder string, which helps in debug output.
			return super.toString() + " '" + descricaoTextView.text + "'"
		}
	}

}
