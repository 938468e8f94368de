/*
 * Carries one recorded change on a ticket: a field name, its previous and new values, a timestamp
 * and the user who made it.
 */
package com.meldavo.legilimens.ticket

import com.meldavo.legilimens.user.User
import java.util.Date

data class HistoricoAlteracao(
		var id: Int? = null,
		var campoAlteracao: String? = "",
		var valorAnterior: String? = "",
		var valorNovo: String? = "",
		var createdAt: Date? = null,
		var usuario: User? = null
)
