package br.com.gartavan.play

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Chaveiros NFC: cada chip guarda uma URL curta com o magnet encurtado no
 * fragmento. Leitura aceita o formato antigo (magnet) e o novo (fragmento).
 */
object Chaveiro {

    /** URL base gravada no chaveiro. */
    const val BASE = "https://chaveiro.example/k"

    data class Leitura(
        val serial: String,
        val link: String?,    // magnet guardado no chaveiro
        val nome: String?,    // nome opcional associado ao chip
        val capacidade: Int,  // tamanho maximo NDEF em bytes
        val gravavel: Boolean,
    )

    /**
     * Each byte becomes two uppercase hex digits, and Java's formatter maps a negative Byte to
     * 00–FF. For example, bytes 0x04 and 0xA1 give "04:A1". This string is the key in every
     * preferences file.
     */
    fun serialDe(tag: Tag): String =
        tag.id.joinToString(":") { "%02X".format(it) }

    /** Lê chip, serial e link já gravado (se houver). Bloqueante — IO. */
    fun ler(tag: Tag): Leitura {
        val serial = serialDe(tag)
        val ndef = Ndef.get(tag)
        if (ndef == null) {
            // chip em branco ainda sem formato NDEF
            return Leitura(serial, null, null, 0, gravavel = NdefFormatable.get(tag) != null)
        }
        try {
            ndef.connect()
            // The outer catch covers reading the message itself, the inner one each record. Any
            // failure leaves url null, so link and name come back null rather than throwing.
            val url = try { ndef.ndefMessage?.records?.firstNotNullOfOrNull {
                // primeiro registro que o Android consegue ler como Uri
                try { it.toUri() } catch (_: Exception) { null }
            } } catch (_: Exception) { null }
            return Leitura(serial, linkDeUri(url), nomeDeUri(url), ndef.maxSize, ndef.isWritable)
        } finally {
            try { ndef.close() } catch (_: Exception) {}
        }
    }

    /** magnet direto ou o magnet embutido no fragmento da URL curta. */
    fun linkDeUri(uri: Uri?): String? {
        if (uri == null) return null
        if (uri.scheme == "magnet") return uri.toString()
        val frag = uri.encodedFragment ?: return null
        val m = frag.split("&").firstOrNull { it.startsWith("m=") } ?: return null
        // The fragment is split on & before decoding. This works because uriPara encodes & inside
        // values. An empty or blank m= gives null.
        return URLDecoder.decode(m.removePrefix("m="), "UTF-8").takeIf { it.isNotBlank() }
    }

    /** Nome associado ao chip, lido do parametro n= do fragmento. */
    fun nomeDeUri(uri: Uri?): String? {
        val n = uri?.encodedFragment?.split("&")?.firstOrNull { it.startsWith("n=") }
            ?.removePrefix("n=")?.let { URLDecoder.decode(it, "UTF-8").trim() }
        return n?.takeIf { it.isNotBlank() }
    }

