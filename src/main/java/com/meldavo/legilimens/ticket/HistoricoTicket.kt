/*
 * One row of ticket history, dated, holding either a follow-up or a group of field changes.
 */
package com.meldavo.legilimens.ticket

import java.util.Date

data class HistoricoTicket(
		val date: Date?,
		val followUp: FollowUp? = null,
		val historicosAlteracao: List<HistoricoAlteracao>? = null
)
