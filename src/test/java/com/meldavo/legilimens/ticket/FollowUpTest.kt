/*
 * Exercises follow-ups on an open ticket from the detail screen: plain text, files chosen through
 * a content provider, camera photos, upload failures, and downloading an attachment to view it.
 * Each test opens ticket 1 as the internal user, drives the attachment dialog, feeds back the
 * activity result and sends the form. Effects are checked on the server's stored follow-ups and
 * files, its recorded requests, toasts and the history list. The provider's companion fields are
 * process-wide, so escolherArquivo sets them before registering the provider for each pick.
 */
package com.meldavo.legilimens.ticket

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.android.volley.VolleyError
import com.meldavo.legilimens.R
import com.meldavo.legilimens.TesteComServidor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A file picker's provider: one file, under the name and size the test gives. */
class ProvedorDeArquivos : ContentProvider() {
    /**
     * Shared across instances so the test can set the file and its reported metadata before the
     * provider is created.
     */
    companion object {
        lateinit var arquivo: File
        var nome = ""
        var tamanho = 0L
    }

    override fun onCreate() = true
    override fun getType(uri: Uri) = "application/pdf"
    /**
     * Ignores the URI and projection and returns one row with the display name and size the test
     * set; these are what the app reads to name and size-check the file.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(nome, tamanho)) }
    /**
     * Serves the temporary file read-only whatever the URI, so the app reads exactly the bytes the
     * test wrote.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(arquivo, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

class FollowUpTest : TesteComServidor() {

    private fun abrirTicket(): TicketDetailActivity {
        entrarComoInterno()
        val intent = Intent(app, TicketDetailActivity::class.java).putExtra("idTicketSelecionado", 1).putExtra("usuarioInterno", true)
        val activity = Robolectric.buildActivity(TicketDetailActivity::class.java, intent).setup().get()
        // Waiting for the new follow-up form to become visible leaves the screen ready for
        // sending.
        esperar { activity.view<View>(R.id.layout_novo_follow_up).visibility == View.VISIBLE }
        return activity
    }

    private fun TicketDetailActivity.enviar(texto: String) {
        view<TextInputEditText>(R.id.etFollowUp).setText(texto)
        view<View>(R.id.btIncluirFollowUp).performClick()
    }

    /** Opens the attachment dialog and picks its row, returning the intent the fragment started. */
    private fun TicketDetailActivity.escolherAnexo(opcao: Int): Intent {
        view<View>(R.id.btAnexarFollowUp).performClick()
        val lista = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // A list item click needs a view for the row, so one is built from the adapter for that
        // position.
        lista.performItemClick(lista.adapter.getView(opcao, null, lista), opcao, 0)
        // The chosen option starts an activity for result; its intent is returned so the test can
        // answer it.
        return shadowOf(this).nextStartedActivityForResult.intent
    }

