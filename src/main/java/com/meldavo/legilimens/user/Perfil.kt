/*
 * Mutable profile record with a nullable id and two nullable strings.
 */
package com.meldavo.legilimens.user

data class Perfil(
    var id: Int? = null,
    var descricao: String? = "",
    var tipoPerfil: String? = ""
)
