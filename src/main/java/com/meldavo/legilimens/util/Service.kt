/*
 * Generic REST client for one route that turns JSON replies into typed models. Each call wraps the
 * caller's listener in a JsonElement listener, which deserializes with Gson through
 * JsonSerializable.fromJson before passing the result on. Error listeners go to NetworkGeneral
 * unchanged. Listing and creating use the bare route, while reading and updating one record append
 * "/id".
 */
package com.meldavo.legilimens.util

import android.content.Context
import com.android.volley.Response
import com.meldavo.legilimens.network.NetworkGeneral
import com.google.gson.JsonElement

/**
 * Classe responsável por realizar chamadas para a API.
 */
open class Service<T : Model<T>>(
    val ctx: Context,
    private val rota: String,
    private val clazz: Class<T>,
    private val arrayClazz: Class<Array<T>>
) {

    fun getAll(
        filtros: Filtro? = null,
        responseListener: Response.Listener<Array<T>>,
        errorListener: Response.ErrorListener
    ) {
        // The filters are passed on to NetworkGeneral.get. The reply must be a JSON array, since
        // it is read into arrayClazz.
        val rs: Response.Listener<JsonElement> =
            Response.Listener { getAllResponseListener(it, responseListener) }

        NetworkGeneral.get(ctx, rota, rs, errorListener, filtros)
    }

    fun getById(
        id: Int,
        responseListener: Response.Listener<T>,
        errorListener: Response.ErrorListener
    ) {
        val rs = Response.Listener<JsonElement> { getResponseListener(it, responseListener) }

        NetworkGeneral.get(ctx, "$rota/$id", rs, errorListener)
    }

    fun save(
        model: T,
        responseListener: Response.Listener<T>,
        errorListener: Response.ErrorListener
    ) {
        val id = model.getIdOrNull()

        // An id of 7 leads to a PUT on "route/7"; a null, zero or negative id leads to a POST on
        // the bare route.
        if (id != null && id > 0) {
            update(id, model, responseListener, errorListener)
        } else {
            create(model, responseListener, errorListener)
        }
    }

    private fun create(
        model: T,
        responseListener: Response.Listener<T>,
        errorListener: Response.ErrorListener
    ) {
        val rs: Response.Listener<JsonElement> =
            Response.Listener { getResponseListener(it, responseListener) }

        // The body holds only var properties, because toJson skips final fields.
        NetworkGeneral.post(ctx, rota, model.toJson(), rs, errorListener)
    }

    private fun update(
        id: Int?,
        model: T,
        responseListener: Response.Listener<T>,
        errorListener: Response.ErrorListener
    ) {
        val rs = Response.Listener<JsonElement> { getResponseListener(it, responseListener) }

        NetworkGeneral.put(ctx, "$rota/$id", model.toJson(), rs, errorListener)
    }

    protected fun getAllResponseListener(
        json: JsonElement,
        responseListener: Response.Listener<Array<T>>
    ) {
        // Deserealização do objeto
        responseListener.onResponse(JsonSerializable.fromJson(arrayClazz, json))
    }

    /**
     * Public, so callers can reuse the single-object deserialization. A reply that does not fit
     * clazz makes Gson throw inside the success callback.
     */
    fun getResponseListener(json: JsonElement, responseListener: Response.Listener<T>) {
        responseListener.onResponse(JsonSerializable.fromJson(clazz, json))
    }
}