    /**
     * tamanho defaults to the real length but can be set apart from it, so size limits are tested
     * through the reported size without writing large files.
     */
    private fun escolherArquivo(activity: TicketDetailActivity, nome: String, bytes: ByteArray, tamanho: Long = bytes.size.toLong()) {
        ProvedorDeArquivos.arquivo = File.createTempFile("anexo", ".bin").apply { deleteOnExit(); writeBytes(bytes) }
        ProvedorDeArquivos.nome = nome
        ProvedorDeArquivos.tamanho = tamanho
        // Registering under teste.arquivos makes the content URI answered below resolve to this
        // provider.
        Robolectric.setupContentProvider(ProvedorDeArquivos::class.java, "teste.arquivos")
        // Row 2 is the file option, and it must open a chooser.
        val pedido = activity.escolherAnexo(2)
        assertEquals(Intent.ACTION_CHOOSER, pedido.action)
        // Answers the chooser with the provider's URI, as a file picker would.
        shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK, Intent().setData(Uri.parse("content://teste.arquivos/1")))
    }

    private fun TicketDetailActivity.historico(): RecyclerView = view(R.id.follow_up_list)

    /**
     * The most recent follow-up stored for the first ticket on the server.
     */
    private fun novoFollowUp() = empresa.tickets[0].followUps.last()

    @Test
    fun textoSemAnexoEhEnviadoEOTicketRecarrega() {
        val activity = abrirTicket()
        // A click with an empty field and no attachment sends nothing, which the single POST
        // counted below confirms.
        activity.view<View>(R.id.btIncluirFollowUp).performClick()
        activity.enviar("Toner trocado.")
        // The ticket starts with three history rows for this user, so four means the new follow-up
        // has been fetched back.
        esperar { activity.historico().adapter!!.itemCount == 4 }
        assertEquals(1, servidor.pedidos.count { it.startsWith("POST /follow_ups") })
        assertEquals(activity.getString(R.string.registro_salvo_com_sucesso), ShadowToast.getTextOfLatestToast())
        assertEquals("", activity.view<TextInputEditText>(R.id.etFollowUp).text.toString())
        // New follow-ups appear at the top, showing their text and the sender's name.
        val linha = activity.historico().findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Toner trocado.", linha.findViewById<TextView>(R.id.descricao_follow_up).text)
        assertEquals("Ana Souza", linha.findViewById<TextView>(R.id.usuario_follow_up).text)
    }

    @Test
    fun arquivoEscolhidoSobeComSeuTipoEOFollowUpGuardaONome() {
        val activity = abrirTicket()
        val lista = (activity.run { view<View>(R.id.btAnexarFollowUp).performClick(); ShadowDialog.getLatestDialog() as AlertDialog }).listView
        // The dialog offers camera, gallery and file in that order, which the row numbers passed
        // to escolherAnexo rely on.
        val opcoes = (0 until 3).map { lista.adapter.getView(it, null, lista) }
        assertEquals(listOf("Tirar foto", "Galeria", "Arquivo"), opcoes.map { it.findViewById<TextView>(R.id.tvLabelItemDialogAnexar).text })
        assertEquals(R.drawable.ic_insert_photo_black_24dp, shadowOf(opcoes[1].findViewById<ImageView>(R.id.ivIconeItemDialogAnexar).drawable).createdFromResId)
        ShadowDialog.getLatestDialog().dismiss()

        val bytes = "%PDF-1.4 relatório".toByteArray()
        escolherArquivo(activity, "relatorio.final.pdf", bytes)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.layoutCamposAnexoFollowUp).visibility)
        // Only the last extension is cut from the shown name, so relatorio.final.pdf reads
        // relatorio.final.
        assertEquals("relatorio.final", activity.view<TextInputEditText>(R.id.etNomeAnexoFollowUp).text.toString())

        // An empty text is accepted when a file is attached.
        activity.enviar("")
        esperar { activity.historico().adapter!!.itemCount == 4 }
        val followUp = novoFollowUp()
        // The stored name keeps its extension, and the upload carries the provider's type with the
        // exact bytes.
        assertEquals("relatorio.final.pdf", followUp.nomeAnexo)
        assertArrayEquals(bytes, empresa.arquivos[followUp.arquivo]!!.bytes)
        assertEquals("application/pdf", empresa.arquivos[followUp.arquivo]!!.tipo)
        val post = servidor.pedidos.single { it.startsWith("POST /follow_ups") }
        // The follow-up's POST refers to the uploaded file by its path under /arquivos/.
        assertTrue(post.contains("/arquivos/${followUp.arquivo}\""))
        // After sending, the attachment fields close again.
        assertEquals(View.GONE, activity.view<View>(R.id.layoutCamposAnexoFollowUp).visibility)

        // The next follow-up, text alone, carries nothing of the last attachment's name
        activity.enviar("Obrigado")
        esperar { activity.historico().adapter!!.itemCount == 5 }
        // Checked on the latest follow-up POST body, where nomeAnexo must be the empty string.
        assertTrue(servidor.pedidos.last { it.startsWith("POST /follow_ups") }.contains("\"nomeAnexo\":\"\""))
    }

    @Test
    fun arquivoAcimaDe5MBEhRecusadoERemoverDescartaOAnexo() {
        val activity = abrirTicket()
        // A reported size of 5 MiB plus one byte is over the limit: the app shows the limit toast
        // and opens no attachment fields.
        escolherArquivo(activity, "grande.zip", byteArrayOf(1), 5L * 1024 * 1024 + 1)
        assertEquals(activity.getString(R.string.limite_anexo), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.view<View>(R.id.layoutCamposAnexoFollowUp).visibility)

        // Exactly 5 MiB is accepted, so the limit is inclusive. A name that begins with a dot is
        // kept whole rather than treated as an extension.
        escolherArquivo(activity, ".bashrc", byteArrayOf(1), 5L * 1024 * 1024)
        assertEquals(".bashrc", activity.view<TextInputEditText>(R.id.etNomeAnexoFollowUp).text.toString())
        activity.view<View>(R.id.btRemoverAnexo).performClick()
        assertEquals(View.GONE, activity.view<View>(R.id.layoutCamposAnexoFollowUp).visibility)
        // With the attachment removed and the text empty, a click must request neither an upload
        // URL nor a follow-up.
        activity.view<View>(R.id.btIncluirFollowUp).performClick()
        // Nothing is awaited here, so running the looper once is enough before checking that no
        // request was made.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(servidor.pedidos.any { it.startsWith("GET /anexos_follow_up") || it.startsWith("POST /follow_ups") })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun fotoDaCameraEhEnviadaComoJpeg() {
        val activity = abrirTicket()
        // A file picked before the photo gives way to it
        escolherArquivo(activity, "relatorio.pdf", "%PDF".toByteArray())
        val pedido = activity.escolherAnexo(0)
        // Row 0 is the camera, which asks for the picture to be written to a URI from the app's
        // file provider.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pedido.action)
        val saida = pedido.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.meldavo.legilimens.fileprovider", saida.authority)
        // The camera writes its picture where the app asked, and answers with an empty intent
        File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), saida.lastPathSegment!!).outputStream().use {
            // The picture is written as PNG, so the JPEG checked later shows that the app
            // re-encodes it.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK, Intent())
        // A photo gets a generated name starting with Anexo-.
        assertTrue(activity.view<TextInputEditText>(R.id.etNomeAnexoFollowUp).text.startsWith("Anexo-"))
        // Opening the camera again and cancelling keeps the photo
        shadowOf(activity).receiveResult(activity.escolherAnexo(0), Activity.RESULT_CANCELED, null)

        activity.enviar("Foto da bandeja")
        esperar { activity.historico().adapter!!.itemCount == 4 }
        val arquivo = empresa.arquivos[novoFollowUp().arquivo]!!
        assertEquals("image/jpeg", arquivo.tipo)
        // FF D8 is the JPEG start-of-image marker, so the upload really is JPEG data.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), arquivo.bytes!!.take(2))
        assertTrue(novoFollowUp().nomeAnexo!!.endsWith(".jpg"))

        // A camera that answers OK without writing its picture does not stop the follow-up
        shadowOf(activity).receiveResult(activity.escolherAnexo(0), Activity.RESULT_OK, null)
        activity.enviar("Sem foto")
        // Five rows mean this second follow-up went through.
        esperar { activity.historico().adapter!!.itemCount == 5 }
    }

    @Test
    fun falhaAoPedirOuSubirOAnexoAvisa() {
        val activity = abrirTicket()
        // Without an upload URL, the failure reaches whoever saves
        var falha: VolleyError? = null
        FollowUpService(activity).save(FollowUp(null, "", null, null, Ticket(999), null, null, "a.txt", null), "a".byteInputStream(), "text/plain", {}) { falha = it }
        // Runs the main looper until the error listener has been called.
        esperar { falha != null }

        escolherArquivo(activity, "a.txt", "a".toByteArray())
        // Lets every earlier request finish so the toast count below is taken with no responses
        // pending.
        esperarRespostas()
        // Toast count before sending, so any new toast can be detected.
        val avisos = ShadowToast.shownToastCount()
        activity.enviar("")
        // The upload URL arrives, and the connection drops before the upload
        repeat(1000) { if (respondidos.none { it.contains("ticketId=1") }) Thread.sleep(10) }
        servidor.parar()
        esperar { ShadowToast.shownToastCount() > avisos }
        // The failed upload shows the generic error message.
        assertEquals(activity.getString(R.string.erro_nao_tratado), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anexoBaixadoAbreNoVisualizadorEFalhaAvisa() {
        val activity = abrirTicket()
        val linha = activity.historico().findViewHolderForAdapterPosition(0)!!.itemView
        // The first row is a follow-up whose attachment is named erro.txt.
        assertEquals("erro.txt", linha.findViewById<TextView>(R.id.nome_anexo_follow_up_item).text)
        linha.findViewById<View>(R.id.layout_anexo_follow_up_item).performClick()
        var intent: Intent? = null
        // The download goes over the network, so the view intent appears only after the response
        // has been handled.
        esperar { intent = proximaActivity(activity); intent != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("text/plain", intent!!.type)
        // The content URI comes from the app's provider authority and serves the file saved in the
        // cache directory.
        assertEquals("com.meldavo.legilimens.com.meldavo.legilimens", intent!!.data!!.authority)
        assertEquals("Erro 0x42 na bandeja 2", File(activity.cacheDir, "erro.txt").readText())
        assertEquals("Erro 0x42 na bandeja 2", app.contentResolver.openInputStream(intent!!.data!!)!!.use { it.reader().readText() })

        // Without a name, the attachment is saved under the attachment label
        empresa.tickets[0].followUps.single { it.arquivo != null }.nomeAnexo = null
        // The name is cleared on the server before this second screen opens, so this screen loads
        // the follow-up without it.
        val semNome = abrirTicket()
        // Clicking this screen's first row downloads the attachment again.
        semNome.historico().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.layout_anexo_follow_up_item).performClick()
        esperar { proximaActivity(semNome) != null }
        assertEquals("Erro 0x42 na bandeja 2", File(semNome.cacheDir, "Anexo").readText())

        // With the server's files gone, the first screen's row, still bound, now fails to download
        // and shows the error toast.
        empresa.arquivos.clear()
        linha.findViewById<View>(R.id.layout_anexo_follow_up_item).performClick()
        esperar { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.erro_ao_baixar_anexo) }
    }
}
