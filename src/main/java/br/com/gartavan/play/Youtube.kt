package br.com.gartavan.play

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Helpers dos conteúdos do YouTube da lista.
 */
object Youtube {
    const val PREFIXO = "yt:"

    /** chaves de YouTube são "yt:" seguido do id */
    fun ehYoutube(chave: String) = chave.startsWith(PREFIXO)
    /**
     * A key with a non-numeric id yields 0.
     */
    fun idDe(chave: String) = chave.removePrefix(PREFIXO).toIntOrNull() ?: 0

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("youtube", Context.MODE_PRIVATE)

    /** salva a lista baixada */
    fun salvar(ctx: Context, arr: JSONArray) {
        prefs(ctx).edit().putString("lista", arr.toString()).apply()
    }

    fun lista(ctx: Context): List<JSONObject> {
        val arr = try {
            // Stored text that is corrupt or missing yields an empty list instead of throwing.
            JSONArray(prefs(ctx).getString("lista", "[]"))
        } catch (e: Exception) {
            JSONArray()
        }
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    /**
     * An entry without chaveiroId becomes "yt:0".
     */
    fun chaves(ctx: Context) = lista(ctx).map { "$PREFIXO${it.optInt("chaveiroId")}" }

    fun serie(ctx: Context, chave: String): JSONObject? {
        val id = idDe(chave)
        // If ids repeat, the first matching entry wins.
        return lista(ctx).firstOrNull { it.optInt("chaveiroId") == id }
    }

    /**
     * Garante a capa em cache, na ordem:
     * 1. capa explícita da lista (URL no campo capa);
     * 2. busca pelo título+ano (via Capas.buscar).
     * Síncrono.
     */
    fun baixarCapa(ctx: Context, chave: String) {
        // A cached cover skips all network work.
        if (Capas.tem(ctx, chave)) return
        val obj = serie(ctx, chave) ?: return

        // 1) capa explícita da lista
        val url = obj.optString("capa").takeIf { it.startsWith("http") }
        if (url != null) {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 15000
                val bytes = conn.inputStream.use { it.readBytes() }
                conn.disconnect()
                // A body of 1000 bytes or less is not cached and falls through to the title
                // search.
                if (bytes.size > 1000) {
                    Capas.arquivo(ctx, chave).writeBytes(bytes)
                    return
                }
            } catch (e: Exception) {
                // falhou — tenta a busca pelo título
            }
        }

        // 2) busca a capa pelo título (+ ano)
        val titulo = obj.optString("titulo").takeIf { it.isNotBlank() } ?: return
        // A missing or zero year leaves the query as the title alone.
        val ano = obj.optInt("ano").takeIf { it > 0 }
        val query = if (ano != null) "$titulo $ano" else titulo
        Capas.buscar(ctx, chave, query)
    }
}
