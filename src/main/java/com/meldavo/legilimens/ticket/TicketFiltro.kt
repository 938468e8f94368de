/*
 * Builds the ticket query string by appending numbered filter parameters to the query that Filtro
 * produces, with the status filter numbered before the title filter.
 */
package com.meldavo.legilimens.ticket

import com.meldavo.legilimens.util.Filtro

class TicketFiltro(
        private var mostrarTodos: Boolean = false,
): Filtro(true) {
    private var titulo: String = ""

    override fun toQuery(): String {
        return super.toQuery() + ticketQuery()
    }

    private fun ticketQuery(): String {
        var query: String = ""
        // The title filter takes index 2 when the status filter already uses index 1
        val qtdFiltros: Int = if(mostrarTodos || titulo.isBlank()) 1 else 2

        // Unless mostrarTodos is set, closed tickets are excluded as filter 1, which has no
        // logical operator before it.
        if(!mostrarTodos) query += "&opLogico1=null&nomeCampo1=status&opComparacao1=!=&valor1=fechado"
        // Example: with mostrarTodos false and titulo abc, the title filter gets index 2 and
        // opLogico2=and; with mostrarTodos true it gets index 1 and opLogico1=null.
        if(!titulo.isBlank()) query += "&opLogico$qtdFiltros=${if(qtdFiltros > 1) "and" else "null"}&nomeCampo$qtdFiltros=titulo&opComparacao$qtdFiltros=like&valor$qtdFiltros=$titulo"

        // Empty when mostrarTodos is true and titulo is blank, which leaves the base query
        // unchanged.
        return query
    }
}
