package br.com.gartavan.play

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Base das Activities que leem chaveiro: liga o leitor NFC enquanto a tela
 * está na frente, confere a tag com o servidor e entrega o resultado a cada
 * tela, que traz só o que faz com ele.
 */
abstract class LeitorChaveiroActivity : AppCompatActivity() {

    private var nfc: NfcAdapter? = null

    override fun onResume() {
        super.onResume()
        // Chaveiro pede conta; sem conta não tem o que fazer aqui.
        if (!Api.logado(this)) {
            irParaLogin()
            return
        }
        // Devices without NFC return null here, and the `?.` calls then do nothing.
        nfc = NfcAdapter.getDefaultAdapter(this)
        // The reader mode callback does not run on the UI thread, so the tag is passed back to it
        // before `tocou`.
        nfc?.enableReaderMode(
            this,
            { tag -> runOnUiThread { tocou(tag) } },
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B,
            null,
        )
    }

    override fun onPause() {
        super.onPause()
        // Reader mode stays on only while the screen is resumed; it is turned off here to pair
        // with `onResume`.
        nfc?.disableReaderMode(this)
    }

    protected fun tagDoIntent(intent: Intent?): Tag? =
        if (intent?.action == NfcAdapter.ACTION_NDEF_DISCOVERED ||
            intent?.action == NfcAdapter.ACTION_TAG_DISCOVERED
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent?.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent?.getParcelableExtra(NfcAdapter.EXTRA_TAG)
            }
        } else null

    fun irParaLogin(aviso: String? = null) {
        startActivity(
            Intent(this, LoginActivity::class.java)
                .putExtra("aviso", aviso)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }

    /**
     * A tag entrou no campo: pega o serial na hora, lê o chip numa thread e
     * depois confere com o servidor. Se a leitura falhar, segue sem ela.
     */
    fun tocou(tag: Tag) {
        val serial = Chaveiro.serialDe(tag)
        aviso("Conferindo o chaveiro...")
        thread {
            val leitura = try { Chaveiro.ler(tag) } catch (_: Exception) { null }
            // If reading the chip fails, `leitura` is null and the check goes on without it; the
            // first check never carries a code.
            runOnUiThread { conferir(tag, serial, null, leitura) }
        }
    }

    /** Confere o chaveiro com o servidor, fora da thread de tela. */
    private fun conferir(tag: Tag, serial: String, codigo: String?, leitura: Chaveiro.Leitura?) {
        rodar(
            {
                try {
                    // Only an `IOException` falls back to offline mode; any other error goes up to
                    // `rodar` and becomes a notice.
                    Api.conferirChaveiro(this, serial, codigo)
                } catch (_: IOException) {
                    // Sem internet, só passa o chaveiro que vale offline neste celular.
                    if (Chaveiro.valeOffline(this, serial)) {
                        // This is a local answer marked `offline`, so the serial is not recorded
                        // as confirmed by the server.
                        JSONObject().put("status", "seu").put("offline", true)
                    } else throw IllegalStateException("Sem internet para conferir o chaveiro.")
                }
            },
        ) { r ->
            when (r.optString("status")) {
                "seu" -> {
                    val offline = r.optBoolean("offline")
                    // Only an answer that came from the server calls `confirmado`.
                    if (!offline) Chaveiro.confirmado(this, serial)
                    if (r.optBoolean("ativado")) {
                        Toast.makeText(this, "Chaveiro ativado na sua conta!", Toast.LENGTH_LONG).show()
                    }
                    // Guarda o serial entre os chaveiros deste celular.
                    val meus = Ajustes.meusChaveiros(this)
                    // The serial is added only if it is not already in the list, so it appears
                    // once.
                    if (serial !in meus) Ajustes.salvarMeusChaveiros(this, meus + serial)
                    liberado(tag, serial, leitura, offline)
                }
                "precisa_codigo" -> pedirCodigo(
                    tag, serial, leitura,
                    "Chaveiro novo! Digite o código impresso na embalagem."
                )
                "codigo_errado" -> pedirCodigo(
                    tag, serial, leitura,
                    "Código errado. Restam ${r.optInt("restam")} tentativas."
                )
                "aguarde" -> aviso("Código errado vezes demais. Espere 15 minutos.")
                "nao_cadastrado" -> aviso("Este chip não é um chaveiro Desenho Retrô.")
                "outra_conta" -> aviso("Este chaveiro pertence a outra conta.")
                "bloqueado" -> aviso("Este chaveiro está bloqueado. Fale com o Desenho Retrô.")
                else -> aviso("Resposta inesperada do servidor.")
            }
        }
    }

    abstract fun aviso(texto: String)

    abstract fun liberado(tag: Tag, serial: String, leitura: Chaveiro.Leitura?, offline: Boolean)

    /**
     * "Ativar" checks again with the typed code and the same tag, serial and reading. "Cancelar"
     * only closes the dialog.
     */
    private fun pedirCodigo(tag: Tag, serial: String, leitura: Chaveiro.Leitura?, msg: String) {
        val input = EditText(this).apply {
            hint = "Ex.: GX9A2A"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            setPadding(48, 32, 48, 32)
        }
        AlertDialog.Builder(this)
            .setTitle("Ativar chaveiro")
            .setMessage(msg)
            .setView(input)
            .setPositiveButton("Ativar") { _, _ -> conferir(tag, serial, input.text.toString(), leitura) }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Uma chamada à API, fora da thread de tela. A mesma régua para todas as
     * telas de chaveiro: sessão expirada volta ao login, qualquer outro erro
     * vira um aviso que aparece na própria tela.
     */
    fun <T> rodar(trabalho: () -> T, pronto: (T) -> Unit) {
        thread {
            try {
                val r = trabalho()
                runOnUiThread { pronto(r) }
            } catch (e: Api.SessaoExpirada) {
                runOnUiThread { irParaLogin(e.message) }
            } catch (e: Exception) {
                // An exception with no message still shows a fixed text.
                runOnUiThread { aviso(e.message ?: "Erro de conexão.") }
            }
        }
    }
}
