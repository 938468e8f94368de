/*
 * Keeps paging filter values in an insertion-ordered map and renders them as a query string.
 * Subclasses can add keys to the protected map.
 */
package com.meldavo.legilimens.util

open class Filtro(
    var withPagination: Boolean = false,
    page: Int = 1,
    var perPage: Int = 10,
    var total: Int = 0
) {
    protected val parametros = mutableMapOf<String, Any>()

    init {
        parametros["withPagination"] = withPagination
        parametros["page"] = page
        parametros["perPage"] = perPage
        parametros["total"] = total
    }

    /**
     * Only page writes through to the map; changing the other properties later leaves their
     * constructor values in the query.
     */
    var page = page
        set(value) {
            field = value
            parametros["page"] = field
        }

    open fun toQuery(): String {
        val sb = StringBuilder("?")

        parametros.entries.forEach {
            sb.append(it.key).append("=").append(it.value).append("&")
        }

        if (sb.length > 1)
            sb.deleteCharAt(sb.length - 1)

        return sb.toString()
    }
}
