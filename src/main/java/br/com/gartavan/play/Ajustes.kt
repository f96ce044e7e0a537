package br.com.gartavan.play

import android.content.Context
import android.content.SharedPreferences

/**
 * Ajustes do aparelho — coisas que ficam POR CELULAR, nao por conta.
 */
object Ajustes {
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("ajustes", Context.MODE_PRIVATE)

    /**
     * Se o celular tambem envia (compartilha) os blocos ja baixados. Ligado por
     * padrao. Desligado = o celular so baixa, sem subir nada.
     */
    fun compartilhar(ctx: Context): Boolean = prefs(ctx).getBoolean("compartilhar", true)
    fun definirCompartilhar(ctx: Context, ligado: Boolean) {
        prefs(ctx).edit().putBoolean("compartilhar", ligado).apply()
        // apply() updates the in-memory value at once, so the engine sees the new setting even
        // before it is written to disk.
        TorrentEngine.reaplicarEnvio(ctx)
    }

    // "Meus aparelhos": ids de chaveiro separados por virgula.
    fun meusChaveiros(ctx: Context): List<String> =
        prefs(ctx).getString("meus", "")!!.split(",").filter { it.isNotBlank() }
    /**
     * An id that contains a comma would come back as two ids; an empty list is stored as "" and
     * reads back as empty.
     */
    fun salvarMeusChaveiros(ctx: Context, uids: List<String>) {
        prefs(ctx).edit().putString("meus", uids.joinToString(",")).apply()
    }
}
