/*
 * Displays, creates and edits one support ticket, and hosts two fragments: the ticket's follow-up
 * list and a form for adding a follow-up. onCreate reads the ticket id and the internal-user flag
 * from saved state or from the launching intent, builds the spinners, and then either fetches the
 * ticket through TicketService or switches to a blank new-ticket mode. Every fetched or saved
 * ticket passes through selecionarTicket, which fills the fields, stores the ticket and its id,
 * passes it to the fragments and reveals the information sections. ticketId is the key shared
 * state: when it is null the next save creates a ticket, and otherwise the save updates that id.
 * The progress bar's visibility doubles as a busy flag that blocks a second save while one is
 * running.
 */
package com.meldavo.legilimens.ticket

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.Toolbar
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.VolleyError
import com.meldavo.legilimens.R
import com.meldavo.legilimens.user.AccountGeneral
import com.meldavo.legilimens.user.Pessoa
import com.meldavo.legilimens.user.User
import com.meldavo.legilimens.user.UserFiltro
import com.meldavo.legilimens.user.UsuarioService
import com.meldavo.legilimens.util.formatar
import com.meldavo.legilimens.util.isVisible
import com.meldavo.legilimens.util.mostrarToastErro
import com.meldavo.legilimens.util.mostrarToastLongo
import com.meldavo.legilimens.util.setSelection
import com.meldavo.legilimens.util.toggleProgressBar

import java.io.File

