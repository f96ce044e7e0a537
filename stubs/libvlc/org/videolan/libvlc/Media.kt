// Stand-in for libVLC's Media: the URI to play, and the counters a real decoder would keep.
package org.videolan.libvlc

import android.net.Uri

class Media(val libVlc: LibVLC, val uri: Uri) {
    class Stats(val displayedPictures: Int, val lostPictures: Int)

    var decodificadorDeHardware = true
        private set
    @Volatile var bytesLidos = 0L
        internal set

    /** No decoding here: every 10 KB read counts as one picture shown. */
    val stats: Stats get() = Stats((bytesLidos / 10_240).toInt(), 0)

    fun setHWDecoderEnabled(ligado: Boolean, forcar: Boolean) { decodificadorDeHardware = ligado }

    fun release() {}
}
