/*
 * The start: does the host's part under Robolectric. Starts the stand-in server, points the app at
 * it, launches the manifest's launcher activity and then each activity it starts, and for each
 * screen prints its visible texts and writes a screenshot under target/telas/.
 * Run: mvn -q test -Dtest=IniciarApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.meldavo.legilimens.servidor

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.design.widget.TextInputLayout
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IniciarApp {

    @Test
    fun iniciar() {
        val servidor = ServidorFalso().iniciar()

        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var tela = 1
        while (intent != null && tela <= 10) {
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            // Answers from the server arrive on the main looper
            repeat(50) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
            mostrar(activity, tela++)
            intent = shadowOf(activity).nextStartedActivity
        }
        servidor.parar()
    }

    private fun mostrar(activity: Activity, tela: Int) {
        println("== ${activity.javaClass.simpleName}: ${activity.title}")
        textos(activity.window.decorView).forEach { println("   $it") }
        val raiz = activity.window.decorView
        val imagem = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(imagem))
        val arquivo = File("target/telas/$tela-${activity.javaClass.simpleName}.png")
        arquivo.parentFile.mkdirs()
        arquivo.outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   -> ${arquivo.path}")
    }

    private fun textos(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextInputLayout && view.editText?.text.isNullOrEmpty() -> listOf("[${view.hint}]")
        view is ViewGroup -> (0 until view.childCount).flatMap { textos(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        view is TextView && !view.hint.isNullOrEmpty() -> listOf("[${view.hint}]")
        else -> emptyList()
    }
}
