// Stand-in for the phone around the app under Robolectric: it starts activities from their
// intents as Android's activity manager would (the launcher's, then each one the app starts),
// finishes and destroys them, keeps the main looper turning while the app's threads work, and
// shows the screen: its visible texts and a PNG drawn with Robolectric's native graphics. After a
// test it ends the app's process, so that the next test starts a fresh one.
package stubs

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.nfc.NfcAdapter
import android.os.Looper
import android.os.StatFs
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ComponentController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

object Aparelho {
    val pilha = ArrayList<ActivityController<out Activity>>()

    fun app() = RuntimeEnvironment.getApplication()

    /** Sets the phone's free storage. */
    fun espacoLivre(bytes: Long) {
        val blocos = (bytes / 4096).toInt()
        ShadowStatFs.registerStats(app().filesDir, blocos, blocos, blocos)
    }

    /** The top activity. */
    fun tela(): Activity = pilha.last().get()

    /** Starts the app as the launcher does. */
    fun ligar(): Activity {
        // This phone has NFC.
        shadowOf(app().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // and 8 GB free.
        if (StatFs(app().filesDir.path).availableBytes == 0L) espacoLivre(8L shl 30)
        pilha.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        pilha.clear()
        abrir(app().packageManager.getLaunchIntentForPackage(app().packageName)!!)
        return seguir()!!
    }

    /**
     * Ends the app's process, as Android does when the test is over: no activity is destroyed, and
     * the threads that run the app's code (or the libVLC stand-in's) stop where they are, so none
     * of them posts to the main looper or calls the server once the next test has begun.
     */
    @Suppress("DEPRECATION")
    fun desligar() {
        fun doApp(t: Thread, frames: Array<StackTraceElement>) = t != Thread.currentThread() &&
            frames.any { it.className.startsWith("br.com.gartavan.play.") || it.className.startsWith("org.videolan.") }
        // A thread blocked in native code dies when it comes back; one that caught the first stop
        // (runCatching catches Throwable) gets another.
        repeat(3) {
            val vivas = Thread.getAllStackTraces().filter { (t, f) -> doApp(t, f) }.keys
            vivas.forEach { it.stop() }
            val fim = System.currentTimeMillis() + 200
            vivas.forEach { it.join(maxOf(1, fim - System.currentTimeMillis())) }
        }
        pilha.clear()
    }

    /** Delivers [i] as Android would: a new activity on top, or onNewIntent for a singleTop one. */
    fun abrir(i: Intent) {
        val nome = i.component?.className ?: app().packageManager.resolveActivity(i, 0)!!.activityInfo.name
        if (i.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            pilha.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
            pilha.clear()
        }
        val topo = pilha.lastOrNull()
        if (topo != null && topo.get().javaClass.name == nome && !topo.get().isFinishing) {
            topo.pause().newIntent(i).resume()
            // As on a phone, a recreate() keeps the intent that onNewIntent left on the activity.
            ComponentController::class.java.getDeclaredField("intent").apply { isAccessible = true }.set(topo, topo.get().intent)
            return
        }
        if (topo != null && !topo.get().isFinishing) topo.pause()
        @Suppress("UNCHECKED_CAST")
        val c = Robolectric.buildActivity(Class.forName(nome) as Class<Activity>, i)
        pilha += c
        c.create()
        // An activity that finishes in onCreate goes straight to onDestroy, as on a phone.
        if (!c.get().isFinishing) c.start().postCreate(null).resume().visible()
        if (topo != null && !topo.get().isFinishing) topo.stop()
    }

    /**
     * Turns the main looper and follows what the app started or finished until nothing moves;
     * gives the top activity, or null when the app has closed.
     */
    fun seguir(): Activity? {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val proxima = shadowOf(app()).nextStartedActivity
            if (proxima != null) { abrir(proxima); continue }
            val fim = pilha.lastOrNull { it.get().isFinishing } ?: break
            val eraTopo = fim == pilha.last()
            if (!fim.get().isDestroyed) {
                if (eraTopo) fim.pause()
                fim.stop().destroy()
            }
            pilha.remove(fim)
            if (eraTopo && pilha.isNotEmpty()) pilha.last().restart().resume()
        }
        return pilha.lastOrNull()?.get()
    }

    /** The person leaves the app (Home button) and comes back to it. */
    fun sairEVoltar(): Activity {
        pilha.last().pause().stop()
        pilha.last().restart().resume()
        return seguir()!!
    }

    /**
     * Taps [chip] on the back of the phone: to the reader-mode callback of the screen in front,
     * or, with none, as the NDEF_DISCOVERED (or TAG_DISCOVERED) intent that Android sends.
     */
    fun encostar(chip: Chip): Activity {
        val tag = chip.tag()
        val nfc = shadowOf(NfcAdapter.getDefaultAdapter(app()))
        if (nfc.isInReaderMode) {
            nfc.dispatchTagDiscovered(tag)
        } else {
            val msg = chip.mensagem()
            val i = Intent(if (msg != null) NfcAdapter.ACTION_NDEF_DISCOVERED else NfcAdapter.ACTION_TAG_DISCOVERED)
                .setPackage(app().packageName)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, chip.id)
            msg?.let { i.data = it.records[0].toUri(); i.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(it)) }
            abrir(i)
        }
        return seguir()!!
    }

    /** Presses Back on the top activity. */
    fun voltar(): Activity? { tela().onBackPressed(); return seguir() }

    /** Waits (turning the looper) until [pronto] holds; fails after [ms]. */
    fun esperar(ms: Long = 20_000, pronto: () -> Boolean): Activity {
        val fim = System.currentTimeMillis() + ms
        while (true) {
            seguir()
            if (pronto()) return tela()
            check(System.currentTimeMillis() < fim) { "esperou ${ms} ms; na tela: ${textos()}" }
            Thread.sleep(20)
        }
    }

    fun dialogo(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** What a person sees: the texts of the top screen and of an open dialog, and the last toast. */
    fun textos(): List<String> {
        val r = ArrayList<String>()
        fun juntar(v: View) {
            if (!v.isShown) return
            if (v is TextView) {
                val t = if (v is EditText && v.text.isEmpty()) v.hint?.let { "[$it]" } else v.text
                if (!t.isNullOrBlank()) r += t.toString()
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) juntar(v.getChildAt(i))
        }
        if (pilha.isNotEmpty()) juntar(tela().window.decorView)
        dialogo()?.window?.decorView?.let { juntar(it) }
        ShadowToast.getTextOfLatestToast()?.let { r += "toast: $it" }
        return r
    }

    /** Draws the top screen, with an open dialog over it, into a PNG. */
    fun foto(arquivo: File) {
        val tela = tela().window.decorView
        val bmp = Bitmap.createBitmap(maxOf(tela.width, 1), maxOf(tela.height, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        tela.draw(canvas)
        dialogo()?.window?.decorView?.let { d ->
            canvas.save()
            canvas.translate((tela.width - d.width) / 2f, (tela.height - d.height) / 2f)
            d.draw(canvas)
            canvas.restore()
        }
        arquivo.parentFile?.mkdirs()
        arquivo.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
