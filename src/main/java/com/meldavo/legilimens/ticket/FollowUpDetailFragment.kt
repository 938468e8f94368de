/*
 * Lets the user write a follow-up note for a ticket, optionally attach a camera photo, a gallery
 * image or any local file, and save it. Attachment state lives in four nullable fields: either
 * anexoUri (a picked content URI) or pathFotoTiradaParaAnexo (a camera output file path), plus
 * extension and MIME type, all carried across recreation in the saved-instance Bundle. A picker or
 * the camera is launched with startActivityForResult, and onActivityResult fills those fields and
 * reveals the attachment name row. On submit the text and name become a FollowUp, the attachment
 * becomes an InputStream, and both go to FollowUpService; success clears the form and notifies the
 * host activity.
 */
package com.meldavo.legilimens.ticket

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.support.design.widget.TextInputEditText
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import com.meldavo.legilimens.R
import com.meldavo.legilimens.util.criarArquivoDeImagem
import com.meldavo.legilimens.util.formatar
import com.meldavo.legilimens.util.mostrarToastErro
import com.meldavo.legilimens.util.mostrarToastLongo
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.InputStream
import java.util.Date

class FollowUpDetailFragment : Fragment() {


    /**
     * Int constants are request codes for startActivityForResult; string constants are Bundle keys
     * shared by adicionarEstadoAoBundle and restaurarEstadoAPartirDoBundle.
     */
    companion object {
        const val TICKET_ID = "TICKET_ID"
        const val TIRAR_FOTO = 0
        const val SELECIONAR_ARQUIVO = 2
        const val SELECIONAR_IMAGEM = 1
        const val PATH_FOTO_TIRADA = "PATH_FOTO_TIRADA"
        const val ANEXO_URI = "ANEXO_URI"
        const val FORMATO_ANEXO = "FORMATO_ANEXO"
        const val TIPO_ANEXO = "TIPO_ANEXO"
    }


    /**
     * Both listeners are set in onAttach only when the host implements them; otherwise they stay
     * null and their calls are skipped.
     */
    private var onNovoFollowUpIncluidoListener: OnNovoFollowUpIncluidoListener? = null
    private var onInicioInclusaoFollowUpListener: OnInicioInclusaoFollowUpListener? = null
    /**
     * Set before the camera starts, because the photo branch of onActivityResult reads this path
     * rather than anything in the returned Intent.
     */
    private var pathFotoTiradaParaAnexo: String? = null
    /**
     * The photo path held when the camera starts again, put back if that camera run is cancelled.
     */
    private var pathFotoAnterior: String? = null
    /**
     * String form of a content URI from the gallery or file picker; gerarAnexo prefers it over the
     * photo path.
     */
    private var anexoUri: String? = null
    /**
     * Extension including the dot, such as ".pdf", appended to the edited attachment name on
     * submit; empty when the file name has none.
     */
    private var formatoAnexo: String? = null
    private var tipoAnexo: String? = null
    /**
     * Public so the host can assign the ticket; stored in the Bundle as 0 when null.
     */
    var ticketId: Int? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater!!.inflate(R.layout.fragment_follow_up_detail, container, false)

        rootView.findViewById<ImageButton>(R.id.btAnexarFollowUp)?.setOnClickListener {
            mostrarDialogOpcoesAnexo()
        }

        rootView.findViewById<ImageButton>(R.id.btIncluirFollowUp)?.setOnClickListener {
            incluirFollowUp()
        }

        rootView.findViewById<ImageButton>(R.id.btRemoverAnexo)?.setOnClickListener {
            removerAnexo()
        }

