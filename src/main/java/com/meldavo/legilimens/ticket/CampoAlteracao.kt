package com.meldavo.legilimens.ticket

import com.meldavo.legilimens.EasyTaskApp
import com.meldavo.legilimens.R
import com.meldavo.legilimens.util.formatar
import com.meldavo.legilimens.util.toDate
import java.text.ParseException

enum class CampoAlteracao(private val resId: Int) {

    TITULO(R.string.title),
    CORPO(R.string.descricao),
    URGENCIA(R.string.urgencia),
    VENCIMENTO(R.string.vencimento),
    STATUS(R.string.status),
    USUARIO_ATRIBUIDO(R.string.usuario_atribuido),
    USUARIO_REQUERENTE(R.string.usuario_requerente);

    /**
     * Devolve o [String] correspondente à alteração do campo, incluindo a
     * forma verbal, artigo definido adequado e palavras de conexão de acordo
     * com o gênero.
     *
     * Por exemplo:
     * - A urgência foi alterada de Normal para Alta.
     * - A descrição foi alterada.
     *
     * @param valorAnterior O valor anterior do campo, pode ser nulo ou
     * branco, sendo, então, informado como vazio na mensagem.
     *
     * @param valorNovo O valor atual do campo, pode ser nulo ou branco,
     * sendo, então, informado como vazio na mensagem.
     */
    @Throws(ParseException::class)
    fun textoAlteracao(valorAnterior: String?, valorNovo: String?): String? {
        // CORPO gets a fixed sentence without the old and new values, so its values are never
        // formatted or looked up.
        return when (this) {
            CORPO -> EasyTaskApp.getString(R.string.descricao_foi_alterada)
            else -> "$prefixo ${EasyTaskApp.getString(resId) ?: ""} " +
                    "$foi $alterado $de ${textoValor(valorAnterior)} $para " +
                    "${textoValor(valorNovo)}."
        }
    }

    private val foi: String? get() = EasyTaskApp.getString(R.string.foi)

    private val de: String? get() = EasyTaskApp.getString(R.string.de)

    private val para: String? get() = EasyTaskApp.getString(R.string.para)

    private val prefixo: String?
        get() {
            return if (ehSubstantivoFeminino) EasyTaskApp.getString(R.string.A)
            else EasyTaskApp.getString(R.string.O)
        }

    /**
     * Picks the feminine article and participle; only URGENCIA and CORPO count as feminine, and
     * CORPO never reaches the built sentence.
     */
    private val ehSubstantivoFeminino: Boolean get() = this == URGENCIA || this == CORPO

    private val alterado: String?
        get() {
            return if (ehSubstantivoFeminino) {
                EasyTaskApp.getString(R.string.alterada)
            } else {
                EasyTaskApp.getString(R.string.alterado)
            }
        }

    @Throws(ParseException::class)
    private fun textoValor(valor: String?): String? {
        // Null or blank values are shown as the "vazio" text and never reach formatting, so the
        // "!!" cannot fail here.
        return if (valor.isNullOrBlank()) EasyTaskApp.getString(R.string.vazio)
        else formatarSeNecessario(valor!!)
    }

    /**
     * Formata o valor do campo de forma a melhorar a sua visualização.
     * - Status: texto do status correspondente
     * - Urgência: texto da urgência correspondente
     * - Vencimento: data formatada
     *
     * @return o valor de acordo com cada campo ou o próprio valor
     */
    @Throws(ParseException::class)
    private fun formatarSeNecessario(valor: String): String? {
        return when (this) {
            // Only these three fields store codes or dates that need converting; any other value
            // is shown exactly as stored.
            STATUS, URGENCIA, VENCIMENTO -> formatar(valor)
            else -> valor
        }
    }

    /**
     * Formata o valor do campo de acordo com o campo
     *
     * @return o valor de acordo com cada campo ou nulo
     */
    @Throws(ParseException::class)
    private fun formatar(valor: String): String? {
        return when (this) {
            STATUS -> EasyTaskApp.getString(StatusTicket.fromString(valor).resId)
            // UrgenciaTicket.valueOf throws IllegalArgumentException for an unknown name, which is
            // not the declared ParseException.
            URGENCIA -> EasyTaskApp.getString(UrgenciaTicket.valueOf(valor).resId)
            else -> valor.toDate()?.formatar()
        }
    }

}
