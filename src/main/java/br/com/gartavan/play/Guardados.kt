package br.com.gartavan.play

import android.content.Context
import android.os.StatFs
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.libtorrent4j.TorrentInfo

/**
 * Guarda um episódio para o usuário assistir depois, sem internet.
 *
 * Fica em duas pontas:
 *   - o arquivo em si, na pasta de arquivos privados do app (`guardados/`),
 *   - um registro nas preferências `guardados`, que diz o que está dentro.
 *
 * Cada episódio guardado traz em si o caminho do arquivo dentro do torrent,
 * que é também onde ele fica dentro de `guardados/`.
 */
object Guardados {

    data class Item(
        val hash: String,
        val indice: Int,
        val nome: String,
        val tamanho: Long,
        /** Caminho relativo à pasta `guardados/` — onde o arquivo está no celular. */
        val caminho: String,
        /** Serial do chaveiro de quando o episódio entrou em guardados. */
        val serial: String?,
        var completo: Boolean,
    ) {
        val chave: String get() = "$hash:$indice"

        /** O arquivo de verdade, dentro de `guardados/`. */
        fun arquivo(ctx: Context): File = File(pasta(ctx), caminho)

        /**
         * A null serial is stored as an empty string; `lista` turns a blank serial back into null.
         */
        fun json(): JSONObject = JSONObject()
            .put("hash", hash).put("indice", indice).put("nome", nome)
            .put("tamanho", tamanho).put("caminho", caminho)
            .put("serial", serial ?: "").put("completo", completo)
    }

    /**
     * Creates the folder on every call, so callers can write into it without checking.
     */
    fun pasta(ctx: Context): File = File(ctx.filesDir, "guardados").apply { mkdirs() }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("guardados", Context.MODE_PRIVATE)

    @Synchronized
    fun lista(ctx: Context): List<Item> {
        // With nothing saved yet, the list starts empty.
        val arr = JSONArray(prefs(ctx).getString("itens", "[]"))
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            // `serial` and `completo` are read with `opt*`, so an entry without them still loads,
            // with a null serial and `completo` false.
            Item(
                it.getString("hash"), it.getInt("indice"), it.getString("nome"),
                it.getLong("tamanho"), it.getString("caminho"),
                it.optString("serial").ifBlank { null }, it.optBoolean("completo"),
            )
        }
    }

    @Synchronized
    private fun salvar(ctx: Context, itens: List<Item>) {
        // `apply()` writes to disk in the background, but the change is visible in memory at once,
        // so the next `lista` already sees it.
        prefs(ctx).edit()
            .putString("itens", JSONArray(itens.map { it.json() }).toString())
            .apply()
    }

    fun achar(ctx: Context, hash: String, indice: Int): Item? =
        lista(ctx).find { it.hash == hash && it.indice == indice }

    /** Os episódios que já estão guardados de um determinado torrent. */
    fun indicesDo(ctx: Context, hash: String): Set<Int> =
        lista(ctx).filter { it.hash == hash }.map { it.indice }.toSet()

    /**
     * Registra um episódio em guardados e grava o `.torrent` de origem na
     * pasta. Se o episódio já está guardado, não faz nada.
     */
    fun adicionar(
        ctx: Context,
        info: TorrentInfo,
        bytesTorrent: ByteArray,
        indice: Int,
        serial: String?,
    ) {
        // Episodes are keyed by this hash together with the file index, the same pair that `chave`
        // and `achar` use.
        val hash = TorrentEngine.hashDe(info)
        // An episode that is already saved leaves both the list and the `.torrent` file untouched.
        if (achar(ctx, hash, indice) != null) return

        // There is one `.torrent` per hash, shared by every saved episode of that torrent.
        File(pasta(ctx), "$hash.torrent").writeBytes(bytesTorrent)

        val files = info.files()
        salvar(
            ctx, lista(ctx) + Item(
                hash = hash,
                indice = indice,
                nome = files.fileName(indice),
                tamanho = files.fileSize(indice),
                caminho = files.filePath(indice),
                serial = serial,
                completo = false,
            )
        )
    }

    /** Marca o episódio como completo, se ainda não estava. */
    fun marcarCompleto(ctx: Context, hash: String, indice: Int) {
        val itens = lista(ctx)
        val item = itens.find { it.hash == hash && it.indice == indice } ?: return
        // If it is already complete, nothing is written.
        if (item.completo) return
        // `item` belongs to the list just read, so changing it here and saving that list writes
        // the change back.
        item.completo = true
        salvar(ctx, itens)
    }

    fun apagar(ctx: Context, item: Item) {
        TorrentEngine.esquecerGuardado(ctx, item)
        item.arquivo(ctx).delete()
        // Removes by `chave`, so every entry with the same hash and index goes, even duplicates.
        val restantes = lista(ctx).filterNot { it.chave == item.chave }
        salvar(ctx, restantes)
        // O `.torrent` vai junto com o último episódio dele.
        if (restantes.none { it.hash == item.hash }) {
            File(pasta(ctx), "${item.hash}.torrent").delete()
        }
    }

    /** O `.torrent` de origem, ou null se não existir ou não puder ser lido. */
    fun torrentSalvo(ctx: Context, hash: String): TorrentInfo? {
        val f = File(pasta(ctx), "$hash.torrent")
        if (!f.exists()) return null
        // A damaged file that cannot be decoded is treated like a missing one.
        return try { TorrentInfo.bdecode(f.readBytes()) } catch (_: Exception) { null }
    }

    /** Bytes livres no armazenamento interno do app. */
    fun espacoLivre(ctx: Context): Long = StatFs(ctx.filesDir.absolutePath).availableBytes
}
