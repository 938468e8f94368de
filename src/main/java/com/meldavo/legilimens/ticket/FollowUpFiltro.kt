/*
 * Filters follow-ups by ticket id, sending 0 when the id is null.
 */
package com.meldavo.legilimens.ticket

import com.meldavo.legilimens.util.Filtro

class FollowUpFiltro(private val ticketIdEqual: Int? = 0) : Filtro() {

    init {

        parametros["ticketIdEqual"] = ticketIdEqual ?: 0
    }
}
