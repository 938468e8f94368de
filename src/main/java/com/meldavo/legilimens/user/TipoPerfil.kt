/*
 * Maps profile types to their database strings. fromString returns the exact, case-sensitive
 * match, or null for unknown or null input.
 */
package com.meldavo.legilimens.user

enum class TipoPerfil(val valorNoBD: String) {
    INTERNO("interno"), EXTERNO("externo");

    companion object {
        fun fromString(tipoPerfil: String?): TipoPerfil? {
            TipoPerfil.values().forEach {
                if (it.valorNoBD == tipoPerfil) return it
            }
            return null
        }
    }
}
