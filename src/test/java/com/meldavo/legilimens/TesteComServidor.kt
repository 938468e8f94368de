package com.meldavo.legilimens

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.meldavo.legilimens.network.NetworkGeneral
import com.meldavo.legilimens.network.NetworkQueue
import com.meldavo.legilimens.servidor.ServidorFalso
import com.meldavo.legilimens.user.AccountGeneral
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.Collections

/**
 * Each test gets a fresh stand-in server, and the app reaches it through the protocol setting and
 * the JVM's proxy.
 */
@RunWith(RobolectricTestRunner::class)
abstract class TesteComServidor {

    lateinit var servidor: ServidorFalso

    val app get() = RuntimeEnvironment.getApplication()

    val empresa get() = servidor.empresas.getValue("examplecorp")

    /** Requests the app has queued and Volley has not yet finished delivering. */
    private val emAndamento = Collections.synchronizedSet(mutableSetOf<Request<*>>())

    /** URLs whose answer Volley has read and handed to the main looper, which may not have run it yet. */
    val respondidos: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val ouvinte = RequestQueue.RequestEventListener { pedido, evento ->
        when (evento) {
            RequestQueue.RequestEvent.REQUEST_QUEUED -> emAndamento.add(pedido)
            RequestQueue.RequestEvent.REQUEST_FINISHED -> emAndamento.remove(pedido)
            RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED -> respondidos.add(pedido.url)
        }
    }

    @Before
    fun iniciarServidor() {
        // A user touches the screen, so no row takes focus and pulls the list back to it
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        NetworkQueue.getRequestQueue(app).addRequestEventListener(ouvinte)
        servidor = ServidorFalso().iniciar()
    }

    @After
    fun pararServidor() {
        NetworkQueue.getRequestQueue(app).removeRequestEventListener(ouvinte)
        servidor.parar()
    }

    /** Runs the main looper until the condition holds, as responses arrive on it. */
    fun esperar(condicao: () -> Boolean) {
        val limite = System.currentTimeMillis() + 10000
        shadowOf(Looper.getMainLooper()).idle()
        while (!condicao()) {
            check(System.currentTimeMillis() < limite) { "Tempo esgotado" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Waits until every answer the app asked for has been delivered. */
    fun esperarRespostas() = esperar { emAndamento.isEmpty() }

    /** Stores the seeded user's account the way a sign-in does. */
    fun entrarComo(email: String, token: String, interno: Boolean) {
        NetworkGeneral.subdomain = "examplecorp"
        AccountGeneral.addAccount(app, email, token)
        AccountGeneral.setAtributoDaContaLogada(app, AccountGeneral.USUARIO_INTERNO, interno.toString())
    }

    fun entrarComoInterno() = entrarComo("ana@examplecorp.example", "token-ana", true)

    fun entrarComoExterno() = entrarComo("bruno@cliente.example", "token-bruno", false)

    /** Starts the activity that the intent names, as Android does for a started activity. */
    fun <T : Activity> iniciar(intent: Intent): ActivityController<T> {
        @Suppress("UNCHECKED_CAST")
        val classe = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(classe, intent).setup()
    }

    fun proximaActivity(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    fun <T : View> Activity.view(id: Int): T = findViewById(id)
}
