/*
 * A Volley JsonRequest whose body and result are Gson JsonElements. The request element is
 * serialized with toString. The response bytes are decoded with the charset named in the response
 * headers and then parsed into a JsonElement. parseNetworkResponse relies on responseToJsonString
 * for the decoding and returns a success carrying cache headers parsed from the same response.
 */
package com.meldavo.legilimens.network

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonRequest
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

open class GsonRequest(
        method: Int,
        url: String?,
        jsonRequest: JsonElement,
        listener: Response.Listener<JsonElement>?,
        errorListener: Response.ErrorListener?
) : JsonRequest<JsonElement>(method, url, jsonRequest.toString(), listener, errorListener) {

    override fun parseNetworkResponse(response: NetworkResponse?): Response<JsonElement> {
        try {
            val jsonString = responseToJsonString(response)

            return Response.success(
                    JsonParser().parse(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response)
            )
        } catch (e: UnsupportedEncodingException) {
            return Response.error(ParseError(e))
        }
    }

    private fun responseToJsonString(response: NetworkResponse?): String {
        val bytes = response?.data ?: throw NullPointerException()

        // Falls back to UTF-8 when the headers name no charset.
        val charsetName = response.headers.let { HttpHeaderParser.parseCharset(it, "utf-8") }
        val charset = Charset.forName(charsetName)

        return String(bytes, charset)
    }
}
