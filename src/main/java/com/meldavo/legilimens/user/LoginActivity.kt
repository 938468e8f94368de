/*
 * Runs a two-step sign-in. The user first enters a subdomain, which is stored in NetworkGeneral
 * before the email/password form replaces it. The credentials then go to UserService.login, whose
 * success and error callbacks come back into this activity. The back button switches from the
 * login form to the subdomain form and only leaves the activity from the subdomain form. The
 * progress bar hides the login form during the request and is hidden again on each outcome that
 * keeps this screen open.
 */
package com.meldavo.legilimens.user

import android.annotation.TargetApi
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatButton
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.android.volley.AuthFailureError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.meldavo.legilimens.MainActivity
import com.meldavo.legilimens.R
import com.meldavo.legilimens.network.NetworkGeneral
import com.meldavo.legilimens.util.mostrarToastLongo
import com.meldavo.legilimens.util.toggleProgressBar
import com.meldavo.legilimens.util.validate
import java.util.regex.Pattern

/**
 * A login screen that offers login via email/password.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // The subdomain form's submit button; the login form stays hidden until this step passes
        // validation.
        findViewById<AppCompatButton>(R.id.btSubmitSubdomain).setOnClickListener { acessarDominio() }
        // Set up the login form.
        findViewById<AppCompatButton>(R.id.email_sign_in_button).setOnClickListener { attemptLogin() }
        AccountGeneral.createNotificationChannel(applicationContext)

        val etSubdomain = findViewById<TextInputEditText>(R.id.etSubdomain)
        // The validator sets the field's error whenever the text fails isValidSubdomain, and
        // acessarDominio reads that error to decide whether to proceed.
        etSubdomain.validate(getString(R.string.empresa_invalida)) { isValidSubdomain(it) }
    }

    override fun onBackPressed() {
        val subdomain = findViewById<LinearLayout>(R.id.subdomain_form)
        // When the login form is showing, back returns to the subdomain form instead of closing
        // the screen.
        if (subdomain != null && subdomain.visibility == View.VISIBLE) {
            super.onBackPressed()
        } else {
            mostrarDomainForm()
        }
    }

    private fun acessarDominio() {
        // This goes ahead only when no validation error is set and the field is not empty; an
        // empty subdomain passes isValidSubdomain, so it is checked here.
        if (findViewById<TextInputLayout>(R.id.tilSubdomain).error.isNullOrBlank() &&
            !findViewById<TextInputEditText>(R.id.etSubdomain)?.text.isNullOrEmpty()) {
            NetworkGeneral.subdomain = findViewById<TextInputEditText>(R.id.etSubdomain)?.text.toString()
            mostrarLoginForm()
        }
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing fields), the
     * errors are presented and no actual login attempt is made.
     */

    private fun attemptLogin() {

        // Reset errors.
        resetLoginFieldErrors()

        // Store values at the time of the login attempt.
        val emailStr = findViewById<EditText>(R.id.email).text.toString()
        val passwordStr = findViewById<TextInputEditText>(R.id.password).text.toString()

        // Both checks always run, so both field errors can show at once. The email check runs
        // last, so focus lands on the email field when both fail.
        var cancel = false
        var focusView: View? = null

        // Check that a password was entered.
        if (!isPasswordValid(passwordStr)) {

            findViewById<TextInputLayout>(R.id.password_textinputlayout).error = getString(R.string.error_invalid_password)
            focusView = findViewById(R.id.password)
            cancel = true
        }

        // Check that an email was entered.
        if (TextUtils.isEmpty(emailStr)) {
            findViewById<TextInputLayout>(R.id.email_textinputlayout).error = getString(R.string.error_field_required)
            focusView = findViewById(R.id.email)
            cancel = true
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the
            // form field with an error.
            focusView?.requestFocus()
        } else {
            // Show a progress spinner and perform the user login attempt.
            showProgress(true)
            // The two handlers are passed as function references, and one of them ends the spinner
            // or leaves the screen.
            UserService.login(this, emailStr, passwordStr, ::handleLoginSuccess, ::handleLoginError)
        }
    }

    private fun handleLoginSuccess(authenticationResponse: UserService.AuthenticationResponse) {
        // A positive id wins even when a token is also present. The token path applies only when
        // the id is zero or negative.
        if (authenticationResponse.id > 0) {
            startMainActivity()
        } else if (authenticationResponse.authToken.isNotBlank()) {
            startRegisterActivity(authenticationResponse.authToken)
        } else {
            Log.e(javaClass.name, "Erro ao logar! Não possui token e nem IdPessoa")
            showProgress(false)
        }
    }

    private fun startMainActivity() {
        UserService.enviarTokenFCMParaServidor(applicationContext)
        // Redirect user to home page
        Intent(this, MainActivity::class.java).apply {
            // Clearing the task means back from MainActivity cannot return to this login screen.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(this)
        }
    }

    private fun startRegisterActivity(authToken: String) {
        Intent(this, RegisterActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // RegisterActivity receives the token under AUTH_TOKEN_KEY.
            putExtra(AUTH_TOKEN_KEY, authToken)
            startActivity(this)
        }
        showProgress(false)
    }

    private fun handleLoginError(authenticationError: VolleyError?) {
        Log.e(javaClass.name, "Erro ao logar!", authenticationError)
        showProgress(false)
        // Error types other than timeout and auth failure are only logged, and the form reappears
        // with no message.
        when (authenticationError) {
            is TimeoutError -> mostrarToastLongo(this, R.string.timeout_msg)
            is AuthFailureError -> {
                // The response bytes are decoded with the platform default charset, and the text
                // is searched for the unfinished-registration marker.
                val body = String(authenticationError.networkResponse.data)
                if (body.contains("Unfinished registration"))
                    findViewById<TextInputLayout>(R.id.password_textinputlayout).
                        error = getString(R.string.unfinished_registration)
                else
                    findViewById<TextInputLayout>(R.id.password_textinputlayout).
                        error = getString(R.string.usuario_senha_nao_correspondem)
            }
        }
    }

    private fun resetLoginFieldErrors() {
        // Reset errors.
        findViewById<TextInputLayout>(R.id.email_textinputlayout).error = null
        findViewById<TextInputLayout>(R.id.password_textinputlayout).error = null
    }

    private fun isPasswordValid(password: String): Boolean {
        // A whitespace-only password counts as missing. Any other non-blank text passes, with no
        // length rule.
        return !password.isBlank()
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private fun showProgress(show: Boolean) {
        toggleProgressBar(show, findViewById<LinearLayout>(R.id.login_form),
                findViewById<ProgressBar>(R.id.login_progress), resources)
    }

    private fun mostrarDomainForm() {
        findViewById<LinearLayout>(R.id.login_form)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.subdomain_form)?.visibility = View.VISIBLE
    }

    private fun mostrarLoginForm() {
        findViewById<LinearLayout>(R.id.login_form)?.visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.subdomain_form)?.visibility = View.GONE
    }

    private fun isValidSubdomain(subdomain: String): Boolean {
        // For example, "minha-empresa" matches, while "Empresa1" fails on the capital letter and
        // the digit. Empty input is accepted, so the field shows no error before the user types.
        return (subdomain.isEmpty() || SUBDOMAIN_PATTERN.matcher(subdomain).matches())
    }

    companion object {
        const val AUTH_TOKEN_KEY = "authToken"
        /**
         * The pattern accepts one or more lowercase ASCII letters or hyphens, and nothing else.
         */
        private val SUBDOMAIN_PATTERN = Pattern.compile("[a-z-]+")
    }
}
