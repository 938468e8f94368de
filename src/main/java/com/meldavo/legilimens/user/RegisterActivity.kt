/*
 * Collects name, email, phone and password from a registration form, checks them locally and sends
 * them to UserService.signup along with a token taken from the launching Intent. Pressing sign-up
 * clears old field errors, builds a SignupData from the current text, and runs the checks in a
 * fixed order; the first failing field gets an error and focus, and the request is not sent. The
 * success callback hides the form and progress bar and shows a confirmation-mail message. The
 * error callback logs the failure and brings the form back. A second button restarts LoginActivity
 * in a fresh task.
 */
package com.meldavo.legilimens.user

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView

import com.android.volley.VolleyError
import com.meldavo.legilimens.R
import com.meldavo.legilimens.util.toggleProgressBar
import kotlinx.android.synthetic.main.activity_register.*

class RegisterActivity : AppCompatActivity() {

    // Set once in onCreate, before either button listener exists, and reused for every signup
    // attempt made from this screen.
    private lateinit var authToken: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        val toolbar = findViewById<Toolbar>(R.id.toolbar_register)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The token comes from the launching Intent's extra that LoginActivity puts it under.
        authToken = intent.getStringExtra(LoginActivity.AUTH_TOKEN_KEY)
        findViewById<AppCompatButton>(R.id.sign_up_button)?.setOnClickListener {
            signup()
        }
        findViewById<AppCompatButton>(R.id.backToLoginActivity)?.setOnClickListener {
            backToLoginActivity()
        }
    }

    // Errors are cleared first so that a field fixed since the last attempt loses its old message.
    // The progress bar appears only after validation passes, so a rejected form stays editable.
    private fun signup() {
        resetFieldErrors()
        val signup = popularSignupRequest()
        if (validarCampos(signup)) {
            mostrarProgressBar()
            UserService.signup(this, signup, authToken, ::handleSignupSuccess, ::handleSignupError)
        }
    }

    // The && chain short-circuits, so only the first invalid field is flagged. For example, a
    // blank name plus a bad email shows only the name error.
    private fun validarCampos(signup: UserService.SignupData) = validarNome(signup) &&
            validarEmail(signup) &&
            validarTelefone(signup) &&
            validarSenha(signup)

    private fun validarNome(signup: UserService.SignupData): Boolean {
        if (signup.name.isBlank()) {
            nome_register_textinputlayout.error = getString(R.string.error_field_required)
            nome_register.requestFocus()
            return false
        }
        return true
    }

    // An empty address gets the "required" message. Otherwise isEmailValid only checks for an "@",
    // so "a@" passes.
    private fun validarEmail(signup: UserService.SignupData): Boolean {
        val edttxtEmail = findViewById<AppCompatEditText>(R.id.email_register)
        if (TextUtils.isEmpty(signup.email)) {
            email_register_textinputlayout.error = getString(R.string.error_field_required)
            edttxtEmail.requestFocus()
            return false
        }
        if (!isEmailValid(signup.email)) {
            email_register_textinputlayout.error = getString(R.string.error_invalid_email)
            edttxtEmail.requestFocus()
            return false
        }
        return true
    }

    // Uses isEmpty rather than the isBlank used for the name, so a phone of only spaces passes.
    private fun validarTelefone(signup: UserService.SignupData): Boolean {
        if (TextUtils.isEmpty(signup.telefone)) {
            telefone_register_textinputlayout.error = getString(R.string.error_field_required)
            telefone_register.requestFocus()
            return false
        }
        return true
    }

    // The password must not be blank and must equal the confirmation text exactly, including
    // spaces. The confirmation is read straight from its view because SignupData has no field for
    // it.
    private fun validarSenha(signup: UserService.SignupData): Boolean {
        val edttxtPasswordConfirmation = findViewById<AppCompatEditText>(R.id.password_confirmation)
        if (!isPasswordValid(signup.password)) {
            password_register_textinputlayout.error = getString(R.string.error_invalid_password)
            password_register_textinputlayout.requestFocus()
            return false
        }
        if (!passwordMatchesPasswordConfirmation(signup.password, edttxtPasswordConfirmation.text.toString())) {
            password_confirmation_register_textinputlayout.error = getString(R.string.error_password_doesnt_matches_confirmation)
            edttxtPasswordConfirmation.requestFocus()
            return false
        }
        return true
    }

    private fun passwordMatchesPasswordConfirmation(password: String, passwordConfirmation: String): Boolean {
        return password == passwordConfirmation
    }

    // The arguments are positional and must stay in the order name, email, phone, password. Text
    // is passed as typed, without trimming.
    private fun popularSignupRequest() =
            UserService.SignupData(
                    findViewById<AppCompatEditText>(R.id.nome_register).text.toString(),
                    findViewById<AppCompatEditText>(R.id.email_register).text.toString(),
                    findViewById<AppCompatEditText>(R.id.telefone_register).text.toString(),
                    findViewById<AppCompatEditText>(R.id.password_register).text.toString())

    private fun handleSignupSuccess() {
        showConfirmationMailMessage()
    }

    private fun backToLoginActivity() {
        val intent = Intent(this, LoginActivity::class.java)
        // CLEAR_TASK together with NEW_TASK empties the back stack, so Back from the login screen
        // does not return here.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun showConfirmationMailMessage() {
        findViewById<ProgressBar>(R.id.register_progress)?.animate()?.cancel()
        findViewById<ProgressBar>(R.id.register_progress)?.visibility = View.GONE
        findViewById<ScrollView>(R.id.register_form)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.confirmationMailMessageLayout)?.visibility = View.VISIBLE
    }

    // Server failures set no field errors. The form keeps the entered values, so the user can
    // press sign-up again.
    private fun handleSignupError(authenticationError: VolleyError?) {
        Log.e(javaClass.name, "Erro ao logar!", authenticationError)
        esconderProgressBar()
    }

    private fun resetFieldErrors() {
        findViewById<TextInputLayout>(R.id.nome_register_textinputlayout).error = null
        findViewById<TextInputLayout>(R.id.email_register_textinputlayout).error = null
        findViewById<TextInputLayout>(R.id.telefone_register_textinputlayout).error = null
        findViewById<TextInputLayout>(R.id.password_register_textinputlayout).error = null
        findViewById<TextInputLayout>(R.id.password_confirmation_register_textinputlayout).error = null
    }

    private fun isEmailValid(email: String) = email.contains("@")

    private fun isPasswordValid(password: String) = password.isNotBlank()

    private fun mostrarProgressBar() {
        val loginForm = findViewById<View>(R.id.register_form)
        val progressBar = findViewById<View>(R.id.register_progress)
        toggleProgressBar(true, loginForm, progressBar, resources)
    }

    // Called only from the error callback. On success, showConfirmationMailMessage hides the
    // progress bar directly instead.
    private fun esconderProgressBar() {
        val loginForm = findViewById<ScrollView>(R.id.register_form)
        val loginProgress = findViewById<ProgressBar>(R.id.register_progress)
        toggleProgressBar(false, loginForm, loginProgress, resources)
    }

}
