/*
 * Covers getting in and out of the app under Robolectric. It picks the company subdomain,
 * validates the login and registration forms, and stores the account through AccountGeneral. It
 * also finishes an invited user's registration, signs out, and times out. The helpers type into
 * the same views a user would and click the buttons. The seeded users answer through the server in
 * TesteComServidor, and some tests change their state and read it back from empresa. Results that
 * depend on a server answer are awaited with esperar. Local validation errors are asserted right
 * after the click.
 */
package com.meldavo.legilimens.user

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.app.NavUtils
import android.support.v7.app.ActionBar
import android.support.v7.app.AlertDialog
import android.view.View
import com.meldavo.legilimens.EasyTaskApp
import com.meldavo.legilimens.MainActivity
import com.meldavo.legilimens.R
import com.meldavo.legilimens.TesteComServidor
import com.meldavo.legilimens.network.NetworkGeneral
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration

class LoginTest : TesteComServidor() {

    private fun abrirLogin(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * The login form appears only after a subdomain is accepted, so tests call this before entrar.
     */
    private fun LoginActivity.informarEmpresa(subdominio: String) {
        view<TextInputEditText>(R.id.etSubdomain).setText(subdominio)
        view<View>(R.id.btSubmitSubdomain).performClick()
    }

    private fun LoginActivity.entrar(email: String, senha: String) {
        view<TextInputEditText>(R.id.email).setText(email)
        view<TextInputEditText>(R.id.password).setText(senha)
        view<View>(R.id.email_sign_in_button).performClick()
    }

    @Test
    fun semContaOLauncherAbreOLogin() {
        // With no account stored, the launcher activity hands over to LoginActivity at once.
        val lancador = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = iniciar<MainActivity>(lancador).get()
        assertEquals(LoginActivity::class.java.name, proximaActivity(main)!!.component!!.className)
    }

    @Test
    fun subdominioInvalidoMostraErroEValidoMostraOLogin() {
        val login = abrirLogin()
        // The error and the hidden form are asserted with no wait after the click, so this
        // rejection does not wait on a server answer.
        login.informarEmpresa("Empresa1")
        assertEquals(login.getString(R.string.empresa_invalida), login.view<TextInputLayout>(R.id.tilSubdomain).error)
        assertEquals(View.GONE, login.view<View>(R.id.login_form).visibility)

        login.informarEmpresa("examplecorp")
        assertNull(login.view<TextInputLayout>(R.id.tilSubdomain).error)
        assertEquals(View.VISIBLE, login.view<View>(R.id.login_form).visibility)
        // The accepted subdomain is kept in NetworkGeneral.subdomain; the server picks the company
        // from it in the request host.
        assertEquals("examplecorp", NetworkGeneral.subdomain)
    }

    @Test
    fun entrarGuardaAContaEnviaOTokenEAbreALista() {
        val login = abrirLogin()
        login.informarEmpresa("examplecorp")
        login.entrar("ana@examplecorp.example", "senha-ana")

        // The account is stored only once the server's answer arrives, hence the wait.
        esperar { AccountGeneral.hasLoggedAccount(app) }
        val conta = AccountGeneral.getLoggedAccount(app)!!
        assertEquals("ana@examplecorp.example", conta.name)
        assertEquals("examplecorp", AccountGeneral.getAtributoDaContaLogada(app, AccountGeneral.SUBDOMAIN_TAG))
        // AccountGeneral.token is read only after loadAccount has filled it from the stored
        // account.
        AccountGeneral.loadAccount(app)
        assertEquals("token-ana", AccountGeneral.token)
        val main = proximaActivity(login)!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // CLEAR_TASK with NEW_TASK starts the list in a fresh task, so Back from the list does not
        // return to the login screen.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, main.flags)
        // After sign-in the app posts its push token, and the server adds it to the first seeded
        // user's tokensFcm.
        esperar { empresa.usuarios[0].tokensFcm.isNotEmpty() }
    }

    @Test
    fun camposVaziosMostramErrosESenhaErradaOuCadastroIncompletoAvisam() {
        val login = abrirLogin()
        login.informarEmpresa("examplecorp")
        // An empty e-mail is reported as required, while a blank password is reported as invalid,
        // not required.
        login.entrar("", " ")
        assertEquals(login.getString(R.string.error_field_required), login.view<TextInputLayout>(R.id.email_textinputlayout).error)
        assertEquals(login.getString(R.string.error_invalid_password), login.view<TextInputLayout>(R.id.password_textinputlayout).error)
        assertEquals(View.VISIBLE, login.view<View>(R.id.login_form).visibility)

        val senha = login.view<TextInputLayout>(R.id.password_textinputlayout)
        // A wrong password gets a 401 and its message shows under the password field, with the
        // form left open for another try.
        login.entrar("ana@examplecorp.example", "errada")
        esperar { senha.error != null }
        assertEquals(login.getString(R.string.usuario_senha_nao_correspondem), senha.error)
        assertEquals(View.VISIBLE, login.view<View>(R.id.login_form).visibility)

        // This user has the right password but an unfinished registration, so the server refuses
        // with a different message and no account is stored.
        login.entrar("davi@cliente.example", "senha-davi")
        esperar { senha.error != null }
        assertEquals(login.getString(R.string.unfinished_registration), senha.error)
        assertFalse(AccountGeneral.hasLoggedAccount(app))
    }

    @Test
    fun voltarDoLoginRetornaAoSubdominio() {
        val login = abrirLogin()
        login.informarEmpresa("examplecorp")
        // Back from the login form returns to the subdomain form instead of finishing the
        // activity.
        login.onBackPressed()
        assertEquals(View.VISIBLE, login.view<View>(R.id.subdomain_form).visibility)
        assertEquals(View.GONE, login.view<View>(R.id.login_form).visibility)
        assertFalse(login.isFinishing)
    }

    @Test
    fun convidadoTerminaOCadastroEOLoginPassaAAvisarCadastroIncompleto() {
        val login = abrirLogin()
        login.informarEmpresa("examplecorp")
        // The invite works as the password: the server returns the invite as authToken, and the
        // app opens registration carrying it under AUTH_TOKEN_KEY.
        login.entrar("carla@cliente.example", "convite-carla")
        var intent: Intent? = null
        esperar { intent = proximaActivity(login); intent != null }
        assertEquals("cadastro-carla", intent!!.getStringExtra(LoginActivity.AUTH_TOKEN_KEY))

        val cadastro = iniciar<RegisterActivity>(intent!!).get()
        // Fills the five fields in form order, so each call must pass five values.
        fun preencher(vararg valores: String) = listOf(R.id.nome_register, R.id.email_register, R.id.telefone_register,
            R.id.password_register, R.id.password_confirmation).forEachIndexed { i, id -> cadastro.view<TextInputEditText>(id).setText(valores[i]) }
        fun erro(id: Int) = cadastro.view<TextInputLayout>(id).error
        val botao = cadastro.view<View>(R.id.sign_up_button)

        // With the name blank, the bad e-mail gets no error yet, so each click marks only the
        // first failing field in form order.
        preencher(" ", "sem-arroba", "", "", "")
        botao.performClick()
        assertEquals(cadastro.getString(R.string.error_field_required), erro(R.id.nome_register_textinputlayout))
        assertNull(erro(R.id.email_register_textinputlayout))
        preencher("Carla Dias", "sem-arroba", "", "", "")
        botao.performClick()
        // Once the name passes, its earlier error is cleared.
        assertNull(erro(R.id.nome_register_textinputlayout))
        assertEquals(cadastro.getString(R.string.error_invalid_email), erro(R.id.email_register_textinputlayout))
        preencher("Carla Dias", "carla@cliente.example", "", "", "")
        botao.performClick()
        assertEquals(cadastro.getString(R.string.error_field_required), erro(R.id.telefone_register_textinputlayout))
        preencher("Carla Dias", "carla@cliente.example", "5511999990000", " ", "")
        botao.performClick()
        assertEquals(cadastro.getString(R.string.error_invalid_password), erro(R.id.password_register_textinputlayout))
        preencher("Carla Dias", "carla@cliente.example", "5511999990000", "nova-senha", "outra")
        botao.performClick()
        assertEquals(cadastro.getString(R.string.error_password_doesnt_matches_confirmation), erro(R.id.password_confirmation_register_textinputlayout))

        // Valid data signs up with the invite as bearer. The server then clears the invite, issues
        // a new token, and flags the registration unfinished.
        preencher("Carla Dias", "carla@cliente.example", "5511999990000", "nova-senha", "nova-senha")
        botao.performClick()
        val mensagem = cadastro.view<View>(R.id.confirmationMailMessageLayout)
        esperar { mensagem.visibility == View.VISIBLE }
        // The spinner stays hidden once its fade has run
        val progresso = cadastro.view<View>(R.id.register_progress)
        assertEquals(View.GONE, progresso.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, progresso.visibility)
        // Index 3 is the invited user in the seeded data; the name now comes from the form.
        assertEquals("Carla Dias", empresa.usuarios[3].name)

        cadastro.view<View>(R.id.backToLoginActivity).performClick()
        val deNovo = iniciar<LoginActivity>(proximaActivity(cadastro)!!).get()
        deNovo.informarEmpresa("examplecorp")
        // The new password matches, but with the invite gone and the flag set, the server reports
        // the unfinished registration.
        deNovo.entrar("carla@cliente.example", "nova-senha")
        val senha = deNovo.view<TextInputLayout>(R.id.password_textinputlayout)
        esperar { senha.error != null }
        assertEquals(deNovo.getString(R.string.unfinished_registration), senha.error)
    }

    @Test
    fun setaParaCimaDoCadastroVoltaAoLogin() {
        val intent = Intent(app, RegisterActivity::class.java).putExtra(LoginActivity.AUTH_TOKEN_KEY, "cadastro-carla")
        val cadastro = iniciar<RegisterActivity>(intent).get()
        // The support library hands this intent to the system when Up is pressed
        assertTrue(cadastro.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        // NavUtils reads the parent declared in the manifest, so this checks the Up target without
        // pressing the arrow.
        assertEquals(LoginActivity::class.java.name, NavUtils.getParentActivityIntent(cadastro)!!.component!!.className)
    }

    @Test
    fun contaSemSubdominioRecebeOPadraoEAListaGuardaOPerfil() {
        // The subdomain is emptied and the app's onCreate runs again. The account was added with
        // no subdomain attribute, so it must get the default.
        NetworkGeneral.subdomain = ""
        AccountGeneral.addAccount(app, "bruno@cliente.example", "token-bruno")
        (app as EasyTaskApp).onCreate()
        assertEquals("examplecorp", NetworkGeneral.subdomain)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The list fetches the profile and stores whether the user is internal as text; this
        // account's profile is external.
        esperar { AccountGeneral.getAtributoDaContaLogada(app, AccountGeneral.USUARIO_INTERNO) != null }
        assertEquals("false", AccountGeneral.getAtributoDaContaLogada(app, AccountGeneral.USUARIO_INTERNO))

        AccountGeneral.removeLoggedAccount(app)
        // The wait passes only once this user is seen as internal after the list loads the
        // profile.
        entrarComo("ana@examplecorp.example", "token-ana", false)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        esperar { AccountGeneral.ehUsuarioInterno(app) }
    }

    @Test
    fun sairPedeConfirmacaoERemoveAConta() {
        entrarComoInterno()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        shadowOf(main).clickMenuItem(R.id.action_logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Cancelling the confirmation keeps the account.
        assertTrue(AccountGeneral.hasLoggedAccount(app))

        shadowOf(main).clickMenuItem(R.id.action_logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming removes the account, and the user is sent back to LoginActivity.
        esperar { !AccountGeneral.hasLoggedAccount(app) }
        assertEquals(LoginActivity::class.java.name, proximaActivity(main)!!.component!!.className)
    }

    @Test
    fun servidorQueNaoRespondeMostraOAvisoDeTempo() {
        // A server that takes the connection and never answers: the post gives up after its retry
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { mudo ->
            System.setProperty("http.proxyPort", mudo.localPort.toString())
            // http.proxyPort now points at the silent socket, so requests connect but never get an
            // answer.
            val login = abrirLogin()
            login.informarEmpresa("examplecorp")
            login.entrar("ana@examplecorp.example", "senha-ana")
            // A 60-second wall-clock bound makes a missing toast fail the assertion instead of
            // hanging the test.
            val limite = System.currentTimeMillis() + 60000
            // Accepted sockets stay open until the end, so the client waits on a live connection
            // instead of seeing it closed.
            val conexoes = mutableListOf<Socket>()
            // accept waits at most 100 ms and then throws, which runCatching swallows, so the loop
            // keeps idling the main looper where the timeout toast is posted.
            mudo.soTimeout = 100
            while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < limite) {
                runCatching { conexoes.add(mudo.accept()) }
                shadowOf(Looper.getMainLooper()).idle()
            }
            conexoes.forEach { it.close() }
            assertEquals(login.getString(R.string.timeout_msg), ShadowToast.getTextOfLatestToast())
            // After the timeout, the login form is shown again for another try.
            assertEquals(View.VISIBLE, login.view<View>(R.id.login_form).visibility)
        }
    }
}
