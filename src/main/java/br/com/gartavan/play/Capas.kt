/*
 * Finds a cover image for a show by its name, downloads it and keeps it in an app-private "capas"
 * folder, one file per serial. buscar builds an ordered list of candidate URLs from TVmaze, then
 * Portuguese and English Wikipedia. It skips pular entries, downloads the next one and writes it
 * to the file that arquivo names. tem, bitmap and apagar then check, decode or delete that same
 * file. Every request goes through abrir, so texto and baixar share its timeouts and User-Agent,
 * and each call blocks until the network answers.
 */
package br.com.gartavan.play

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Capas dos desenhos, por **nome**, em fontes abertas: TVmaze e Wikipédia.
 * Salva em arquivos internos.
 */
object Capas {

    fun arquivo(ctx: Context, serial: String): File {
        val dir = File(ctx.filesDir, "capas").apply { mkdirs() }
        // Colons are dropped, so "AB:CD" becomes "ABCD.jpg", and serials that differ only in
        // colons share one file.
        val nome = serial.replace(":", "") + ".jpg"
        return File(dir, nome)
    }

    fun tem(ctx: Context, serial: String): Boolean {
        val f = arquivo(ctx, serial)
        // An empty file counts as having no cover.
        return f.exists() && f.length() > 0
    }

    /** Carrega a capa reduzida para perto de [larguraPx] (não estoura a memória). */
    fun bitmap(ctx: Context, serial: String, larguraPx: Int): Bitmap? {
        val f = arquivo(ctx, serial)
        if (!f.exists()) return null

        // The first decode reads only the dimensions. escala then doubles while half the width
        // still reaches larguraPx: for outWidth 1000 and larguraPx 200 it goes 1→2→4 and stops at
        // 8 (125 < 200), giving an image about 250 px wide.
        val opcoes = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.absolutePath, opcoes)
        var escala = 1
        while (opcoes.outWidth / (escala * 2) >= larguraPx) escala *= 2

        return BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply {
            inSampleSize = escala
        })
    }

    fun apagar(ctx: Context, serial: String) {
        arquivo(ctx, serial).delete()
    }

    /**
     * Busca e salva a capa do [nome]. [pular] tenta a 2ª, 3ª opção da lista
     * de candidatas.
     * Devolve true se achou e baixou.
     */
    fun buscar(ctx: Context, serial: String, nome: String, pular: Int = 0): Boolean {
        val candidatos = candidatos(nome)
        // When pular reaches past the end of the list, or there are no candidates, nothing is
        // downloaded.
        val url = candidatos.drop(pular).firstOrNull() ?: return false
        return try {
            val bytes = baixar(url)
            // descarta imagem pequena demais
            if (bytes.size < 2000) return false
            // Overwrites any earlier cover for this serial.
            arquivo(ctx, serial).writeBytes(bytes)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** URLs de capa por ordem de preferência. */
    private fun candidatos(nomeCompleto: String): List<String> {
        // separa o ano do nome pra não jogar o número dentro da busca
        val ano = Regex("\\b(19|20)\\d{2}\\b").find(nomeCompleto)?.value
        // Removes every four-digit 19xx or 20xx year, but only the first one found is kept as ano.
        // For example, "Shushoo 2011" gives nome "Shushoo" and ano "2011".
        val nome = nomeCompleto.replace(Regex("\\b(19|20)\\d{2}\\b"), "").trim()

        val lista = mutableListOf<String>()
        // Each source fails on its own without losing the others. distinct keeps the first
        // occurrence, so the preference order holds.
        try { lista += tvmaze(nome, ano) } catch (e: Exception) {}
        try { lista += wikipedia("pt", nome, ano) } catch (e: Exception) {}
        try { lista += wikipedia("en", nome, ano) } catch (e: Exception) {}
        return lista.distinct()
    }

    // ---------- TVmaze ----------

    private fun tvmaze(nome: String, ano: String?): List<String> {
        val json = texto("https://api.tvmaze.com/search/shows?q=${enc(nome)}")
        val itens = JSONArray(json)
        val alvo = normal(nome)

        // An item without "show" throws, and the TVmaze results are then dropped by the catch in
        // candidatos.
        val shows = (0 until itens.length()).map { itens.getJSONObject(it).getJSONObject("show") }
        // Sorting by a boolean puts shows that premiered in ano first and otherwise keeps the
        // search order.
        val escolhidos = shows
            // só aceita quando o nome bate, pra não trazer capa errada de outro desenho
            .filter { normal(it.optString("name")).let { n -> n.contains(alvo) || alvo.contains(n) } }
            .filter { it.optJSONObject("image") != null }
            .sortedByDescending { ano != null && it.optString("premiered").startsWith(ano) }

        // Keeps only image URLs that start with http.
        return escolhidos.mapNotNull { it.optJSONObject("image")?.optString("original")?.takeIf { s -> s.startsWith("http") } }
    }

    // ---------- Wikipédia ----------

    private fun wikipedia(lang: String, nome: String, ano: String?): List<String> {
        val achados = mutableListOf<String>()

        // direto pela página que tem esse nome
        resumoImagem(lang, nome)?.let { achados += it }

        // busca mais ampla (ex.: "Shushoo série animada 2011")
        val termo = listOfNotNull(nome, if (lang == "pt") "série animada" else "animated series", ano).joinToString(" ")
        // srlimit=3 caps the wider search at three page titles.
        val titulos = JSONObject(texto("https://$lang.wikipedia.org/w/api.php?action=query&list=search&format=json&srlimit=3&srsearch=${enc(termo)}"))
            .optJSONObject("query")?.optJSONArray("search") ?: JSONArray()
        val alvo = normal(nome)
        for (i in 0 until titulos.length()) {
            val titulo = titulos.getJSONObject(i).optString("title")
            // Only the first six normalized characters must match. An empty name matches every
            // title.
            if (normal(titulo).contains(alvo.take(6))) resumoImagem(lang, titulo)?.let { achados += it }
        }
        return achados
    }

    private fun resumoImagem(lang: String, titulo: String): String? = try {
        // URLEncoder turns spaces into "+", but a path segment needs "%20".
        val json = JSONObject(texto("https://$lang.wikipedia.org/api/rest_v1/page/summary/${enc(titulo).replace("+", "%20")}"))
        // Prefers the full-size image and falls back to the thumbnail.
        json.optJSONObject("originalimage")?.optString("source")
            ?: json.optJSONObject("thumbnail")?.optString("source")
    } catch (e: Exception) {
        null
    }

    // ---------- http básico ----------

    private fun abrir(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("User-Agent", "GartaVanPlay/0.1 (app Android; capas por nome)")
        }

    private fun texto(url: String): String {
        // disconnect runs in finally, so the connection is released even when the read throws.
        val c = abrir(url)
        return try {
            c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            c.disconnect()
        }
    }

    private fun baixar(url: String): ByteArray {
        val c = abrir(url)
        return try {
            c.inputStream.use { it.readBytes() }
        } finally {
            c.disconnect()
        }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Lowercases, strips accents and keeps only a–z and 0–9, so "Café Ñ-2" becomes "cafen2".
     */
    private fun normal(s: String): String =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}"), "")
            .replace(Regex("[^a-z0-9]"), "")
}
