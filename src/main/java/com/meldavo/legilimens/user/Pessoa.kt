/*
 * Mutable record holding two nullable name strings, both defaulting to empty.
 */
package com.meldavo.legilimens.user

data class Pessoa(
    var razaoSocialNome: String? = "",
    var nomeFantasia: String? = ""
)
