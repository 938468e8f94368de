/*
 * Maps each of three fixed ticket urgency levels to a string resource, a hex color string and
 * three badge drawables, one each for spinner, list item and dropdown display. Because each
 * mapping is an exhaustive when expression, adding a constant fails compilation until every
 * mapping gets a branch for it.
 */
package com.meldavo.legilimens.ticket

import com.meldavo.legilimens.R

/**
 * Urgências para os tickets. Essa aplicação trabalha somente com um domínio
 * fechado de urgências para os tickets, definido no próprio cliente.
 */
enum class UrgenciaTicket(
        val resId: Int,
        val color: String
) {
    /**
     * Colors are #RRGGBB strings, and the declaration order BAIXA, MEDIA, ALTA sets ordinal and
     * values() order.
     */
    BAIXA(R.string.urgencia_baixa, "#00C853"),
    MEDIA(R.string.urgencia_media, "#FFD600"),
    ALTA(R.string.urgencia_alta, "#D50000");

    fun toDrawableResource(): Int =
        when (this) {
            BAIXA -> R.drawable.urgencia_baixa_spinner_badge
            MEDIA -> R.drawable.urgencia_media_spinner_badge
            ALTA -> R.drawable.urgencia_alta_spinner_badge
        }

    fun toListItemDrawableResource(): Int =
        when (this) {
            BAIXA -> R.drawable.urgencia_baixa_list_item_badge
            MEDIA -> R.drawable.urgencia_media_list_item_badge
            ALTA -> R.drawable.urgencia_alta_list_item_badge
        }

    fun toDropdownDrawableResource(): Int =
        when (this) {
            BAIXA -> R.drawable.urgencia_baixa_dropdown_spinner_badge
            MEDIA -> R.drawable.urgencia_media_dropdown_spinner_badge
            ALTA -> R.drawable.urgencia_alta_dropdown_spinner_badge
        }
}
