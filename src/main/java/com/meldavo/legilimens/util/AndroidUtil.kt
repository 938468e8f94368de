/*
 * Shared Android helpers: a fade toggle between a form and a progress view, date formatting and
 * parsing in the device locale, a short elapsed-time label, toast shortcuts, a unique picture
 * file, and lambda wrappers around Spinner selection and EditText text watchers. The functions
 * keep no shared state and act only on the views, context or values passed in.
 * TextInputEditText.validate builds on the String text-watcher helper.
 */
package com.meldavo.legilimens.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.os.Environment
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import com.meldavo.legilimens.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Util para mostrar barra de progresso
 */
fun toggleProgressBar(show: Boolean, layoutForm: View, progressBar: View, resources: Resources) {
    // Both fades use the platform's short animation duration, which is read from resources on each
    // call.
    val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

    // Visibility is set at once and again in onAnimationEnd, so the final state still holds after
    // the alpha fade finishes.
    layoutForm.visibility = if (show) View.GONE else View.VISIBLE
    layoutForm.animate()
        .setDuration(shortAnimTime)
        .alpha((if (show) 0 else 1).toFloat())
        .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                layoutForm.visibility = if (show) View.GONE else View.VISIBLE
            }
        })

    progressBar.visibility = if (show) View.VISIBLE else View.GONE
    progressBar.animate()
        .setDuration(shortAnimTime)
        .alpha((if (show) 1 else 0).toFloat())
        .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                progressBar.visibility = if (show) View.VISIBLE else View.GONE
            }
        })
}

/**
 * Uses the device default locale. The default pattern gives a two-digit day and month and a
 * four-digit year.
 */
fun Date.formatar(formato: String = "dd/MM/yyyy"): String {
    val spf = SimpleDateFormat(formato, Locale.getDefault())
    return spf.format(this)
}

/**
 * SimpleDateFormat.parse throws ParseException when the text does not match the pattern; it does
 * not return null.
 */
fun String.toDate(formato: String = "yyyy-MM-dd"): Date? {
    return SimpleDateFormat(formato, Locale.getDefault()).parse(this)
}

fun mostrarToastLongo(ctx: Context, textoResource: Int) {
    Toast.makeText(ctx, textoResource, Toast.LENGTH_LONG).show()
}

fun mostrarToastLongo(ctx: Context, texto: String) {
    Toast.makeText(ctx, texto, Toast.LENGTH_LONG).show()
}

fun mostrarToastErro(ctx: Context) {
    val erro = R.string.erro_nao_tratado

    Toast.makeText(ctx, erro, Toast.LENGTH_LONG).show()
}

/**** Valor calculado em ms *****/
fun Date?.tempoDecorrido(): String? {
    // A null receiver yields null. Otherwise the milliseconds since the date go to elapsedTime, so
    // a future date gives a negative count shown in seconds.
    return this?.let { (System.currentTimeMillis() - it.time).elapsedTime() }
}

/**
 * Truncates to whole seconds, then picks the first unit whose count is under its limit, using
 * integer division; a month is 30 days and a year is 12 such months. For example, 5,400,000 ms is
 * 5400 s, and 90 min is not under 60, but 5400/3600 = 1, so the label is "1h". Forty days is
 * 3,456,000 s, and 40 days is not under 30, so the label is "1m", meaning months, unlike "min".
 */
fun Long.elapsedTime(): String {
    val timeInSeconds = this / 1000

    return when {
        (timeInSeconds < 60) -> timeInSeconds.toString() + "s"
        (timeInSeconds / 60 < 60) -> (timeInSeconds / 60).toString() + "min"
        (timeInSeconds / 3600 < 24) -> (timeInSeconds / 3600).toString() + "h"
        (timeInSeconds / 86400 < 30) -> (timeInSeconds / 86400).toString() + "d"
        (timeInSeconds / 2592000 < 12) -> (timeInSeconds / 2592000).toString() + "m"
        else -> (timeInSeconds / 31104000).toString() + "a"
    }
}

@SuppressLint("SimpleDateFormat")
fun criarArquivoDeImagem(context: Context): File {
    // The pattern has no locale, hence the lint suppression. The timestamp only makes names
    // readable; createTempFile adds its own random part, so files created in the same second still
    // differ.
    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())

    // getExternalFilesDir can return null, and createTempFile then uses the system temp directory
    // instead.
    val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

    return File.createTempFile(
        "JPEG_" + timeStamp + "_", /* prefixo */
        ".jpg", /* sufixo */
        storageDir      /* diretório */
    )
}

/**
 * Calls Spinner's own setSelection(Int) for every item that matches, so with several matches the
 * last one stays selected. An empty adapter gives the range 0..-1, so nothing is selected.
 */
fun <T> Spinner.setSelection(funcao: (T) -> Boolean) {
    (0..(adapter?.count?.minus(1) ?: 0)).forEach {
        if (funcao(adapter?.getItem(it) as T))
            setSelection(it)
    }
}

/**
 * INVISIBLE and GONE both count as not visible.
 */
fun View.isVisible() = visibility == View.VISIBLE

/**** Funções para converter observável em lambda *****/
fun EditText.afterTextChangedEditable(afterTextChanged: (Editable?) -> Unit) =
    addTextChangedListener(object : TextWatcher {
        // Each call adds a new watcher and does not remove earlier ones. Only the after-change
        // hook is forwarded.
        override fun afterTextChanged(s: Editable?) = afterTextChanged.invoke(s)
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })

fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) =
    addTextChangedListener(object : TextWatcher {
        // Same as above, but the lambda receives the text as a String.
        override fun afterTextChanged(s: Editable?) = afterTextChanged.invoke(s.toString())
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })

fun TextInputEditText.validate(message: String, validator: (String) -> Boolean) {
    // Assumes the grandparent view is a TextInputLayout; any other nesting makes this cast throw
    // ClassCastException.
    val textInputLayout = this.parent.parent as TextInputLayout
    this.afterTextChanged { textInputLayout.error = if (validator(it)) null else message }
    // Checks the current text at once, so prefilled content is judged before the first edit. A
    // passing check sets the error to null, which clears it.
    this.text.toString().let { textInputLayout.error = if (validator(it)) null else message }
}
