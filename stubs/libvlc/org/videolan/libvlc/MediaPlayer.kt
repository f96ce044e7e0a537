// Stand-in for libVLC's MediaPlayer: no decoding and no picture. Playing reads the media from its
// URI (http or file) to the end on a background thread, so a stream server is really read; it
// reports Playing, ESAdded, Vout, Buffering and EndReached, and keeps paused or playing, the time
// (100 bytes of the file count as one millisecond, and it reads at that pace) and the chosen tracks.
package org.videolan.libvlc

import android.os.Handler
import android.os.Looper
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.videolan.libvlc.util.VLCVideoLayout

class MediaPlayer(val libVlc: LibVLC) {

    class Event(val type: Int, val buffering: Float = 0f) {
        companion object {
            const val Playing = 0x104
            const val Paused = 0x105
            const val EndReached = 0x109
            const val Buffering = 0x103
            const val ESAdded = 0x114
            const val Vout = 0x112
        }
    }

    fun interface EventListener { fun onEvent(event: Event) }

    class TrackDescription(val id: Int, val name: String)

    companion object {
        const val BYTES_POR_MS = 100

        /** The tracks a real player would find in the media; set before playing. */
        @Volatile var faixasDeAudio: Array<TrackDescription>? = null
        @Volatile var faixasDeLegenda: Array<TrackDescription>? = null
    }

    private val ui = Handler(Looper.getMainLooper())
    private var ouvinte: EventListener? = null
    private val trava = Object()
    @Volatile private var tocando = false
    @Volatile private var parado = true
    @Volatile private var pedidoDeTempo = -1L
    @Volatile private var leitor: Thread? = null

    var media: Media? = null
        private set
    var videoLayout: VLCVideoLayout? = null
        private set
    @Volatile var length = 0L
        private set
    @Volatile var time = 0L
        private set
    var audioTracks: Array<TrackDescription>? = null
        private set
    var spuTracks: Array<TrackDescription>? = null
        private set
    var audioTrack = -1
        private set
    var spuTrack = -1
        private set
    val isPlaying: Boolean get() = tocando

    fun setEventListener(l: EventListener?) { ouvinte = l }

    /**
     * Only the layout is kept; the other arguments are ignored and nothing is drawn, whereas
     * libVLC attaches its video surfaces to the layout.
     */
    fun attachViews(layout: VLCVideoLayout, dm: Any?, subtitulos: Boolean, textura: Boolean) { videoLayout = layout }

    fun detachViews() { videoLayout = null }

    fun setMedia(m: Media) { media = m }

    /**
     * Any id is stored and true is returned without checking the tracks found; libVLC's
     * setAudioTrack and setSpuTrack pass the id to the native player and can return false.
     */
    fun setAudioTrack(id: Int): Boolean { audioTrack = id; return true }

    fun setSpuTrack(id: Int): Boolean { spuTrack = id; return true }

    fun setTime(t: Long) { pedidoDeTempo = t.coerceAtLeast(0); time = pedidoDeTempo }

    fun play() {
        val m = media ?: return
        synchronized(trava) { tocando = true; trava.notifyAll() }
        if (leitor == null) {
            parado = false
            leitor = Thread({ ler(m) }, "vlc-leitor").apply { isDaemon = true; start() }
        }
        avisar(Event(Event.Playing))
    }

    fun pause() {
        tocando = false
        avisar(Event(Event.Paused))
    }

    fun stop() {
        parado = true
        synchronized(trava) { tocando = false; trava.notifyAll() }
        leitor?.interrupt()
        leitor = null
    }

    fun release() { stop(); ouvinte = null }

    private fun avisar(e: Event) { ui.post { ouvinte?.onEvent(e) } }

    private fun abrir(m: Media, desde: Long): Pair<InputStream, Long> {
        if (m.uri.scheme == "file") {
            val f = java.io.File(m.uri.path!!)
            return f.inputStream().also { it.skip(desde) } to f.length()
        }
        val c = URL(m.uri.toString()).openConnection() as HttpURLConnection
        c.readTimeout = 120_000
        if (desde > 0) c.setRequestProperty("Range", "bytes=$desde-")
        val total = c.getHeaderField("Content-Range")?.substringAfter('/')?.toLongOrNull()
            ?: c.contentLengthLong
        return c.inputStream to total
    }

    private fun ler(m: Media) {
        try {
            var pos = 0L
            var (entrada, total) = abrir(m, 0)
            length = total / BYTES_POR_MS
            audioTracks = faixasDeAudio
            spuTracks = faixasDeLegenda
            audioTrack = audioTracks?.firstOrNull { it.id != -1 }?.id ?: -1
            if (audioTracks != null || spuTracks != null) avisar(Event(Event.ESAdded))
            val buf = ByteArray(16 * 1024)
            var primeira = true
            while (!parado) {
                synchronized(trava) { while (!tocando && !parado) trava.wait() }
                val alvo = pedidoDeTempo
                if (alvo >= 0) {
                    pedidoDeTempo = -1
                    entrada.close()
                    pos = minOf(alvo * BYTES_POR_MS, total)
                    entrada = abrir(m, pos).first
                }
                val n = entrada.read(buf)
                if (n < 0) break
                pos += n
                m.bytesLidos += n
                Thread.sleep(n.toLong() / BYTES_POR_MS)
                time = pos / BYTES_POR_MS
                if (primeira) {
                    primeira = false
                    avisar(Event(Event.Buffering, 100f))
                    avisar(Event(Event.Vout))
                }
            }
            entrada.close()
            if (!parado) {
                tocando = false
                time = length
                avisar(Event(Event.EndReached))
            }
        } catch (_: InterruptedException) {
        } catch (_: Exception) {
            tocando = false
        }
    }
}
