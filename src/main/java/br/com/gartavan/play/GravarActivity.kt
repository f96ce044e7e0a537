/*
 * Lets the user paste a magnet link, choose a mode with one of two buttons, then touch the
 * keychain tag to the phone. preparar checks the link and stores the chosen mode. When the
 * inherited reader delivers a tag to liberado, the stored mode decides the work. That work runs
 * through rodar, followed by a second block that opens SerieActivity for the tag's serial and
 * closes this screen.
 */
package br.com.gartavan.play

import android.content.Intent
import android.nfc.Tag
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

/**
 * Gravar direto do celular: cola o magnet, escolhe gravar no chaveiro ou
 * guardar só neste celular, e encosta o CHAVEIRO no celular.
 */
class GravarActivity : LeitorChaveiroActivity() {

    private lateinit var link: EditText
    private lateinit var nome: EditText
    private lateinit var estado: TextView

    // modo escolhido pelo botão, consumido na próxima leitura: "chip" grava a tag, "celular" só salva
    private var modo: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gravar)
        link = findViewById(R.id.link)
        nome = findViewById(R.id.nome)
        estado = findViewById(R.id.estado)
        findViewById<ImageButton>(R.id.voltar).setOnClickListener { finish() }

        findViewById<Button>(R.id.gravarChip).setOnClickListener { preparar("chip") }
        findViewById<Button>(R.id.guardarCelular).setOnClickListener { preparar("celular") }
    }

    private fun preparar(m: String) {
        // The link is trimmed and the prefix is matched ignoring case, so " MAGNET:?xt=..."
        // passes. On failure, modo is left unchanged.
        if (!link.text.toString().trim().startsWith("magnet:", ignoreCase = true)) {
            aviso("Cole um link magnet primeiro."); return
        }
        modo = m
        aviso(
            if (m == "chip") "Agora encoste o chaveiro e segure parado até gravar..."
            else "Agora encoste o chaveiro..."
        )
    }

    override fun aviso(texto: String) { estado.text = texto }

    override fun liberado(tag: Tag, serial: String, leitura: Chaveiro.Leitura?, offline: Boolean) {
        // If no button was pressed first, a tag read only shows this hint and writes nothing.
        val m = modo ?: return aviso("Escolha \"Gravar no chaveiro\" ou \"Guardar só neste celular\" antes de encostar.")
        val url = link.text.toString().trim()
        val nomeDigitado = nome.text.toString().trim()
        aviso(if (m == "chip") "Gravando..." else "Guardando...")
        rodar(
            {
                // Only "chip" writes to the tag, and a blank name is passed as null. Both modes
                // save the link under the serial.
                if (m == "chip") Chaveiro.gravar(tag, url, nomeDigitado.ifBlank { null })
                Chaveiro.guardarSlot(this, serial, url)
                if (nomeDigitado.isNotBlank()) {
                    Chaveiro.definirNome(this, serial, nomeDigitado)
                    Capas.apagar(this, serial)
                    Capas.buscar(this, serial, nomeDigitado)
                }
            },
            {
                // modo is reset only in this second block, so each new write needs another button
                // press.
                modo = null
                startActivity(Intent(this, SerieActivity::class.java).putExtra("serial", serial))
                finish()
            }
        )
    }
}
