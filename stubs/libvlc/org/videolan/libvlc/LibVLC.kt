// Stand-in for libVLC (a renderer, whose native libraries exist only for Android devices): only
// the members PlayerActivity calls. It plays nothing; see MediaPlayer.
package org.videolan.libvlc

import android.content.Context

class LibVLC(val ctx: Context, val opcoes: ArrayList<String>) {
    @Volatile var liberado = false
        private set

    fun release() { liberado = true }
}