class TicketDetailActivity : AppCompatActivity(),
    FollowUpDetailFragment.OnNovoFollowUpIncluidoListener,
    FollowUpDetailFragment.OnInicioInclusaoFollowUpListener,
    FollowUpListFragment.OnBaixarAnexoListener {

    /**
     * Last ticket received from the server. setarAdapterAtribuidoPara reads it to apply the
     * assignee selection when the user list arrives after the ticket.
     */
    private var ticket: Ticket? = null
    /**
     * Null or 0 means a new, unsaved ticket. selecionarTicket sets it after a load or save, and
     * salvar copies it into the outgoing ticket so the server updates instead of creating.
     */
    private var ticketId: Int? = null
    /**
     * Internal users get editable assignee and status spinners. Everyone else sees read-only text
     * for those values.
     */
    private var usuarioInterno = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket_detail)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Runs before any service is created, since the fetch and the spinner setup below both
        // start requests.
        AccountGeneral.loadAccount(this)
        // Must run before iniciarSpinners, because the assignee and status spinners are only set
        // up when usuarioInterno is already known.
        restaurarEstadoAPartirDoBundle(savedInstanceState)

        iniciarSpinners()
        selecionarTicketOuNovoTicket(ticketId ?: 0)
    }

    private fun restaurarEstadoAPartirDoBundle(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // A value of 0 in the bundle means nothing was saved, so the intent extra is used
            // instead.
            val idTicketSelecionado = savedInstanceState.getInt(ID_TICKET_SELECIONADO, 0)
            this.ticketId =
                if (idTicketSelecionado != 0)
                    idTicketSelecionado
                else
                    intent.getIntExtra(ID_TICKET_SELECIONADO, 0)

            // A false flag in the bundle is not trusted as final. The intent extra is read
            // instead, so the flag can only become true.
            var usuarioInterno = savedInstanceState.getBoolean(USUARIO_INTERNO, false)
            if (!usuarioInterno)
                usuarioInterno = intent.getBooleanExtra(USUARIO_INTERNO, false)
            this.usuarioInterno = usuarioInterno
        } else {
            this.ticketId = intent.getIntExtra(ID_TICKET_SELECIONADO, 0)
            this.usuarioInterno = intent.getBooleanExtra(USUARIO_INTERNO, false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.ticket_detail, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // Starts the save and always returns true, which marks the menu event as handled even
            // when salvar does nothing because a request is already running.
            R.id.action_ticket_detail_salvar -> salvar().run { true }
            else -> false
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        adicionarEstadoAoBundle(outState)
        super.onSaveInstanceState(outState)
    }

    private fun adicionarEstadoAoBundle(outState: Bundle?) {
        if (outState != null) {
            // A new ticket is stored as 0, which restaurarEstadoAPartirDoBundle reads as "not
            // saved" and replaces with the intent extra.
            outState.putInt(ID_TICKET_SELECIONADO, ticketId ?: 0)
        }
    }

    private fun selecionarTicketOuNovoTicket(idTicketSelecionado: Int) {
        mostrarProgressBar()

        // Ids of 0 or below mean new-ticket mode.
        if (idTicketSelecionado > 0) {
            consultarTicket(idTicketSelecionado)
            // Hands the id to the follow-up form right away, before the fetch completes, so the
            // form is tied to this ticket from the start.
            val followUpDetail = supportFragmentManager
                .findFragmentById(R.id.fgFollowUpDetail)

            if (followUpDetail is FollowUpDetailFragment) {
                followUpDetail.ticketId = idTicketSelecionado
            }

        } else {
            novoTicket()
        }
    }

    private fun novoTicket() {
        supportActionBar?.title = gerarTituloActionBar()
        // Clearing the id makes the next salvar create a new ticket instead of updating one.
        ticketId = null
        esconderProgressBar()
        // Follow-ups and ticket metadata make no sense before the ticket exists, so both sections
        // are hidden.
        esconderInformacoesTicket()
        esconderLayoutNovoFollowUp()
    }

    private fun consultarTicket(idTicketSelecionado: Int) {
        val ticketService = TicketService(this)
        ticketService.getById(idTicketSelecionado,
            Response.Listener<Ticket> { selecionarTicket(it) },
            Response.ErrorListener { tratarErroConsultarTicket(it) })
    }

    private fun tratarErroConsultarTicket(erro: VolleyError?) {
        // Only logs the error and hides the progress bar. The screen keeps whatever fields it
        // already showed.
        Log.e(javaClass.name, "Erro ao buscar tickets!", erro)
        esconderProgressBar()
    }

    private fun selecionarTicket(ticket: Ticket) {
        // Fills the views first. The id and ticket are stored next, and the fragments then receive
        // the ticket; mostrarLayoutNovoFollowUp reads ticketId, so it must run after the id is
        // set.
        carregarCamposTicket(ticket)

        ticketId = ticket.id
        this.ticket = ticket

        carregarFollowUps(ticket)

        esconderProgressBar()
        mostrarInformacoesTicket()
        mostrarLayoutNovoFollowUp()
    }

    private fun carregarCamposTicket(ticket: Ticket) {
        supportActionBar?.title = gerarTituloActionBar(ticket)
        val titulo = findViewById<TextInputEditText?>(R.id.titulo_ticket)
        titulo?.setText(ticket.titulo)
        val corpo = findViewById<TextInputEditText?>(R.id.corpo_ticket)
        corpo?.setText(ticket.corpo)

        selecionarUrgenciaSeAlguma(ticket)
        carregarCamposInformacoesTicket(ticket)
    }

    private fun gerarTituloActionBar(ticket: Ticket? = null): String {
        // Saved tickets show "#" followed by their code. A missing code, or no ticket at all,
        // falls back to the localized new-ticket title.
        return if (ticket?.codigo != null) "#${ticket.codigo}" else getString(R.string.novo_ticket)
    }

    private fun carregarCamposInformacoesTicket(ticket: Ticket) {
        if (usuarioInterno) {
            val spnnrAtribuidoPara =
                findViewById<AppCompatSpinner?>(R.id.spnnrAtribuidoParaTicket)
            // Passes a predicate that matches the spinner entry whose id equals the assigned
            // user's id. If the user list has not arrived yet, setarAdapterAtribuidoPara repeats
            // this step later.
            spnnrAtribuidoPara?.setSelection { usuario: User? ->
                usuario?.id == ticket.usuarioAtribuido?.id
            }
            // The status string is converted to the enum so it can be compared with the spinner
            // items. Saving sends it back as the lowercased enum name.
            val statusTicket = ticket.status?.let { StatusTicket.fromString(it) }
            val spnnrStatus = findViewById<AppCompatSpinner?>(R.id.spnnrStatusTicket)
            spnnrStatus?.setSelection { status: StatusTicket? -> status == statusTicket }
        } else {
            val tvUsuarioAtribuido =
                findViewById<TextView?>(R.id.tvUsuarioAtribuidoTicket)
            tvUsuarioAtribuido?.text =
                gerarTextoUsuarioAtribuido(ticket.usuarioAtribuido)
            val tvStatus = findViewById<TextView?>(R.id.tvStatusTicket)
            // Non-internal users see the localized status label, resolved through the enum's
            // resId, instead of the raw string.
            tvStatus?.text = gerarTextoStatus(ticket.status?.run {
                getString(StatusTicket.fromString(this).resId)
            })
        }

        val tvUsuarioRequerente =
            findViewById<TextView?>(R.id.tvUsuarioRequerenteTicket)
        tvUsuarioRequerente?.text = gerarTextoUsuarioRequerente(ticket)
    }

    private fun gerarTextoUsuarioRequerente(ticket: Ticket): SpannableStringBuilder {
        val usuarioRequerente = ticket.usuarioRequerente

        val texto = if (usuarioRequerente != null) {
            // strInicio already ends with a space, and the template below adds another, so the
            // bold span starts at that extra space.
            val strInicio = "${resources.getString(R.string.criado_por)} "
            val infoAdicionais =
                usuarioRequerente.pessoa?.let { pessoa ->
                    " (${nomeCliente(pessoa)})"
                } ?: ""
            val strEm = resources.getString(R.string.em)
            val inicioData = ticket.createdAt?.formatar()
            val texto =
                "$strInicio ${usuarioRequerente.name}$infoAdicionais $strEm $inicioData"
            SpannableStringBuilder(texto).apply {
                val inicio = strInicio.length
                // The span covers the extra space, the name and the client suffix. For example, an
                // 11-character prefix, the name "Ana" (3 characters) and a suffix of " (X)" (4
                // characters) give a span from 11 to 19, which is " Ana (X)".
                val fim = inicio + usuarioRequerente.name.length + infoAdicionais.length + 1
                setSpan(
                    StyleSpan(Typeface.BOLD), inicio, fim,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

        } else {
            // A missing requester leaves the label empty instead of showing a partial sentence.
            SpannableStringBuilder()
        }
        return texto
    }

    private fun nomeCliente(pessoa: Pessoa): String {
        // Prefers the trade name and falls back to razaoSocialNome when the trade name is null or
        // blank. If both are null, the result is an empty string.
        return if (pessoa.nomeFantasia.isNullOrBlank()) {
            pessoa.razaoSocialNome
        } else {
            pessoa.nomeFantasia
        } ?: ""
    }


    private fun gerarTextoUsuarioAtribuido(usuarioAtribuido: User?): SpannableStringBuilder {
        return if (usuarioAtribuido != null) {
            val strInicio = "${resources.getString(R.string.atribuido_para)} "
            // Only the user's name is bold. For example, a 14-character prefix and a 5-character
            // name give a bold span from 14 to 19.
            SpannableStringBuilder("$strInicio${usuarioAtribuido.name}").apply {
                setSpan(
                    StyleSpan(Typeface.BOLD),
                    strInicio.length, strInicio.length + usuarioAtribuido.name.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        } else {
            SpannableStringBuilder("${resources.getString(R.string.ticket_nao_atribuido)}")
        }
    }

    private fun gerarTextoStatus(status: String?): SpannableStringBuilder {
        return if (status != null) {
            val strInicio = "${resources.getString(R.string.ticket_com_status)} "
            // Bolds only the status text that follows the localized prefix. The bounds are
            // computed the same way as in gerarTextoUsuarioAtribuido.
            SpannableStringBuilder("$strInicio${status}").apply {
                setSpan(
                    StyleSpan(Typeface.BOLD),
                    strInicio.length, strInicio.length + status.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        } else {
            SpannableStringBuilder("${resources.getString(R.string.ticket_sem_status)}")
        }
    }

    private fun carregarFollowUps(ticket: Ticket) {
        val followUpList =
            supportFragmentManager.findFragmentById(R.id.follow_up_list) as FollowUpListFragment?
        followUpList?.usuarioInterno = usuarioInterno
        followUpList?.ticket = ticket
    }

    override fun onFollowUpIncluido(followUp: FollowUp) {
        // Called after the form saves a follow-up. The whole ticket is fetched again so the list
        // shows the new entry. Both outcomes hide the progress bar that onInicioInclusaoFollowUp
        // showed.
        this.ticketId?.let { ticketId ->
            val ticketService = TicketService(this)
            ticketService.getById(ticketId,
                Response.Listener<Ticket> {
                    carregarFollowUps(it)
                    esconderProgressBar()
                },
                Response.ErrorListener {
                    esconderProgressBar()
                    mostrarToastErro(this)
                }
            )
        }
    }

    /**
     * The form calls this when it starts a save, so the activity's progress bar covers the form
     * during the request.
     */
    override fun onInicioInclusaoFollowUp() {
        mostrarProgressBar()
    }

    override fun onBaixarAnexo(linkAnexo: String?, nomeAnexo: String?) {
        // A null link means there is nothing to download, so no progress bar is shown.
        linkAnexo?.let {
            mostrarProgressBar()
            // The file name is made into a single path segment so the download lands directly
            // inside cacheDir; an attachment without a name is saved under the attachment label.
            val nomeArquivo = nomeAnexo?.run { normalizarNomeAnexo(this) } ?: getString(R.string.anexo)
            val arquivoTemporario = File(cacheDir, nomeArquivo)
            val followUpService = FollowUpService(this)

            followUpService.baixarAnexo(
                linkAnexo,
                arquivoTemporario,
                { contentType ->
                    this.runOnUiThread {
                        abrirArquivoBaixado(arquivoTemporario, contentType)
                    }
                },
                {
                    this.runOnUiThread {
                        mostrarToastLongo(this, R.string.erro_ao_baixar_anexo)
                        esconderProgressBar()
                    }
                })
        }
    }

    private fun abrirArquivoBaixado(
        arquivoTemporario: File,
        contentType: String
    ) {
        try {
            val arquivoUri = FileProvider.getUriForFile(
                this,
                applicationContext.packageName + ".com.meldavo.legilimens",
                arquivoTemporario
            )
            val intent = Intent(Intent.ACTION_VIEW)
            // Gives the receiving viewer app read access to the content URI for this one intent.
            // The file itself stays in the app's private cache.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            intent.setDataAndType(arquivoUri, contentType)
            esconderProgressBar()
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Thrown by startActivity when no installed app handles this content type.
            mostrarToastLongo(this, R.string.nao_possui_app_para_mostrar_arquivo)
        }
    }

    private fun normalizarNomeAnexo(nome: String): String {
        // For example, "relatorio/2023.pdf" becomes "relatorio-2023.pdf".
        return nome.replace('/', '-')
    }

    private fun selecionarUrgenciaSeAlguma(ticket: Ticket) {
        ticket.urgencia?.run {
            if (this.isNotBlank()) {
                val spnnUrgencia =
                    findViewById<Spinner>(R.id.spnnrUrgenciaTicket)
                // The urgency adapter is built from UrgenciaTicket.values(), so an enum's ordinal
                // is also its spinner position. valueOf needs an exact enum name, and any other
                // string makes it throw.
                spnnUrgencia.setSelection(UrgenciaTicket.valueOf(this).ordinal)
            }
        }
    }

    private fun salvar() {
        // estaCarregando returns null when the progress bar is missing, and "!= true" treats that
        // as not busy.
        if (estaCarregando() != true && validarCampos()) {
            mostrarProgressBar()
            val ticket = popularTicketComInputsDoUsuario()
            // An existing id turns the request into an update. A new ticket is sent without an id.
            ticketId?.let { ticket.id = ticketId }
            val ticketService = TicketService(this)
            ticketService.save(ticket,
                Response.Listener<Ticket> {
                    depoisDeSalvar(it)
                },
                Response.ErrorListener {
                    tratarErroSalvarTicket(it)
                })
        }
    }

    private fun estaCarregando(): Boolean? {
        val progressBar = findViewById<ProgressBar?>(R.id.ticket_progress_bar)
        // A visible progress bar means a load or save request is still running.
        return progressBar?.isVisible()
    }

    private fun validarCampos(): Boolean {
        return true
    }

    private fun tratarErroSalvarTicket(error: VolleyError) {
        Log.e(
            javaClass.name,
            "Erro ao buscar tickets! ${error.networkResponse?.data?.let {
                String(it, Charsets.UTF_8)
            }}", error
        )
        esconderProgressBar()
    }

    private fun depoisDeSalvar(ticketSalvo: Ticket) {
        // The saved ticket is sent back through selecionarTicket, so a newly created ticket gets
        // its id and the follow-up sections become visible.
        selecionarTicket(ticketSalvo)
        Toast.makeText(this, R.string.registro_salvo_com_sucesso, Toast.LENGTH_SHORT)
            .show()
        esconderProgressBar()
    }

    private fun popularTicketComInputsDoUsuario(): Ticket {
        // Only internal users send status and assignee. Other users' saves carry just the title,
        // body and urgency.
        return if (usuarioInterno) {
            Ticket(
                titulo = obterInputTitulo(),
                corpo = obterInputCorpo(),
                urgencia = obterInputUrgencia().name,
                status = getSelectedStatusTicket()?.name?.toLowerCase(),
                usuarioAtribuido = getUsuarioAtribuidoSelecionado()
            )
        } else {
            Ticket(
                titulo = obterInputTitulo(),
                corpo = obterInputCorpo(),
                urgencia = obterInputUrgencia().name
            )
        }
    }

    private fun getUsuarioAtribuidoSelecionado() =
        findViewById<AppCompatSpinner?>(R.id.spnnrAtribuidoParaTicket)
            ?.getSelectedItem() as User? ?: User(null)

    private fun getSelectedStatusTicket() =
        findViewById<AppCompatSpinner?>(R.id.spnnrStatusTicket)
            ?.getSelectedItem() as StatusTicket?

    private fun obterInputTitulo() = findViewById<TextInputEditText>(R.id.titulo_ticket).text.toString()
    private fun obterInputCorpo() = findViewById<TextInputEditText>(R.id.corpo_ticket).text.toString()
    /**
     * The cast holds because the urgency adapter only contains UrgenciaTicket values.
     */
    private fun obterInputUrgencia() = findViewById<Spinner>(R.id.spnnrUrgenciaTicket).selectedItem as UrgenciaTicket

    private fun iniciarSpinners() {
        iniciarSpinnerUrgencia()
        iniciarSpinnerAtribuidoPara()
        iniciarSpinnerStatus()
    }

    private fun iniciarSpinnerUrgencia() {
        val urgenciaSpinner = findViewById<AppCompatSpinner?>(R.id.spnnrUrgenciaTicket)
        urgenciaSpinner?.adapter = UrgenciaSpinnerAdapter(
            this, R.layout.white_urgencia_spinner_item,
            UrgenciaTicket.values(), R.layout.urgencia_dropdown_spinner_item
        )
    }

    private fun iniciarSpinnerAtribuidoPara() {
        if (usuarioInterno) {
            val service = UsuarioService(this)
            val filtro = UserFiltro()
            // Runs for internal users only. The user list arrives independently of the ticket
            // fetch, and a failure here only shows an error toast.
            service.getAll(filtro,
                Response.Listener<Array<User>> { setarAdapterAtribuidoPara(it) },
                Response.ErrorListener {
                    mostrarToastErro(this)
                })
        }
    }

    private fun setarAdapterAtribuidoPara(usuarios: Array<User>) {
        val atribuidoPara =
            findViewById<AppCompatSpinner?>(R.id.spnnrAtribuidoParaTicket)
        atribuidoPara?.let {
            val usuarios =
                arrayOf(User(name = getString(R.string.nao_atribuido))) + usuarios
            ArrayAdapter(this, R.layout.white_simple_spinner_item, usuarios)
                .apply {
                    setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    atribuidoPara.adapter = this
                }
        }

        // Handles the case where the ticket arrived before the user list:
        // carregarCamposInformacoesTicket found no items to select, so the selection is applied
        // here.
        if (usuarioInterno && ticket != null) {
            findViewById<AppCompatSpinner?>(R.id.spnnrAtribuidoParaTicket)
                ?.setSelection { usuario: User? ->
                    usuario?.id == ticket?.usuarioAtribuido?.id
                }
        }
    }

    private fun iniciarSpinnerStatus() {
        if (usuarioInterno) {
            val statusTicket =
                findViewById<AppCompatSpinner?>(R.id.spnnrStatusTicket)
            statusTicket?.let {
                // The status spinner holds the enum values directly, which getSelectedStatusTicket
                // casts back to StatusTicket.
                ArrayAdapter(this, R.layout.white_simple_spinner_item, StatusTicket.values())
                    .apply {
                        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        statusTicket.adapter = this
                    }
            }
        }
    }

    private fun mostrarProgressBar() {
        toggleProgressBar(
            true, findViewById(R.id.ticket_form_layout),
            findViewById(R.id.ticket_progress_bar), resources
        )
    }

    private fun esconderProgressBar() {
        toggleProgressBar(
            false, findViewById(R.id.ticket_form_layout),
            findViewById(R.id.ticket_progress_bar), resources
        )
    }

    private fun mostrarInformacoesTicket() {
        if (usuarioInterno) {
            findViewById<LinearLayout?>(R.id.layoutCamposUsuarioInterno)?.visibility = View.VISIBLE
            findViewById<LinearLayout?>(R.id.layoutCampoStatus)?.visibility = View.VISIBLE
            // Internal users edit assignee and status in spinners, so the read-only text block is
            // hidden for them.
            findViewById<LinearLayout?>(R.id.layoutUsuarioAtribuidoEStatus)?.visibility =
                View.GONE
        } else {
            findViewById<LinearLayout?>(R.id.layoutCamposUsuarioInterno)?.visibility = View.GONE
            findViewById<LinearLayout?>(R.id.layoutUsuarioAtribuidoEStatus)?.visibility =
                View.VISIBLE
        }

        findViewById<LinearLayout?>(R.id.informacoes_ticket)?.visibility = View.VISIBLE
    }

    private fun esconderInformacoesTicket() {
        // In new-ticket mode the internal-user fields stay visible for internal users, so assignee
        // and status can be set before the first save.
        findViewById<LinearLayout?>(R.id.layoutCamposUsuarioInterno)?.visibility =
            if (usuarioInterno) View.VISIBLE else View.GONE
        findViewById<LinearLayout?>(R.id.informacoes_ticket)?.visibility = View.GONE
        findViewById<LinearLayout?>(R.id.layoutCampoStatus)?.visibility = View.GONE
    }

    private fun mostrarLayoutNovoFollowUp() {
        val followUpDetail = supportFragmentManager
            .findFragmentById(R.id.fgFollowUpDetail) as FollowUpDetailFragment?
        followUpDetail?.let {
            // Refreshes the form's ticket id after a save or load, including a ticket that was
            // just created.
            it.ticketId = this.ticketId
        }
        findViewById<LinearLayout>(R.id.layout_novo_follow_up).visibility = View.VISIBLE
    }

    private fun esconderLayoutNovoFollowUp() {
        findViewById<LinearLayout>(R.id.layout_novo_follow_up).visibility = View.GONE
    }

    companion object {
        /**
         * The same keys are used for intent extras and for the saved instance state bundle.
         */
        const val ID_TICKET_SELECIONADO = "idTicketSelecionado"
        const val USUARIO_INTERNO = "usuarioInterno"
    }
}
