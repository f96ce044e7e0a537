package br.com.gartavan.play

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import stubs.Aparelho
import stubs.Servidor

/** What a person does on the phone, through the app's own screens. */
object Cena {
    var servidor: Servidor? = null

    /** A fresh server stand-in with the data file's accounts and keychains. */
    fun servidor(): Servidor {
        servidor?.parar()
        return Servidor().iniciar().also { servidor = it }
    }

    /** A call to the server from another phone (no app there, only its requests). */
    fun outroCelular(rota: String, corpo: String, token: String? = null): org.json.JSONObject {
        val c = java.net.URL("http://127.0.0.1:${servidor!!.porta}/servidor.example/api/play/$rota")
            .openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(corpo.toByteArray()) }
        return org.json.JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).reader().readText())
    }

    fun digitar(id: Int, texto: String) { Aparelho.tela().findViewById<EditText>(id).setText(texto) }

    fun tocar(id: Int) { Aparelho.tela().findViewById<View>(id).performClick(); Aparelho.seguir() }

    /** From the launcher to the home grid, signing in on the login screen. */
    fun entrar(telefone: String = "11987654321", pin: String = "1234"): HomeActivity {
        Aparelho.ligar()
        digitar(R.id.telefone, telefone)
        digitar(R.id.pin, pin)
        tocar(R.id.entrar)
        return Aparelho.esperar { Aparelho.tela() is HomeActivity } as HomeActivity
    }

    fun dialogo(): AlertDialog = Aparelho.dialogo() as AlertDialog

    fun botao(qual: Int = DialogInterface.BUTTON_POSITIVE) {
        dialogo().getButton(qual).performClick()
        Aparelho.seguir()
    }

    /** The text field of the open dialog. */
    fun campo(): EditText {
        fun achar(v: View): EditText? = v as? EditText
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { achar(g.getChildAt(it)) } }
        return achar(dialogo().window!!.decorView)!!
    }

    /** Picks the item of the open list dialog that starts with [texto]. */
    fun escolher(texto: String) {
        val lista = dialogo().listView
        val i = (0 until lista.adapter.count).first { lista.adapter.getItem(it).toString().startsWith(texto) }
        lista.performItemClick(lista.adapter.getView(i, null, lista), i, i.toLong())
        Aparelho.seguir()
    }

    /** The player's window button, then the picture-in-picture window's Tocar/Pausar action. */
    fun janelinhaTocarPausar() {
        val player = Aparelho.tela()
        tocar(R.id.pip)
        check(player.isInPictureInPictureMode)
        android.app.PendingIntent.getBroadcast(player, 1,
            android.content.Intent("br.com.gartavan.play.PIP_TOCAR_PAUSAR").setPackage(player.packageName),
            android.app.PendingIntent.FLAG_NO_CREATE or android.app.PendingIntent.FLAG_IMMUTABLE)!!.send()
        Aparelho.seguir()
    }

    /** Picks an item of the open popup menu. */
    fun menu(texto: String) {
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val menu = popup.menu
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title.toString().startsWith(texto) }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        Aparelho.seguir()
    }
}
