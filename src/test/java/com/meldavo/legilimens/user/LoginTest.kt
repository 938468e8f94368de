package com.meldavo.legilimens.user

import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.view.View
import com.meldavo.legilimens.MainActivity
import com.meldavo.legilimens.R
import com.meldavo.legilimens.TesteComServidor
import com.meldavo.legilimens.network.NetworkGeneral
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric

class LoginTest : TesteComServidor() {

    private fun abrirLogin(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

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
        val lancador = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = iniciar<MainActivity>(lancador).get()
        assertEquals(LoginActivity::class.java.name, proximaActivity(main)!!.component!!.className)
    }

    @Test
    fun subdominioInvalidoMostraErroEValidoMostraOLogin() {
        val login = abrirLogin()
        login.informarEmpresa("Empresa1")
        assertEquals(login.getString(R.string.empresa_invalida), login.view<TextInputLayout>(R.id.tilSubdomain).error)
        assertEquals(View.GONE, login.view<View>(R.id.login_form).visibility)

        login.informarEmpresa("examplecorp")
        assertNull(login.view<TextInputLayout>(R.id.tilSubdomain).error)
        assertEquals(View.VISIBLE, login.view<View>(R.id.login_form).visibility)
        assertEquals("examplecorp", NetworkGeneral.subdomain)
    }

    @Test
    fun entrarGuardaAContaEnviaOTokenEAbreALista() {
        val login = abrirLogin()
        login.informarEmpresa("examplecorp")
        login.entrar("ana@examplecorp.example", "senha-ana")

        esperar { AccountGeneral.hasLoggedAccount(app) }
        val conta = AccountGeneral.getLoggedAccount(app)!!
        assertEquals("ana@examplecorp.example", conta.name)
        assertEquals("examplecorp", AccountGeneral.getAtributoDaContaLogada(app, AccountGeneral.SUBDOMAIN_TAG))
        AccountGeneral.loadAccount(app)
        assertEquals("token-ana", AccountGeneral.token)
        assertEquals(MainActivity::class.java.name, proximaActivity(login)!!.component!!.className)
        esperar { empresa.usuarios[0].tokensFcm.isNotEmpty() }
    }
}
