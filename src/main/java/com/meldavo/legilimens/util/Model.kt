/*
 * Adds an optional id to JSON models; Service.save uses it to choose between create and update.
 */
package com.meldavo.legilimens.util

abstract class Model<T>(clazz: Class<T>) : JsonSerializable<T>(clazz) {
    abstract fun getIdOrNull(): Int?
}
