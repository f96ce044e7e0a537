// Stand-in for the torrent's peers: a second libtorrent4j session on 127.0.0.1 that seeds a small
// generated v1 torrent (three episodes, a sample and an .nfo, a few hundred KB each; as a hybrid
// v1+v2 one, the download that the app starts from its v1 magnet's metadata could stop on "v1 and
// v2 hashes do not describe the same data" in libtorrent 2.0), and a small
// HTTP tracker on 127.0.0.1 that the torrent and its magnet name, so the app's own TorrentEngine
// finds the seeder. The short magnet the app writes on a chip names no tracker of ours, and the
// .torrent that its metadata gives names only the app's public trackers, out of reach like the DHT:
// there the app finds the seeder through local service discovery (multicast on loopback, see
// build/sem-rede), which the seeder announces every 2 s. The .torrent is also served at
// https://servidor.example/torrents/ by Servidor.
// One seeder per JVM; its files are made under target/semeador.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.TorrentBuilder
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.swig.settings_pack

object Semeador {
    const val NOME = "Turma.do.Foguete.1987.DVDRip"
    val ARQUIVOS = listOf(
        "Turma do Foguete S01E01.mp4" to 300_000,
        "Turma do Foguete S01E10.mp4" to 260_000,
        "Turma do Foguete S01E02.mp4" to 280_000,
        "Turma do Foguete sample.mp4" to 40_000,
        "leia-me.nfo" to 1_500,
    )
    const val CAMINHO_TORRENT = "servidor.example/torrents/foguete.torrent"

    val pasta = File(System.getProperty("saida.dir", "target"), "semeador")
    lateinit var bytesTorrent: ByteArray
    lateinit var info: TorrentInfo
    private var sessao: SessionManager? = null
    lateinit var handle: TorrentHandle

    val hash: String get() = info.infoHash().toHex()

    /** The magnet a keychain holds, naming the local tracker. */
    fun magnet(): String = "magnet:?xt=urn:btih:$hash&dn=$NOME&tr=" + URLEncoder.encode(Rastreador.url, "UTF-8")

    /** Starts seeding (once per JVM) and publishes the .torrent on [servidor]. */
    @Synchronized
    fun iniciar(servidor: Servidor): Semeador {
        if (sessao == null) {
            val dir = File(pasta, NOME).apply { mkdirs() }
            for ((nome, tamanho) in ARQUIVOS) {
                val f = File(dir, nome)
                if (f.length() != tamanho.toLong()) f.writeBytes(Random(nome.hashCode()).nextBytes(tamanho))
            }
            bytesTorrent = TorrentBuilder().path(dir).pieceSize(16 * 1024).flags(TorrentBuilder.V1_ONLY)
                .addTracker(Rastreador.url).generate().entry().bencode()
            info = TorrentInfo.bdecode(bytesTorrent)
            val pack = SettingsPack().listenInterfaces("127.0.0.1:0").apply {
                setBoolean(settings_pack.bool_types.enable_dht.swigValue(), false)
                setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false)
                setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), false)
                // Announced on the local network every 2 s, where the real swarm is found at once.
                setInteger(settings_pack.int_types.local_service_announce_interval.swigValue(), 2)
            }
            val s = SessionManager(false)
            s.start(SessionParams(pack))
            s.download(info, pasta)
            val fim = System.nanoTime() + 30_000_000_000
            while (s.find(info.infoHash())?.status()?.isSeeding != true) {
                check(System.nanoTime() < fim) { "o semeador nao terminou de conferir os arquivos" }
                Thread.sleep(50)
            }
            handle = s.find(info.infoHash())
            sessao = s
        }
        servidor.publicar(CAMINHO_TORRENT, bytesTorrent)
        return this
    }

    /** The seeder leaves (false) or comes back (true). */
    fun online(sim: Boolean) {
        if (sim) handle.resume() else handle.pause()
    }
}

/** A small HTTP tracker: peers announce themselves and get the compact list of the others. */
object Rastreador {
    private val pares = ConcurrentHashMap<String, ConcurrentHashMap<String, ByteArray>>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 16).apply {
        createContext("/announce") { ex ->
            val q = (ex.requestURI.rawQuery ?: "").split("&").filter { '=' in it }
                .associate { it.substringBefore('=') to bytes(it.substringAfter('=')) }
            val hash = q["info_hash"]?.joinToString("") { "%02x".format(it) }.orEmpty()
            val peerId = String(q["peer_id"] ?: ByteArray(0), Charsets.ISO_8859_1)
            val porta = String(q["port"] ?: ByteArray(0)).toIntOrNull() ?: 0
            val doTorrent = pares.getOrPut(hash) { ConcurrentHashMap() }
            if (String(q["event"] ?: ByteArray(0)) == "stopped") doTorrent.remove(peerId)
            else doTorrent[peerId] = ex.remoteAddress.address.address + byteArrayOf((porta shr 8).toByte(), porta.toByte())
            val compactos = doTorrent.filterKeys { it != peerId }.values.fold(ByteArray(0)) { a, b -> a + b }
            val corpo = ByteArrayOutputStream().apply {
                write("d8:intervali30e12:min intervali5e5:peers${compactos.size}:".toByteArray())
                write(compactos)
                write("e".toByteArray())
            }.toByteArray()
            ex.sendResponseHeaders(200, corpo.size.toLong())
            ex.responseBody.use { it.write(corpo) }
        }
        executor = null
        start()
    }

    val url: String get() = "http://127.0.0.1:${http.address.port}/announce"

    /** Percent-decoding to raw bytes: info_hash and peer_id are binary. */
    private fun bytes(s: String): ByteArray {
        val r = ByteArrayOutputStream()
        var i = 0
        while (i < s.length) {
            if (s[i] == '%' && i + 2 < s.length) {
                r.write(s.substring(i + 1, i + 3).toInt(16)); i += 3
            } else { r.write(if (s[i] == '+') ' '.code else s[i].code); i++ }
        }
        return r.toByteArray()
    }
}
