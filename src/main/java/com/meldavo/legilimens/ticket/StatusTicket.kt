/*
 * Lists ticket statuses, each tied to a string resource. fromString upper-cases its input before
 * calling valueOf, so "pendente" maps to PENDENTE, and unknown names throw. toString returns the
 * localized label, or an empty string when no context is available.
 */
package com.meldavo.legilimens.ticket

import com.meldavo.legilimens.EasyTaskApp
import com.meldavo.legilimens.R

enum class StatusTicket(val resId: Int) {
	NOVO(R.string.status_novo),
	PROCESSANDO(R.string.status_processando),
	PENDENTE(R.string.status_pendente),
	FECHADO(R.string.status_fechado),
	REABERTO(R.string.status_reaberto);

	companion object {
		fun fromString(status: String): StatusTicket {
			return StatusTicket.valueOf(status.toUpperCase())
		}
	}

	override fun toString(): String =
			EasyTaskApp.context.get()?.getString(resId) ?: ""
}
