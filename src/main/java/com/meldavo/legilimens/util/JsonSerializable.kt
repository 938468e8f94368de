/*
 * Gives models Gson conversion to and from JSON trees. Serialization skips final, transient and
 * static fields, so Kotlin val properties, clazz included, are left out and only var properties
 * are written.
 */
package com.meldavo.legilimens.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import java.lang.reflect.Modifier

abstract class JsonSerializable<T>(val clazz: Class<T>) {

    fun toJson(): JsonElement? {
        val gson = GsonBuilder()
            .excludeFieldsWithModifiers(
                Modifier.FINAL,
                Modifier.TRANSIENT,
                Modifier.STATIC
            )
            .create()

        return gson.toJsonTree(this)
    }

    companion object {
        fun <T> fromJson(clazz: Class<T>, json: JsonElement): T {
            val gson = Gson()

            return gson.fromJson(json, clazz)
        }
    }
}
