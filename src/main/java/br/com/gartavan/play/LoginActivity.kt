/*
 * Shows a screen that either signs in with phone and PIN or creates an account, and skips straight
 * to HomeActivity when Api already reports a login. The toggle button flips the criando flag,
 * which decides which fields are visible, the labels, and which Api call the submit button makes.
 * Submit runs that call on a background thread, turns any exception into an error message, and
 * posts the outcome back to the UI thread. There it either opens HomeActivity and closes this
 * screen, or shows the error and re-enables the button.
 */
package br.com.gartavan.play

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

/**
 * Tela de conta. Entrar com o mesmo telefone e PIN do site; ou criar a conta
 * aqui mesmo (modo alternativo).
 *
 * Pode receber um aviso (extra "aviso") para exibir na tela.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Starts false, so the screen opens in sign-in mode. It is read again after a failed request
     * to pick the restored button label.
     */
    private var criando = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Ja logado: nao tem o que fazer aqui.
        if (Api.logado(this)) {
            // irParaInicio finishes this activity, and the return skips inflating the layout and
            // wiring listeners for a screen that is closing.
            irParaInicio()
            return
        }

        setContentView(R.layout.activity_login)

        val nome = findViewById<EditText>(R.id.nome)
        val telefone = findViewById<EditText>(R.id.telefone)
        val pin = findViewById<EditText>(R.id.pin)
        val erro = findViewById<TextView>(R.id.erro)
        val subtitulo = findViewById<TextView>(R.id.subtitulo)
        val entrar = findViewById<Button>(R.id.entrar)
        val alternar = findViewById<Button>(R.id.alternar)

        // Aviso opcional passado por quem abriu a tela.
        intent.getStringExtra(EXTRA_AVISO)?.let { erro.text = it }

        // Each tap flips the mode. The name field is only visible while creating, and any old
        // error is cleared.
        alternar.setOnClickListener {
            criando = !criando
            nome.visibility = if (criando) View.VISIBLE else View.GONE
            entrar.text = if (criando) "Criar conta" else "Entrar"
            alternar.text = if (criando)
                "Já tenho conta — entrar"
            else "Não tenho conta — criar agora"
            subtitulo.text = if (criando)
                "Crie sua conta Desenho Retrô. Ela vale no app e no site."
            else "Entre com o mesmo telefone e PIN do site Desenho Retrô."
            erro.text = ""
        }

        entrar.setOnClickListener {
            erro.text = ""
            // Disabling the button keeps a second tap from starting another request while one is
            // still running.
            entrar.isEnabled = false
            entrar.text = if (criando) "Criando..." else "Entrando..."

            thread {
                // A null result means success. Any exception becomes its message, or "Sem
                // conexão." when the message is null.
                val resultado: String? = try {
                    if (criando) {
                        Api.criarConta(this, nome.text.toString(), telefone.text.toString(), pin.text.toString())
                    } else {
                        Api.entrar(this, telefone.text.toString(), pin.text.toString())
                    }
                    null // deu certo
                } catch (e: Exception) {
                    e.message ?: "Sem conexão."
                }

                // Views may only be touched on the UI thread, so the outcome is posted back there.
                runOnUiThread {
                    if (resultado == null) {
                        irParaInicio()
                    } else {
                        erro.text = resultado
                        entrar.isEnabled = true
                        entrar.text = if (criando) "Criar conta" else "Entrar"
                    }
                }
            }
        }
    }

    /**
     * Finishing removes the login screen, so going back from HomeActivity does not return here.
     */
    private fun irParaInicio() {
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    companion object {
        /** Aviso opcional exibido na tela. */
        const val EXTRA_AVISO = "aviso"
    }
}
