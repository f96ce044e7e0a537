package br.com.gartavan.play

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.libtorrent4j.Priority
import org.libtorrent4j.SessionHandle
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.swig.remove_flags_t
import org.libtorrent4j.swig.settings_pack
import org.libtorrent4j.swig.torrent_flags_t

/** Núcleo de torrent (libtorrent4j). Baixa de verdade, com pedaços na ordem do vídeo (sequencial). */
object TorrentEngine {

    /** Trackers públicos para ajudar a achar quem tem o arquivo. */
    private val RASTREADORES = listOf(
        "udp://tracker.opentrackr.org:1337/announce",
        "udp://open.stealth.si:80/announce",
        "udp://tracker.torrent.eu.org:451/announce",
        "udp://exodus.desync.com:6969/announce",
        "udp://open.demonii.com:1337/announce",
        "udp://tracker.openbittorrent.com:6969/announce",
        "https://tracker.gbitt.info:443/announce",
    )

    private val EXTENSOES_VIDEO = setOf(
        "mp4", "m4v", "mkv", "avi", "mov", "webm", "ogv", "mpg", "mpeg", "wmv", "flv", "ts"
    )

    /** Arquivos menores que isto provavelmente não são o vídeo principal do pacote. */
    private const val TAMANHO_MINIMO = 50L * 1024 * 1024

    // Trechos do nome que indicam peça de propaganda, não o episódio/filme.
    private val LIXO = Regex("""(?i)\b(sample|amostra|trailer|propaganda|promo|teaser|leia[ -]?me|readme)\b""")

    private var sessao: SessionManager? = null

    /** Pastinha temporária (cache) para quem não guardou a temporada nem pediu para Continuar. */
    fun pastaDownloads(ctx: Context): File =
        File(ctx.cacheDir, "torrents").apply { mkdirs() }

    @Synchronized
    fun sessao(): SessionManager {
        // The session is created once, on first use, and reused after that. The @Synchronized lock
        // stops two threads from starting two sessions. DHT and LSD go into the SessionParams
        // before start(), so the session starts with them on.
        sessao?.let { return it }
        // Configura a rede ANTES de subir: DHT e descoberta local (LSD) ligados, com os nós de partida do DHT.
        val pack = SettingsPack().apply {
            setBoolean(settings_pack.bool_types.enable_dht.swigValue(), true)
            setBoolean(settings_pack.bool_types.enable_lsd.swigValue(), true)
            setString(
                settings_pack.string_types.dht_bootstrap_nodes.swigValue(),
                "dht.libtorrent.org:25401,router.bittorrent.com:6881,router.utorrent.com:6881," +
                    "dht.transmissionbt.com:6881,dht.aelitis.com:6881",
            )
        }
        val s = SessionManager(false)
        s.start(SessionParams(pack))
        sessao = s
        return s
    }

    /** Quantos pontos da rede descentralizada o app conseguiu alcançar (diagnóstico). */
    fun nosDht(): Long = runCatching { sessao().stats().dhtNodes() }.getOrElse { -1L }

    /** Acrescenta os trackers ao magnet (sem repetir os que já vierem) para achar quem tem o arquivo. */
    private fun comRastreadores(magnet: String): String {
        val sb = StringBuilder(magnet)
        for (r in RASTREADORES) {
            val enc = URLEncoder.encode(r, "UTF-8")
            // A tracker is skipped if the magnet already contains it either URL-encoded or raw.
            if (!magnet.contains(enc) && !magnet.contains(r)) {
                sb.append("&tr=").append(enc)
            }
        }
        return sb.toString()
    }

