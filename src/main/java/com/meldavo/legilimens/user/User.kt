/*
 * Holds a user's id, name, email, profile and person, and builds one from JSON through
 * JsonSerializable. getIdOrNull hands the nullable id to Model. equals and hashCode use all five
 * fields, so two unsaved users with null ids and the same values are equal. toString returns only
 * the name, so string conversion shows just that.
 */
package com.meldavo.legilimens.user

import com.meldavo.legilimens.util.JsonSerializable
import com.meldavo.legilimens.util.Model
import com.google.gson.JsonElement

data class User(var id: Int? = null,
                var name: String = "",
                var email: String = "",
                var perfil: Perfil? = null,
                var pessoa: Pessoa? = null) : Model<User>(User::class.java) {

    companion object {

        fun fromJson(json: JsonElement): User = JsonSerializable.fromJson(User::class.java, json)

    }

    override fun getIdOrNull(): Int? = id

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is User) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (email != other.email) return false
        if (perfil != other.perfil) return false
        if (pessoa != other.pessoa) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + name.hashCode()
        result = 31 * result + email.hashCode()
        result = 31 * result + (perfil?.hashCode() ?: 0)
        result = 31 * result + (pessoa?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String = this.name
}
