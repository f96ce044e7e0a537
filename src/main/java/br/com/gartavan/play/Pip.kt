package br.com.gartavan.play

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Rational
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Modo de imagem-em-imagem do player.
 *
 * A janela tem botoes de acao ("remote actions"). Aqui o unico botao e Tocar/Pausar.
 */
class Pip(
    private val act: AppCompatActivity,
    private val tocando: () -> Boolean,
    private val alternar: () -> Unit,
) {
    /**
     * The receiver filter and the PendingIntent must use this same string, or the button press
     * never arrives.
     */
    private val acao = "br.com.gartavan.play.PIP_TOCAR_PAUSAR"

    /** O botao dentro da janela chega aqui. */
    private val receptor = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            alternar()
            // Refreshes after toggling so the icon and label show the new state.
            atualizar()
        }
    }

    fun registrar() {
        // Not exported, so only broadcasts from this app reach it. The PendingIntent sets the
        // package for that reason.
        ContextCompat.registerReceiver(
            act, receptor, IntentFilter(acao), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    fun desregistrar() {
        // Unregistering a receiver that is not registered throws. Ignoring it lets this run more
        // than once.
        try { act.unregisterReceiver(receptor) } catch (e: Exception) { /* ja saiu */ }
    }

    private fun params(): PictureInPictureParams {
        // Read once so the icon and the label agree.
        val tocandoAgora = tocando()

        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent on every
        // refresh.
        val pi = PendingIntent.getBroadcast(
            act, 1, Intent(acao).setPackage(act.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val botao = RemoteAction(
            Icon.createWithResource(act, if (tocandoAgora) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play),
            if (tocandoAgora) "Pausar" else "Tocar",
            if (tocandoAgora) "Pausar" else "Tocar",
            pi,
        )

        return PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .setActions(listOf(botao))
            .apply {
                // Entrada automatica so existe a partir do Android 12.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setAutoEnterEnabled(tocando())
            }
            .build()
    }

    /** Atualiza o botao da janela conforme o estado atual. */
    fun atualizar() {
        // If picture-in-picture is unavailable, the exception is ignored and nothing changes.
        try { act.setPictureInPictureParams(params()) } catch (e: Exception) { /* so tentativa */ }
    }

    fun entrar() {
        try { act.enterPictureInPictureMode(params()) } catch (e: Exception) { /* so tentativa */ }
    }

    /** Ao sair do app: antes do Android 12, so vira janelinha se estiver tocando. */
    fun aoSairDoApp() {
        // From Android 12 on, entry is automatic through setAutoEnterEnabled in params().
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && tocando()) entrar()
    }
}