    /**
     * Abre um link (magnet ou .torrent) e devolve o TorrentInfo. Bloqueia enquanto consegue a lista de arquivos
     * (a partir do magnet pode levar até 2 min para achar os peers). Chamar já numa thread de fundo.
     */
    fun abrir(ctx: Context, link: String, progresso: (String) -> Unit = {}): TorrentInfo {
        val linkLimpo = link.trim()
        val bytes = when {
            // Se veio de um torrent guardado, usa o .torrent salvo (não precisa de rede de busca).
            linkLimpo.startsWith("magnet:", ignoreCase = true) && guardadoDoMagnet(ctx, linkLimpo) != null ->
                guardadoDoMagnet(ctx, linkLimpo)!!
            linkLimpo.startsWith("magnet:", ignoreCase = true) -> {
                // Espera a rede de busca (DHT) conectar antes de procurar quem tem o arquivo.
                val prazoDht = System.currentTimeMillis() + 20_000
                // This waits up to 20 s for at least 20 DHT nodes, checking every 500 ms. nosDht()
                // returns -1 when the stats call fails, so the loop then runs until the deadline.
                // The coerceAtLeast(0) calls keep that -1 out of the message.
                while (nosDht() < 20 && System.currentTimeMillis() < prazoDht) {
                    progresso("Conectando na rede de busca... (${nosDht().coerceAtLeast(0)} nos)")
                    Thread.sleep(500)
                }
                progresso("Procurando quem tem este torrent... (ate 2 min, ${nosDht().coerceAtLeast(0)} nos na rede)")
                // The 120 is the wait in seconds, matching the "2 min" in the messages. A null
                // result means no peer sent the file list in that time.
                sessao().fetchMagnet(comRastreadores(linkLimpo), 120, pastaDownloads(ctx))
                    ?: throw IllegalStateException(
                        "Ninguem respondeu com a lista deste torrent em 2 min. " +
                        "Ou ninguem esta compartilhando agora, ou a rede bloqueia torrent " +
                        "(tente em outro WiFi ou nos dados moveis)."
                    )
            }
            linkLimpo.startsWith("http://", true) || linkLimpo.startsWith("https://", true) -> baixarTorrent(linkLimpo)
            else -> throw IllegalArgumentException("Cole um link magnet ou um link de arquivo .torrent.")
        }
        // bytesAtual and infoAtual change only after a successful decode, so a failed open keeps
        // the values from before.
        val info = TorrentInfo.bdecode(bytes)
        bytesAtual = bytes
        infoAtual = info
        return info
    }

    var bytesAtual: ByteArray? = null
        private set
    var infoAtual: TorrentInfo? = null
        private set

    fun videos(info: TorrentInfo): List<Video> {
        val fs = info.files()
        val lista = (0 until fs.numFiles()).map { Video(it, fs.fileName(it), fs.fileSize(it)) }
        // A name with no dot gives "" as the extension, so it is never treated as a video. The
        // extension match ignores case.
        val soVideo = lista.filter { EXTENSOES_VIDEO.contains(it.nome.substringAfterLast('.', "").lowercase()) }
        val semPropaganda = soVideo.filter { !LIXO.containsMatchIn(it.nome) }
        val grandes = semPropaganda.filter { it.tamanho >= TAMANHO_MINIMO }
        // If no video reaches 50 MiB (52,428,800 bytes), the smaller non-ad videos are kept. With
        // no video files at all, the result is empty.
        val base = if (grandes.isNotEmpty()) grandes else semPropaganda
        return base.sortedWith { a, b -> ordemNatural(a.nome, b.nome) }
    }