    /** Encurta o magnet: hash + nome curto (ate 40 chars). */
    fun encurtar(link: String): String {
        val l = link.trim()
        if (!l.startsWith("magnet:", ignoreCase = true)) return l
        val qs = l.substringAfter('?').split("&")
        // Only the first xt= is kept, copied as is. Trackers and other parameters are dropped. For
        // example, "magnet:?xt=X&dn=A.B&tr=T" becomes "magnet:?xt=X&dn=A.B".
        val xt = qs.firstOrNull { it.startsWith("xt=") } ?: return l
        val dn = qs.firstOrNull { it.startsWith("dn=") }
            ?.let { URLDecoder.decode(it.removePrefix("dn="), "UTF-8").take(40) }
        val dnPart = dn?.let { "&dn=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
        return "magnet:?$xt$dnPart"
    }

    /** URL curta: o link vai no fragmento #m= e o nome em &n=. */
    fun uriPara(link: String?, nome: String? = null): String {
        // A blank link writes the bare BASE. With no fragment, reading it back yields a null link.
        if (link.isNullOrBlank()) return BASE
        var uri = BASE + "#m=" + URLEncoder.encode(encurtar(link.trim()), "UTF-8")
        if (!nome.isNullOrBlank())
            uri += "&n=" + URLEncoder.encode(nome.trim().take(40), "UTF-8")
        return uri
    }

    /**
     * Grava a URL curta do link. Retorna o tamanho da mensagem gravada em bytes.
     */
    fun gravar(tag: Tag, link: String?, nome: String? = null): Int {
        val msg = NdefMessage(arrayOf(NdefRecord.createUri(uriPara(link, nome))))
        // This is the size of the whole serialized message, record header included. It is checked
        // against maxSize only on the already formatted path below.
        val tamanho = msg.toByteArray().size

        val ndef = Ndef.get(tag)
        if (ndef != null) {
            try {
                ndef.connect()
                if (!ndef.isWritable) throw IllegalStateException("Este chaveiro esta travado contra gravacao.")
                if (tamanho > ndef.maxSize)
                    throw IllegalStateException("Nao cabe: precisa de $tamanho bytes e o chip tem ${ndef.maxSize}.")
                ndef.writeNdefMessage(msg)
            } finally {
                try { ndef.close() } catch (_: Exception) {}
            }
            return tamanho
        }

        // chip sem NDEF: formata e grava de uma vez
        val formatavel = NdefFormatable.get(tag)
            ?: throw IllegalStateException("Este chip nao aceita gravacao NDEF.")
        try {
            formatavel.connect()
            // The chip is formatted and the message written in one step, with no capacity check
            // beforehand.
            formatavel.format(msg)
        } finally {
            try { formatavel.close() } catch (_: Exception) {}
        }
        return tamanho
    }

    // ---------------------------------------------------------------------
    // Mapa serial -> link no celular
    // ---------------------------------------------------------------------

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("slots", Context.MODE_PRIVATE)

    fun slot(ctx: Context, serial: String): String? = prefs(ctx).getString(serial, null)

    fun guardarSlot(ctx: Context, serial: String, link: String) {
        prefs(ctx).edit().putString(serial, link.trim()).apply()
    }

    fun limparSlot(ctx: Context, serial: String) {
        prefs(ctx).edit().remove(serial).apply()
        // Clearing a slot also removes the chip's nickname. Confirmations are kept.
        ctx.getSharedPreferences("nomes", Context.MODE_PRIVATE).edit().remove(serial).apply()
    }

    // ---------------------------------------------------------------------
    // Nome opcional do chip (apelido).
    // ---------------------------------------------------------------------

    fun nome(ctx: Context, serial: String): String? =
        ctx.getSharedPreferences("nomes", Context.MODE_PRIVATE).getString(serial, null)

    fun definirNome(ctx: Context, serial: String, nome: String) {
        ctx.getSharedPreferences("nomes", Context.MODE_PRIVATE).edit()
            .putString(serial, nome.trim()).apply()
    }

    /** Nome do magnet com tralha de scene podada: tudo entre []/() some,
     *  separadores viram espaco e as tags de qualidade saem. Capado em 40
     *  chars; se nada sobrar, usa o nome bruto. */
    fun nomeDoTorrent(bruto: String): String {
        var s = bruto
            .replace(Regex("""\[[^]]*]|\([^)]*\)"""), " ")
            .replace(Regex("""[._]+"""), " ")
        // tags so com limite de palavra: nao engole palavra que comeca com
        // a tag nem tag embutida em outra palavra
        s = s.replace(
            Regex("""(?i)\b(480p|720p|1080p|2160p|x264|x265|h264|h265|hevc|xvid|divx|dvdrip|webrip|web-dl|bluray|brrip|hdtv|dublado|legendado|dual audio|completo|complete|pt-br|ptbr)\b"""),
            " "
        )
        s = s.replace(Regex("""\s+"""), " ").trim()
        // The cut is applied after the fallback, so the raw name is limited to 40 chars as well.
        return s.ifBlank { bruto }.take(40)
    }

    // ---------------------------------------------------------------------
    // Confirmacao online por serial — libera o uso offline por OFFLINE_DIAS.
    // ---------------------------------------------------------------------

    private const val OFFLINE_DIAS = 7

    /** Marca o serial como confirmado agora. */
    fun confirmado(ctx: Context, serial: String) {
        ctx.getSharedPreferences("confirmados", Context.MODE_PRIVATE).edit()
            .putLong(serial, System.currentTimeMillis()).apply()
    }

    /** Confirmado nos ultimos OFFLINE_DIAS dias. */
    fun valeOffline(ctx: Context, serial: String): Boolean {
        val t = ctx.getSharedPreferences("confirmados", Context.MODE_PRIVATE)
            .getLong(serial, 0L)
        // 24L forces Long arithmetic. 7 days comes to 604,800,000 ms. A stored 0 means the serial
        // was never confirmed, so it never counts as valid offline.
        return t > 0 && System.currentTimeMillis() - t < OFFLINE_DIAS * 24L * 60 * 60 * 1000
    }

    /** Apaga todas as confirmacoes. */
    fun esquecerConfirmacoes(ctx: Context) {
        ctx.getSharedPreferences("confirmados", Context.MODE_PRIVATE).edit().clear().apply()
    }
}
