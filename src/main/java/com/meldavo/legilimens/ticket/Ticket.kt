/*
 * Holds a ticket's data as nullable properties that all default to null, ties the type to Model by
 * passing its own class token, and builds instances from parsed JSON through JsonSerializable.
 */
package com.meldavo.legilimens.ticket

import com.meldavo.legilimens.user.User
import com.meldavo.legilimens.util.JsonSerializable
import com.meldavo.legilimens.util.Model
import com.google.gson.JsonElement
import java.util.Date

data class Ticket(
     var id: Int?=null,
     var titulo: String?=null,
     var corpo: String?=null,
     var urgencia: String?=null,
     var vencimento: String?=null,
     var status: String?=null,
     var followUps: Array<FollowUp>?=null,
     var usuarioRequerente: User?=null,
     var usuarioAtribuido: User?=null,
     var createdAt: Date?=null,
     var codigo: Int?=null,
     var historicosAlteracao: Array<HistoricoAlteracao>?=null
) : Model<Ticket>(Ticket::class.java) {

    /**
     * Returns id unchanged, so a ticket built without an id yields null.
     */
    override fun getIdOrNull(): Int? = id

    companion object {
        /**
         * Delegates to JsonSerializable with the Ticket class token as the target type.
         */
        fun fromJson(json: JsonElement): Ticket = JsonSerializable.fromJson(Ticket::class.java, json)
    }
}