    /**
     * Baixa só [indice] na ordem do vídeo. Com [guardar]=true vai direto para Guardados.pasta (vira a temporada);
     * senão fica em cache até encerrar(). Reusa o torrent se o destino já bate e prioriza os guardados no resto.
     */
    fun comecar(ctx: Context, info: TorrentInfo, indice: Int, guardar: Boolean = false): TorrentHandle {
        val s = sessao()
        val hash = hashDe(info)
        val pastaAlvo = if (guardar) Guardados.pasta(ctx) else pastaDownloads(ctx)
        // The chosen index is switched on together with the files already saved from this torrent.
        // An index outside 0 until numFiles throws.
        val prioridades = prioridadesPara(ctx, info, hash)
        prioridades[indice] = Priority.DEFAULT

        var th: TorrentHandle? = s.find(info.infoHash())
        if (th != null && th.isValid && File(th.savePath()).absolutePath != pastaAlvo.absolutePath) {
            // O destino mudou (estava em cache e agora é Guardados, ou vice-versa): reinicia limpo.
            val velhoEraCache = File(th.savePath()).absolutePath == pastaDownloads(ctx).absolutePath
            // Files are deleted only if the old location was the cache folder. Files in
            // Guardados.pasta stay on disk when the torrent moves back to cache.
            s.remove(th, if (velhoEraCache) SessionHandle.DELETE_FILES else remove_flags_t())
            val fim = System.currentTimeMillis() + 5_000
            // This polls every 100 ms, for up to 5 s, until the old handle is gone from the
            // session. Only then is the torrent added again below.
            while (s.find(info.infoHash()) != null && System.currentTimeMillis() < fim) Thread.sleep(100)
            th = null
        }
        if (th == null || !th.isValid) {
            // Só os arquivos com prioridade ligada são baixados.
            s.download(info, pastaAlvo, null, prioridades, null, TorrentFlags.SEQUENTIAL_DOWNLOAD)
            val fim = System.currentTimeMillis() + 10_000
            while ((th == null || !th.isValid) && System.currentTimeMillis() < fim) {
                Thread.sleep(100)
                th = s.find(info.infoHash())
            }
        }
        if (th == null) throw IllegalStateException("Nao consegui iniciar o torrent.")

        // Priorities and the sequential flag are applied again here because a reused handle did
        // not go through download() with them.
        th.prioritizeFiles(prioridades)
        th.setFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD)
        th.resume()
        return th
    }

    fun hashDe(info: TorrentInfo): String = info.infoHash().toHex()

    /** Se este magnet veio de uma temporada guardada, acha o .torrent salvo pelo hash e devolve os bytes. */
    private fun guardadoDoMagnet(ctx: Context, magnet: String): ByteArray? {
        // Only the 40-character hex btih form is matched. Any other form returns null, and the
        // magnet then goes to the DHT.
        val m = Regex("urn:btih:([0-9a-fA-F]{40})").find(magnet) ?: return null
        val hash = m.groupValues[1].lowercase()
        val torrent = File(Guardados.pasta(ctx), "$hash.torrent")
        return if (torrent.exists()) torrent.readBytes() else null
    }

    /** Prioridades por arquivo: só os marcados como guardados ficam ligados; o resto fica desligado. */
    private fun prioridadesPara(ctx: Context, info: TorrentInfo, hash: String): Array<Priority> {
        val n = info.numFiles()
        val prios = Array(n) { Priority.IGNORE }
        // Saved indices outside 0 until n are skipped, so a stale entry cannot throw here.
        for (idx in Guardados.indicesDo(ctx, hash)) if (idx in 0 until n) prios[idx] = Priority.DEFAULT
        return prios
    }

    /**
     * Encerra: se o torrent estava na pastinha temporária, tira da sessão e apaga os arquivos.
     * Torrents guardados continuam como estão.
     */
    fun encerrar(ctx: Context, th: TorrentHandle?) {
        // Errors from the removal are swallowed, so closing never throws.
        if (th != null && th.isValid) runCatching {
            val eraCache = File(th.savePath()).absolutePath == pastaDownloads(ctx).absolutePath
            if (eraCache) sessao().remove(th, SessionHandle.DELETE_FILES)
        }
    }

    /** Esquece um item guardado: para de baixar o arquivo dele; se não sobrar nenhum, tira o torrent da sessão. */
    fun esquecerGuardado(ctx: Context, item: Guardados.Item) {
        val s = sessao()
        val info = Guardados.torrentSalvo(ctx, item.hash) ?: return
        val th = s.find(info.infoHash())
        if (th != null && th.isValid) {
            // The item being forgotten is removed from the saved indices. Only the rest stay
            // switched on.
            val restantes = Guardados.indicesDo(ctx, item.hash) - item.indice
            if (restantes.isEmpty()) {
                s.remove(th)
            } else {
                val prios = Array(info.numFiles()) { Priority.IGNORE }
                for (idx in restantes) prios[idx] = Priority.DEFAULT
                th.prioritizeFiles(prios)
            }
        }
    }

    /** Religa o download de tudo que foi guardado, lendo o .torrent salvo. */
    fun retomarGuardados(ctx: Context) {
        val s = sessao()
        // distinct() is needed because several saved items can share one torrent hash. Torrents
        // already in the session are skipped below.
        for (hash in Guardados.lista(ctx).map { it.hash }.distinct()) {
            val info = Guardados.torrentSalvo(ctx, hash) ?: continue
            if (s.find(info.infoHash()) != null) continue
            s.download(info, Guardados.pasta(ctx), null, prioridadesPara(ctx, info, hash), null, torrent_flags_t())
        }
    }

    /**
     * Progresso REAL do arquivo [item] guardado, de 0.0 a 1.0 (null se não for conferível).
     * Marca o item como "completo" quando o baixado alcança o tamanho.
     */
    fun progressoDe(ctx: Context, item: Guardados.Item): Double? {
        val info = Guardados.torrentSalvo(ctx, item.hash) ?: return null
        val th = sessao().find(info.infoHash()) ?: return null
        if (!th.isValid) return null
        val feito = th.fileProgress().getOrNull(item.indice) ?: return null
        // The item is marked complete once the downloaded bytes reach its size. For example, 300
        // MiB done of 600 MiB returns 0.5. A size of 0 returns 0.0 instead of dividing.
        if (item.tamanho > 0 && feito >= item.tamanho) Guardados.marcarCompleto(ctx, item.hash, item.indice)
        return if (item.tamanho > 0) feito.toDouble() / item.tamanho else 0.0
    }

    // ── Configuração de rede (compartilhar x economizar) ─────────────────────

    private var appCtx: Context? = null
    private var vigiando = false
    @Volatile var redeLimitada = false
        private set

    /** Pode COMPARTILHAR? (opção ligada e em rede ilimitada) */
    fun compartilhando(): Boolean =
        !redeLimitada && (appCtx?.let { Ajustes.compartilhar(it) } ?: true)

    /** Acompanha se a rede é ilimitada, reaplicando a regra sozinho (ex.: ao entrar no WiFi). */
    fun vigiarRede(ctx: Context) {
        appCtx = ctx.applicationContext
        // The callback is registered only once. Later calls just update appCtx.
        if (vigiando) return
        vigiando = true
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) {
                // A network without NOT_METERED counts as limited, and losing the default network
                // counts as limited too. Either way the upload limit is applied again.
                redeLimitada = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                aplicarEnvio()
            }
            override fun onLost(n: Network) { redeLimitada = true; aplicarEnvio() }
        }
        cm.registerDefaultNetworkCallback(cb)
    }

    /** Reaplica o envio agora (chame ao sair do modo economia). */
    fun reaplicarEnvio(ctx: Context) { appCtx = ctx.applicationContext; aplicarEnvio() }

    /** Sem compartilhar, o envio fica limitado a 1 KB/s; compartilhando, envia o quanto precisar (limite livre). */
    private fun aplicarEnvio() {
        runCatching {
            val limite = if (compartilhando()) 0 else 1024   // 0 = ilimitado (compartilha o que precisar)
            sessao().applySettings(SettingsPack().apply {
                setInteger(settings_pack.int_types.upload_rate_limit.swigValue(), limite)
            })
        }
    }

    private fun baixarTorrent(link: String): ByteArray {
        var url = link
        // At most 5 requests are made, following redirects by hand. A relative Location is
        // resolved against the current URL. Any other status that is not 200 fails.
        repeat(5) {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 30_000
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", "GartaVanPlay/0.1")
            }
            try {
                val code = conn.responseCode
                if (code in 300..399) {
                    val loc = conn.getHeaderField("Location")
                    url = URL(URL(url), loc).toString()
                } else {
                    check(code == 200) { "O link do .torrent respondeu $code." }
                    return conn.inputStream.use { it.readBytes() }
                }
            } finally {
                conn.disconnect()
            }
        }
        throw IllegalStateException("Redirecionamentos demais no link do .torrent.")
    }

    /** Ordem natural: S01E2 vem antes de S01E10. */
    private fun ordemNatural(a: String, b: String): Int {
        // The name is split into digit runs and non-digit runs. "s01e2" gives [s, 01, e, 2] and
        // "s01e10" gives [s, 01, e, 10], and 2 < 10 puts E2 first. BigInteger handles digit runs
        // too long for Long. A digit run facing text is compared as text.
        val re = Regex("(\\d+)|(\\D+)")
        val pa = re.findAll(a.lowercase()).map { it.value }.toList()
        val pb = re.findAll(b.lowercase()).map { it.value }.toList()
        for (i in 0 until minOf(pa.size, pb.size)) {
            val na = pa[i].toBigIntegerOrNull()
            val nb = pb[i].toBigIntegerOrNull()
            val c = if (na != null && nb != null) na.compareTo(nb) else pa[i].compareTo(pb[i])
            if (c != 0) return c
        }
        // When every shared piece is equal, the name with fewer pieces comes first.
        return pa.size - pb.size
    }

    data class Video(val indice: Int, val nome: String, val tamanho: Long)
}
