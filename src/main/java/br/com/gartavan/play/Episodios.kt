package br.com.gartavan.play

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.Normalizer
import org.json.JSONArray

object Episodios {

    /** Temporada (se houver) e número do episódio deduzidos no nome do arquivo. */
    data class Numero(val temporada: Int?, val episodio: Int)

    /**
     * Número do episódio deduzido SOMENTE a partir do nome do arquivo — funciona offline e não depende
     * da TVmaze. Níveis, do mais específico ao mais genérico:
     *  1. S02E05 / 2x05  → temporada 2, episódio 5
     *  2. "Episódio 04", "EP 04", "Capítulo 04"  → episódio 4 (sem temporada)
     *  3. qualquer número "solto": pega o último candidato (plausível como episódio, não ano/resolução)
     *     — no lugar do primeiro, para preferir o final do nome.
     *  4. null se nada disso apareceu → o chamador usa a posição na lista ordenada.
     */
    fun numeroDe(arquivo: String): Numero? {
        /**
         * The extension is cut before dots become spaces. Underscores also become spaces, because
         * "_" counts as a word character and would block the \b anchors, e.g. "Show_S01E02.mkv" →
         * "Show S01E02".
         */
        val s = arquivo.substringBeforeLast('.').replace('_', ' ').replace('.', ' ')

        // 1) SxxEyy
        Regex("""(?i)\bS(\d{1,2})\s*E(\d{1,4})\b""").find(s)?.let {
            return Numero(it.groupValues[1].toInt(), it.groupValues[2].toInt())
        }
        // 2) 1x05
        Regex("""(?i)\b(\d{1,2})x(\d{1,3})\b""").find(s)?.let {
            return Numero(it.groupValues[1].toInt(), it.groupValues[2].toInt())
        }
        // 3) marcador explícito de episódio/capítulo
        Regex("""(?i)\b(?:epis[oó]dio|episode|ep|cap[ií]tulo|cap)\s*[-#.]?\s*(\d{1,4})""").find(s)?.let {
            return Numero(null, it.groupValues[1].toInt())
        }
        // 4) número "solto": o ÚLTIMO candidato plausível (anos e resoluções são descartados)
        val resolucoes = setOf(480, 720, 1080)
        /**
         * Example: "Desenho 1985 720 07" → 1985 is treated as a year and 720 as a resolution, so 7
         * is returned. Zero and anything from 1930 up never qualify.
         */
        val candidato = Regex("""\b(\d{1,4})\b""").findAll(s)
            .map { it.groupValues[1].toInt() }
            .filter { it in 1..1999 && it !in resolucoes && !(it in 1930..1999) } // descarta anos
            .lastOrNull()
        return if (candidato != null) Numero(null, candidato) else null
    }

    data class Oficial(val temporada: Int, val numero: Int, val nome: String)

    /**
     * Título do episódio exibido no player. Usa o número deduzido e, se a lista oficial estiver
     * disponível, acrescenta o nome real (vindo da TVmaze). Sem lista oficial, mostra só o número —
     * nunca um nome inventado/errado.
     */
    fun titulo(arquivo: String, posicao: Int, oficiais: List<Oficial>): String {
        val info = numeroDe(arquivo)
        /**
         * The position only fills the label. Without a deduced number, no official name is looked
         * up.
         */
        val n = info?.episodio ?: posicao
        val oficial = if (oficiais.isEmpty() || info == null) null
        else if (info.temporada != null) oficiais.find { it.temporada == info.temporada && it.numero == info.episodio }
        else oficiais.getOrNull(info.episodio - 1)
        val base = if (info?.temporada != null) "T${info.temporada} · Episódio ${info.episodio}" else "Episódio $n"
        return if (oficial != null && oficial.nome.isNotBlank()) "$base · ${oficial.nome}" else base
    }

    // --------- cache dos dados oficiais (um arquivo JSON por serial) ---------

    private fun arquivoCache(ctx: Context, serial: String): File {
        val dir = File(ctx.filesDir, "episodios").apply { mkdirs() }
        // Colons are stripped so the serial is usable as a file name.
        return File(dir, serial.replace(":", "") + ".json")
    }

    /** Lista oficial já em cache para o desenho (não baixa). */
    fun salvos(ctx: Context, serial: String): List<Oficial> {
        val f = arquivoCache(ctx, serial)
        if (!f.exists()) return emptyList()
        return try { ler(JSONArray(f.readText())) } catch (e: Exception) { emptyList() }
    }

    fun esquecer(ctx: Context, serial: String) {
        arquivoCache(ctx, serial).delete()
    }

    /**
     * Busca na TVmaze o programa pelo nome do desenho (ajustado pelo ANO quando houver, para acertar
     * reboots) e devolve a lista oficial (temporada, número, nome).
     * Cacheia o resultado como JSON cru. Chamar em thread de IO. Devolve lista vazia em caso de falha.
     */
    fun buscar(ctx: Context, serial: String, nomeDesenho: String): List<Oficial> {
        // Only a non-empty cache skips the network, so a cached empty list is fetched again.
        salvos(ctx, serial).let { if (it.isNotEmpty()) return it }

        return try {
            val ano = Regex("\\b(19|20)\\d{2}\\b").find(nomeDesenho)?.value
            val nome = nomeDesenho.replace(Regex("\\b(19|20)\\d{2}\\b"), "").trim()
            val busca = URLEncoder.encode(nome, "UTF-8")
            val json = texto("https://api.tvmaze.com/search/shows?q=$busca")
            val resultados = JSONArray(json)

            val alvo = normal(nome)
            val candidatos = (0 until resultados.length()).map { resultados.getJSONObject(it).getJSONObject("show") }
                .filter { val n = normal(it.optString("name")); n.contains(alvo) || alvo.contains(n) }
                // se o nome traz ano, prefere a edição cuja estreia é naquele ano
                .let { l -> if (ano != null) l.sortedByDescending { it.optString("premiered").startsWith(ano) } else l }

            val show = candidatos.firstOrNull() ?: return emptyList()
            val eps = JSONArray(texto("https://api.tvmaze.com/shows/${show.getInt("id")}/episodes"))
            // The raw JSON is cached, so ler filters again on every read.
            arquivoCache(ctx, serial).writeText(eps.toString())
            ler(eps)
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun ler(arr: JSONArray): List<Oficial> =
        (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { !it.isNull("number") && it.optString("type", "regular") == "regular" }
            .map { Oficial(it.optInt("season"), it.optInt("number"), it.optString("name")) }
            .sortedWith(compareBy({ it.temporada }, { it.numero }))

    private fun texto(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10000; c.readTimeout = 15000
        c.setRequestProperty("User-Agent", "GartaVanPlay/0.1 (app Android)")
        // Disconnects even when reading throws. Errors reach buscar's catch.
        try { return c.inputStream.bufferedReader().use { it.readText() } } finally { c.disconnect() }
    }

    /**
     * Example: "Épisódio!" → "episodio".
     */
    private fun normal(s: String): String =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}"), "").replace(Regex("[^a-z0-9]"), "")
}
