/*
 * Sends follow-ups to the server and moves attachment bytes to and from URLs over plain
 * HttpURLConnection. save posts directly when there is no attachment. Otherwise salvarComAnexo
 * chains three asynchronous steps: fetch an upload URL, PUT the bytes there, then save the
 * follow-up with anexo pointing at that URL. The transfer methods run on a background thread via
 * doAsync, call their callbacks on that thread, and report any exception as code 0.
 */
package com.meldavo.legilimens.ticket

import android.content.Context
import com.android.volley.Response
import com.android.volley.VolleyError
import com.meldavo.legilimens.R
import com.meldavo.legilimens.network.NetworkGeneral
import com.meldavo.legilimens.util.Service
import com.google.gson.JsonElement
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.jetbrains.anko.doAsync

class FollowUpService(ctx:Context) : Service<FollowUp>(
        ctx = ctx,
        rota = "/follow_ups",
        clazz = FollowUp::class.java,
        arrayClazz = Array<FollowUp>::class.java
) {
    fun save(followUp: FollowUp,
             anexo:InputStream?,
             tipoAnexo:String?,
             onSucesso: (FollowUp) -> Unit,
             onFalha: ((VolleyError) -> Unit)? = null
    ) {
         // A null stream is the only thing that selects the plain save; tipoAnexo and the
         // follow-up's nomeAnexo matter only on the upload path.
         if (anexo!= null) {
            salvarComAnexo(followUp, anexo, tipoAnexo, onSucesso, onFalha)
        } else {
             this.save(followUp, Response.Listener{onSucesso(it)}, Response.ErrorListener{onFalha?.invoke(it)})
        }
    }

    private fun salvarComAnexo(
            followUp:FollowUp,
            anexo: InputStream,
            tipoAnexo: String?,
            onSucesso: (FollowUp) -> Unit,
            onFalha: ((VolleyError) -> Unit)? = null
    ) {
        consultarUrlDeUpload(followUp, onFalha) {
            urlParaUpload ->

            subirArquivoParaS3(urlParaUpload, anexo, tipoAnexo, followUp.nomeAnexo) {
                codigoResposta ->
                if (codigoResposta == HttpURLConnection.HTTP_OK) {
                    // The query string is dropped so that only the base address is stored, e.g.
                    // a/b.pdf?sig=x becomes a/b.pdf. This save call runs on the doAsync thread.
                    followUp.anexo = urlParaUpload?.split("?")?.get(0)
                    this.save(
                            followUp,
                            Response.Listener {onSucesso(it)},
                            Response.ErrorListener {onFalha?.invoke(it)}
                    )
                } else {
                    // Any non-200 status becomes a generic communication error, including the 0
                    // used for exceptions.
                    onFalha?.invoke(VolleyError(ctx.getString(R.string.erro_comunicacao_servidor)))
                }
            }
        }
    }

    /**
     * Asks the server for an upload URL for the follow-up's ticket. On failure onFinalizado is not
     * called and the error goes to onFalha, whose caller tells the user.
     */
    private fun consultarUrlDeUpload(followUp:FollowUp, onFalha: ((VolleyError) -> Unit)?, onFinalizado: (String?) -> Unit) {
        NetworkGeneral.get(
                ctx = ctx,
                route = "/anexos_follow_up?ticketId=${followUp.ticket?.id}",
                responseListener = Response.Listener<JsonElement> {
                    // A response without a url field yields null, which later makes URL(null)
                    // throw in subirArquivoParaS3 and ends as the generic error.
                    val linkParaUpload = it?.asJsonObject?.get("url")?.asString
                    onFinalizado(linkParaUpload)
                },
                errorListener = Response.ErrorListener{
                    onFalha?.invoke(it)
                }
        )
    }

    internal fun subirArquivoParaS3(
            url:String?,
            file: InputStream,
            tipoAnexo: String?,
            nomeAnexo:String?,
            onFinalizado: (Int) -> Unit
    ) {
        doAsync {
            try {
                val urlObj = URL(url)
                val connection = urlObj.openConnection() as HttpURLConnection
                if (tipoAnexo != null) connection.setRequestProperty("Content-Type", tipoAnexo)
                if (nomeAnexo != null) connection.setRequestProperty("Content-Disposition", " attachment; filename=" + nomeAnexo)
                connection.doOutput = true
                connection.requestMethod = "PUT"

                // The whole stream is read into memory and sent as a single PUT body.
                val outStream = DataOutputStream(connection.outputStream)
                outStream.write(file.readBytes())
                outStream.close()

                // Reading responseCode completes the request, and the callback receives the raw
                // status.
                onFinalizado(connection.responseCode)

                connection.disconnect()
            } catch (e:Exception) {
                // As in baixarAnexo, any exception, such as a null URL or a dropped connection, is
                // reported as code 0.
                onFinalizado(0)
            }
        }
    }

    fun baixarAnexo(urlAnexo:String, tempFile:File, onFinalizado: (String) -> Unit, onFalha: ((Int) -> Unit)? = null) {
        doAsync {
            try {
                val httpConn = URL(urlAnexo).openConnection() as HttpURLConnection
                val responseCode = httpConn.responseCode
                // Only a 200 writes the body to tempFile, replacing its contents. Any other status
                // goes to onFalha with its code, and tempFile is left unopened.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val contentType = httpConn.contentType

                    val inputStream = httpConn.inputStream
                    val outputStream = FileOutputStream(tempFile)
                    outputStream.write(inputStream.readBytes())
                    outputStream.close()
                    inputStream.close()
                    // Callers receive the response's content type on success, which may be null if
                    // the server sent none.
                    onFinalizado(contentType)
                } else onFalha?.invoke(responseCode)
                httpConn.disconnect()
            } catch (e:Exception) {
                onFalha?.invoke(0)
            }
        }
    }
}
