/*
 * A Filtro that puts perfilInternoEqual = true into its parameters when it is created.
 */
package com.meldavo.legilimens.user

import com.meldavo.legilimens.util.Filtro

class UserFiltro : Filtro() {
    private val perfilInternoEqual = true

    init{
        parametros.put("perfilInternoEqual", perfilInternoEqual)
    }
}
