/*
 * Holds one follow-up on a ticket. It has mutable fields, and every field has a default, so it can
 * be built empty and filled in later. fromJson hands the parsing to JsonSerializable, using this
 * class as the target type.
 */
package com.meldavo.legilimens.ticket

import com.meldavo.legilimens.user.User
import com.meldavo.legilimens.util.JsonSerializable
import com.meldavo.legilimens.util.Model
import com.google.gson.JsonElement
import java.util.Date

@Suppress("unused")
data class FollowUp(
    var id: Int? = null,
    var descricao: String? = "",
    var createdAt: Date? = null,
    var updatedAt: Date? = null,
    var ticket: Ticket? = null,
    var user: User? = null,
    var anexo: String? = null,
    var nomeAnexo: String? = null,
    var awsPresignedGetUrl: String? = null
) : Model<FollowUp>(FollowUp::class.java) {

    /**
     * Returns the id unchanged, so it is null until an id is assigned.
     */
    override fun getIdOrNull(): Int? {
        return this.id
    }

    companion object{
        fun fromJson(json: JsonElement): FollowUp = JsonSerializable.fromJson(FollowUp::class.java, json)
    }
}