        restaurarEstadoAPartirDoBundle(savedInstanceState)
        return rootView
    }

    private fun restaurarEstadoAPartirDoBundle(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            pathFotoTiradaParaAnexo = savedInstanceState.getString(PATH_FOTO_TIRADA)
            anexoUri = savedInstanceState.getString(ANEXO_URI, null)
            formatoAnexo = savedInstanceState.getString(FORMATO_ANEXO, null)
            tipoAnexo = savedInstanceState.getString(TIPO_ANEXO, null)
            // 0 is the "no ticket" value written by adicionarEstadoAoBundle, so a stored 0 comes
            // back as null.
            ticketId = if (savedInstanceState.getInt(TICKET_ID, 0) != 0) savedInstanceState.getInt(TICKET_ID) else null
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is OnNovoFollowUpIncluidoListener) {
            onNovoFollowUpIncluidoListener = context
        }
        if (context is OnInicioInclusaoFollowUpListener) {
            onInicioInclusaoFollowUpListener = context
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        adicionarEstadoAoBundle(outState)
        super.onSaveInstanceState(outState)
    }

    private fun adicionarEstadoAoBundle(outState: Bundle?) {
        if (outState != null) {
            outState.putString(PATH_FOTO_TIRADA, pathFotoTiradaParaAnexo)
            outState.putString(ANEXO_URI, anexoUri)
            outState.putString(FORMATO_ANEXO, formatoAnexo)
            outState.putString(TIPO_ANEXO, tipoAnexo)
            outState.putInt(TICKET_ID, ticketId ?: 0)
        }
    }

    /**
     * An OK result from a picker carrying an Intent is handled as a picked file; an OK result from
     * the camera, with or without an Intent, is its photo, whose output already went to the
     * prepared file.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode != TIRAR_FOTO && data != null) {
                verificarResultadoSelecionarArquivo(data)
            } else if (requestCode == TIRAR_FOTO) {
                verificarResultadoTirarFoto()
            } else {
                mostrarToastErro(context)
            }
        } else {
            // Sem anexo em exibição, o caminho da foto pendente é descartado
            val campos = view.findViewById<LinearLayout>(R.id.layoutCamposAnexoFollowUp)
            // Cancelling the camera while an attachment is already shown puts back the photo path
            // held before it started, so the shown attachment still goes out on submit.
            if (campos == null || campos.visibility == View.GONE) {
                pathFotoTiradaParaAnexo = null
            } else if (requestCode == TIRAR_FOTO) {
                pathFotoTiradaParaAnexo = pathFotoAnterior
            }
        }
    }

    /**
     * Accepts up to 5 * 1024 * 1024 = 5,242,880 bytes; a larger file leaves the current attachment
     * untouched. Any exception while querying the provider, such as a missing column or an empty
     * result, is reported as an invalid file.
     */
    private fun verificarResultadoSelecionarArquivo(data: Intent) {
        try {
            val (tipoMime, nomeArquivo, tamanhoEmBytes) = consultarTipoENomeETamanhoArquivo(data.data)
            if (tamanhoEmBytes <= 5 * 1024 * 1024) {
                // The photo path is not cleared here; gerarAnexo still picks the URI first.
                anexoUri = data.dataString
                formatoAnexo = extrairFormatoSeHouver(nomeArquivo)
                tipoAnexo = tipoMime
                mostrarCamposAnexo(removerFormatoSeHouver(nomeArquivo))
            }else{
                mostrarToastLongo(context, R.string.limite_anexo)
            }
        } catch (e: Exception) {
            mostrarToastLongo(context, R.string.arquivo_invalido)
        }
    }

    /**
     * MIME type comes from the ContentResolver; display name and size come from the first row of
     * the provider's OpenableColumns query.
     */
    private fun consultarTipoENomeETamanhoArquivo(uri: Uri): Triple<String, String, Long> {
        val tipoMime = context.contentResolver.getType(uri)
        val cursor = context.contentResolver.query(uri, null, null, null, null)
        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
        // Its result is ignored; with no rows the following getLong throws, which the caller
        // catches.
        cursor.moveToFirst()
        val tamanhoEmBytes = cursor.getLong(sizeIndex)
        val nomeArquivo = cursor.getString(nameIndex)
        cursor.close()
        return Triple(tipoMime, nomeArquivo, tamanhoEmBytes)
    }

    /**
     * "relatorio.final.pdf" gives ".pdf"; ".bashrc" gives "" because the last dot must be past
     * index 0.
     */
    private fun extrairFormatoSeHouver(text: String): String {
        return if (text.lastIndexOf('.') > 0) text.substring(text.lastIndexOf('.')) else ""
    }

    /**
     * Mirror of extrairFormatoSeHouver: "relatorio.final.pdf" gives "relatorio.final", while
     * ".bashrc" is returned unchanged.
     */
    private fun removerFormatoSeHouver(text: String): String {
        return if (text.lastIndexOf('.') > 0) text.substring(0, text.lastIndexOf('.')) else text
    }

    /**
     * Format and type are fixed to JPEG because gerarAnexoJPG re-encodes the photo as JPEG; the
     * name row gets the default timestamped name. A picked URI is dropped, so the photo goes out.
     */
    private fun verificarResultadoTirarFoto() {
        if (pathFotoTiradaParaAnexo != null) {
            anexoUri = null
            formatoAnexo = ".jpg"
            tipoAnexo = "image/jpeg"
            mostrarCamposAnexo()
        }
    }

    private fun incluirFollowUp() {

        val rootView = view
        val followUpTexto = rootView.findViewById<TextInputEditText>(R.id.etFollowUp)?.text?.toString() ?: ""
        val nomeAnexo = rootView.findViewById<TextInputEditText>(R.id.etNomeAnexoFollowUp)?.text?.toString()
        // With no text and no attachment the button does nothing; otherwise the start listener
        // fires before the save is issued.
        if (followUpTexto.isNotEmpty() || anexoUri != null || pathFotoTiradaParaAnexo != null) {
            onInicioInclusaoFollowUpListener?.onInicioInclusaoFollowUp()
            // Name sent is the trimmed edited name plus the stored extension: " contrato " with
            // ".pdf" becomes "contrato.pdf".
            incluirFollowUp(followUpTexto, "${nomeAnexo?.trim()}${formatoAnexo ?: ""}", anexoUri, pathFotoTiradaParaAnexo, tipoAnexo)
        }
    }

    private fun incluirFollowUp(followUpTexto: String, nomeAnexo: String, anexoUri: String?, pathFotoTiradaParaAnexo: String?, tipoAnexo: String?) {
        // informarSucesso is the success callback and the trailing lambda the failure one; the
        // attachment stream is opened here, before save runs.
        FollowUpService(context).save(montarModelFollowUp(followUpTexto, nomeAnexo), gerarAnexo(anexoUri, pathFotoTiradaParaAnexo), tipoAnexo, ::informarSucesso) {
            // An upload failure arrives off the main thread, so the toast goes through the UI thread.
            activity?.runOnUiThread { mostrarToastErro(context) }
        }
    }

    private fun montarModelFollowUp(followUpTexto: String, nomeAnexo: String): FollowUp {
        // Only text, ticket and attachment name are filled in; every other constructor argument is
        // null.
        return FollowUp(null, followUpTexto, null, null, Ticket(ticketId), null, null, nomeAnexo, null)
    }

    /**
     * A picked URI wins over a photo path; with neither, the follow-up is saved with a null
     * stream.
     */
    private fun gerarAnexo(anexoUri: String?, pathFotoTiradaParaAnexo: String?): InputStream? {
        return if (anexoUri != null) {
            context.contentResolver.openInputStream(Uri.parse(anexoUri))
        } else if (pathFotoTiradaParaAnexo != null) {
            gerarAnexoJPG(pathFotoTiradaParaAnexo)
        } else {
            null
        }
    }

    /**
     * Decodes the whole photo into a Bitmap, re-encodes it as JPEG at quality 100 into memory and
     * returns a stream over those bytes; a file that doesn't decode, such as an empty one, gives
     * an empty stream.
     */
    private fun gerarAnexoJPG(pathFotoTiradaParaAnexo: String): InputStream {
        Log.d(this.javaClass.name, pathFotoTiradaParaAnexo)
        val stream = ByteArrayOutputStream()

        FileInputStream(pathFotoTiradaParaAnexo).use { BitmapFactory.decodeStream(it) }
                ?.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        return ByteArrayInputStream(stream.toByteArray())
    }

    /**
     * Toast first, then the host gets the saved FollowUp, then the form and attachment source are
     * cleared so the next submit starts empty.
     */
    private fun informarSucesso(followUp: FollowUp) {
        mostrarToastLongo(context, R.string.registro_salvo_com_sucesso)
        onNovoFollowUpIncluidoListener?.onFollowUpIncluido(followUp)
        limparCampos()
    }

    private fun limparCampos() {
        view.findViewById<TextInputEditText>(R.id.etFollowUp)?.setText("")
        removerAnexo()
    }

    /**
     * Default name is the attachment label string, a dash and the current time as dd/MM/yyyy
     * HH:mm; picked files pass their own name without extension instead.
     */
    @SuppressLint("SetTextI18n")
    private fun mostrarCamposAnexo(nomeAnexo: String = "${getString(R.string.anexo)}-${Date().formatar("dd/MM/yyyy HH:mm")}") {
        view.findViewById<LinearLayout>(R.id.layoutCamposAnexoFollowUp)?.visibility = View.VISIBLE
        view.findViewById<TextInputEditText>(R.id.etNomeAnexoFollowUp)?.setText(nomeAnexo)
    }

    private fun esconderCamposAnexo() {
        view.findViewById<LinearLayout>(R.id.layoutCamposAnexoFollowUp)?.visibility = View.GONE
        view.findViewById<TextInputEditText>(R.id.etNomeAnexoFollowUp)?.setText("")
    }

    /**
     * Clears the attachment sources with their format and type, so a later follow-up without an
     * attachment sends no extension.
     */
    private fun removerAnexo() {
        esconderCamposAnexo()
        anexoUri = null
        pathFotoTiradaParaAnexo = null
        formatoAnexo = null
        tipoAnexo = null
    }

    private fun mostrarDialogOpcoesAnexo() {
        AlertDialog.Builder(activity)
                .setTitle(R.string.selecionar_anexo)
                .setAdapter(DialogAnexoAdapter(context)) { _, index -> executarAcaoSelecionada(index) }
                .create().show()
    }

    /**
     * Dialog rows 0, 1 and 2 map to camera, gallery and file picker; any other index does nothing.
     */
    private fun executarAcaoSelecionada(index: Int) {
        when (index) {
            0 -> abrirCameraParaAnexarFoto()
            1 -> abrirGaleriaParaAnexarImagem()
            2 -> abrirSistemaDeArquivosParaAnexarArquivo()
        }
    }

    private fun abrirCameraParaAnexarFoto() {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            takePictureIntent.resolveActivity(context.packageManager)

            // The file is created and its absolute path stored before launching; the camera
            // receives a FileProvider content URI for that same file.
            val anexoArquivo = criarArquivoDeImagem(context)
            pathFotoAnterior = pathFotoTiradaParaAnexo
            pathFotoTiradaParaAnexo = anexoArquivo.absolutePath

            val fotoUri = FileProvider.getUriForFile(
                    context,
                    "com.meldavo.legilimens.fileprovider",
                    anexoArquivo)

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fotoUri)
            startActivityForResult(takePictureIntent, TIRAR_FOTO)
        }
    }

    private fun abrirGaleriaParaAnexarImagem() {
        Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
            type = "image/*"
            // EXTRA_LOCAL_ONLY asks the picker for content already on the device, as the file
            // picker below also does.
            putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            startActivityForResult(Intent.createChooser(this, getString(R.string.selecionar_imagem)), SELECIONAR_IMAGEM)
        }
    }

    private fun abrirSistemaDeArquivosParaAnexarArquivo() {
        Intent().also { intent ->
            intent.type = "*/*"
            intent.action = Intent.ACTION_GET_CONTENT
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            startActivityForResult(Intent.createChooser(intent, getString(R.string.selecionar_arquivo)), SELECIONAR_IMAGEM)
        }
    }

    /**
     * Host activity receives the saved FollowUp through this after a successful save.
     */
    interface OnNovoFollowUpIncluidoListener {
        fun onFollowUpIncluido(followUp: FollowUp)
    }

    /**
     * Called on the host just before FollowUpService.save, once input is known to be non-empty.
     */
    interface OnInicioInclusaoFollowUpListener {
        fun onInicioInclusaoFollowUp()
    }

}
