/*
 * Exercises the torrent features end to end: opening a series from a chip, streaming into the
 * player, saving episodes, resuming saved downloads, remembered audio and subtitle tracks,
 * picture-in-picture and upload limits. Before each test, a seeder is started against a new server
 * and put online, and the track lists MediaPlayer reports are cleared. The shared libtorrent
 * session is also emptied, because TorrentEngine keeps it across tests. Time on the main looper is
 * moved forward with tique, and results are read through Progresso, Guardados, Capas and the
 * screens.
 */
package br.com.gartavan.play

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.libtorrent4j.SessionHandle
import org.libtorrent4j.TorrentHandle
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.videolan.libvlc.MediaPlayer
import stubs.Aparelho
import stubs.Chip
import stubs.Semeador

@RunWith(RobolectricTestRunner::class)
class TorrentTest {
    private val meu = "04:A1:B2:C3:D4:E5:F6"
    /**
     * An HTTP link to a .torrent file; every test that opens a series uses it except the one that
     * uses the seeder's magnet.
     */
    private val link = "https://servidor.example/torrents/foguete.torrent"

    @After fun desligar() { Aparelho.desligar() }

    @Before fun preparar() {
        Semeador.iniciar(Cena.servidor()).online(true)
        // These lists are set on MediaPlayer itself and outlive a test, so each test starts from
        // null unless it sets its own.
        MediaPlayer.faixasDeAudio = null
        MediaPlayer.faixasDeLegenda = null
        // Each test is a new phone, but the engine's session outlives Robolectric's app.
        val s = TorrentEngine.sessao()
        val todos = s.swig().get_torrents()
        // DELETE_FILES also removes downloaded data, so no test finds pieces left by an earlier
        // one.
        for (i in 0 until todos.size) s.remove(TorrentHandle(todos.get(i)), SessionHandle.DELETE_FILES)
        // Reflection sets TorrentEngine's private vigiando flag back to false, because the engine
        // object outlives the app just as the session does.
        TorrentEngine::class.java.getDeclaredField("vigiando").apply { isAccessible = true }.setBoolean(TorrentEngine, false)
    }

    private fun texto(id: Int) = Aparelho.tela().findViewById<TextView>(id).text.toString()
    private fun lista() = Aparelho.tela().findViewById<ListView>(R.id.episodios)
    private fun linha(i: Int): View = lista().adapter.getView(i, null, lista())
    private fun nomes() = (0 until lista().adapter.count).map { linha(it).findViewById<TextView>(R.id.nome).text.toString() }
    /**
     * Moves the main looper's clock forward by ms, running the delayed posts due in that time, and
     * then lets Aparelho handle what follows.
     */
    private fun tique(ms: Long = 1000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); Aparelho.seguir() }
    private fun indice(ep: Int) = TorrentEngine.videos(Semeador.info)[ep].indice
    /**
     * The key Progresso uses for an episode: the info hash and the file index, joined by a colon.
     */
    private fun ep(n: Int) = "${Semeador.hash}:${indice(n)}"
    /**
     * The series screen counts as ready once its status shows the 3 episodes; ms sets how long to
     * wait for that.
     */
    private fun serieAberta(ms: Long = 30_000) =
        Aparelho.esperar(ms) { Aparelho.tela() is SerieActivity && texto(R.id.status) == "3 episódio(s)" }

    /** From the home grid, the keychain whose chip holds [uri]. */
    private fun abrirChaveiro(uri: String, ms: Long = 30_000): SerieActivity {
        Cena.entrar()
        Aparelho.encostar(Chip(meu).comUri(uri))
        return serieAberta(ms) as SerieActivity
    }

    /**
     * Taps the row at position ep and then the dialog button botao. In these tests the positive
     * button saves the episode and the neutral one only watches it. Then it waits for the player.
     */
    private fun assistir(ep: Int, botao: Int) {
        linha(ep).performClick(); Aparelho.seguir()
        Cena.botao(botao)
        Aparelho.esperar { Aparelho.tela() is PlayerActivity }
    }

    @Test
    fun magnetDoChipListaOsEpisodiosEStreamaAteOFim() {
        // Opening from a magnet gets a 90-second wait here instead of the default 30.
        val serie = abrirChaveiro(Chaveiro.uriPara(Semeador.magnet()), ms = 90_000)
        assertEquals("Turma do Foguete 1987", texto(R.id.titulo))
        assertEquals(listOf("T1 · Episódio 1 · Contagem regressiva", "T1 · Episódio 2 · Pouso na Lua",
            "T1 · Episódio 10 · De volta à Terra"), nomes())
        assertArrayEquals(File(System.getProperty("stubs.dir"), "capas/foguete.png").readBytes(),
            Capas.arquivo(serie, meu).readBytes())

        linha(1).performClick(); Aparelho.seguir()
        // The save-or-watch dialog ends with the free space, which this test phone reports as 8.0
        // GB.
        assertTrue(Aparelho.textos().any { it.endsWith("Espaço livre: 8.0 GB") })
        Cena.botao(DialogInterface.BUTTON_NEUTRAL)
        val player = Aparelho.esperar { Aparelho.tela() is PlayerActivity }
        tique()
        assertTrue(texto(R.id.info).contains("Aguarde, estamos carregando o episódio..."))
        // A long press on the video shows the info text, which here includes the watch-only mode
        // that deletes the file on leaving.
        player.findViewById<View>(R.id.video).performLongClick()
        Aparelho.esperar { tique(); texto(R.id.info).contains("so assistir (apaga ao sair)") }
        // Each poll advances the clock by one second, so playback reaches the end and Progresso
        // marks episode index 1 as seen for meu.
        Aparelho.esperar(90_000) { tique(); ep(1) in Progresso.vistos(player, meu) }

        // The watch-only download lives in the downloads folder under the torrent's name; leaving
        // the player deletes that episode's file.
        val cache = File(TorrentEngine.pastaDownloads(player), Semeador.NOME)
        assertTrue(cache.exists())
        Aparelho.voltar()
        Aparelho.esperar { !File(cache, "Turma do Foguete S01E02.mp4").exists() }
        // Back on the series screen, Continuar points at episode 2, 1 of the 3 episodes is seen,
        // and that row shows ✓ in place of its number.
        assertEquals("▶ Continuar: T1 · Episódio 2 · Pouso na Lua", texto(R.id.continuar))
        assertEquals("1 de 3 vistos", texto(R.id.vistos))
        assertEquals("✓", linha(1).findViewById<TextView>(R.id.numero).text.toString())
    }

    /** The player threads still starting their torrent. */
    private fun conectando() = Thread.getAllStackTraces().filter { (_, f) ->
        f.any { it.className == "br.com.gartavan.play.TorrentEngine" && it.methodName == "comecar" } }.keys

    @Test
    fun playerRecriadoOuFechadoAntesDoTorrentConectarNaoDeixaServidorNemTorrent() {
        // An earlier test's server may still wait in accept.
        val antigos = Thread.getAllStackTraces().keys
        val serie = abrirChaveiro(Chaveiro.uriPara(link))
        fun servidores() = Thread.getAllStackTraces().keys.count { it.name == "stream-accept" && it !in antigos }
        // The torrent counts as on while the session still finds a valid handle for the seeder's
        // info hash.
        fun torrentLigado() = TorrentEngine.sessao().find(Semeador.info.infoHash())?.isValid == true
        // While the test holds the engine, no torrent connects.
        val recriado = synchronized(TorrentEngine) {
            assistir(0, DialogInterface.BUTTON_NEUTRAL)
            // Another episode is chosen on the series screen under the player.
            serie.findViewById<ListView>(R.id.episodios).let { it.adapter.getView(1, null, it) }.performClick()
            Aparelho.seguir()
            Cena.botao(DialogInterface.BUTTON_NEUTRAL)
            Aparelho.esperar { conectando().size == 2 }
            conectando()
        }
        // Outside the lock both starts can finish; join waits at most 20 seconds for each thread.
        recriado.forEach { it.join(20_000) }
        Aparelho.seguir()
        // The screen shows the second episode's player, and exactly one new accept thread remains,
        // so the replaced player left no server behind.
        assertEquals(indice(1), Aparelho.tela().intent.getIntExtra("indice", -1))
        Aparelho.esperar { servidores() == 1 }
        Aparelho.voltar()
        // Leaving the player removes the torrent from the session and ends its accept thread.
        Aparelho.esperar { !torrentLigado() && servidores() == 0 }

        // Same setup, but this time the player is closed while its start is still blocked; once
        // the lock is released it has to leave neither a server nor a torrent.
        val fechado = synchronized(TorrentEngine) {
            assistir(2, DialogInterface.BUTTON_NEUTRAL)
            Aparelho.voltar()
            Aparelho.esperar { conectando().size == 1 }
            conectando()
        }
        fechado.forEach { it.join(20_000) }
        Aparelho.seguir()
        Aparelho.esperar { !torrentLigado() && servidores() == 0 }
    }

    @Test
    fun guardarEAssistirDepoisTocaSemOSemeadorEApagaDaLista() {
        abrirChaveiro(Chaveiro.uriPara(link))
        assistir(0, DialogInterface.BUTTON_POSITIVE)
        // The positive button added a saved item for this hash and file index.
        val item = Guardados.achar(Aparelho.tela(), Semeador.hash, indice(0))!!
        Aparelho.esperar { tique(); ep(0) in Progresso.vistos(Aparelho.tela(), meu) }
        Aparelho.voltar()
        // After the player is left, the download continues until progress reaches 1.0, and the
        // item is then marked complete.
        Aparelho.esperar { (TorrentEngine.progressoDe(Aparelho.tela(), item) ?: 0.0) >= 1.0 }
        assertTrue(Guardados.achar(Aparelho.tela(), Semeador.hash, indice(0))!!.completo)

        // The seeder is gone: the saved episode still plays, from the phone.
        Semeador.online(false)
        Aparelho.sairEVoltar()
        assertEquals("guardado", linha(0).findViewById<TextView>(R.id.selo).text.toString())
        linha(0).performClick()
        val player = Aparelho.seguir()!!
        // A complete saved episode opens the player with the local file path in the arquivo extra.
        assertEquals(item.arquivo(player).absolutePath, player.intent.getStringExtra("arquivo"))
        player.findViewById<View>(R.id.video).performLongClick()
        tique()
        assertTrue(texto(R.id.info).contains("guardado no celular (funciona sem internet)"))
        Aparelho.voltar()

        // A keychain with this torrent's magnet opens from the saved .torrent, with no peers.
        Chaveiro.guardarSlot(player, meu, Semeador.magnet())
        Aparelho.voltar()
        Aparelho.encostar(Chip(meu))
        serieAberta(ms = 5_000)

        // Deleting it from the list takes the file and, with its last episode, the .torrent.
        linha(0).findViewById<View>(R.id.lixeira).performClick(); Aparelho.seguir()
        Cena.botao()
        // The toast comes once the deletion thread is done.
        Aparelho.esperar { Aparelho.textos().any { it.startsWith("toast: Apagado.") } }
        // With its only episode deleted, the list is empty and the hash's .torrent file is removed
        // from Guardados.pasta.
        assertTrue(Guardados.lista(Aparelho.tela()).isEmpty())
        assertFalse(item.arquivo(Aparelho.tela()).exists())
        assertFalse(File(Guardados.pasta(Aparelho.tela()), "${Semeador.hash}.torrent").exists())
    }

    @Test
    fun semEspacoNaoGuarda() {
        abrirChaveiro(Chaveiro.uriPara(link))
        // Free space becomes 100L shl 20 = 104,857,600 bytes (100 MB). Saving episode 0 is refused
        // with the status message and nothing is added.
        Aparelho.espacoLivre(100L shl 20)
        linha(0).performClick(); Aparelho.seguir()
        Cena.botao()
        assertEquals("Sem espaço para guardar este episódio. Use \"Só assistir\".", texto(R.id.status))
        assertTrue(Guardados.lista(Aparelho.tela()).isEmpty())
    }

    @Test
    fun guardadosRetomamAoAbrirOAppEApareceNaListaDoMenu() {
        val home = Cena.entrar()
        // Adds file index 2 as a saved item directly, passing the seeder's info and .torrent
        // bytes.
        Guardados.adicionar(home, Semeador.info, Semeador.bytesTorrent, indice(2), meu)
        // The app is opened again: the saved download resumes and finishes.
        Aparelho.ligar()
        val item = Guardados.lista(home).single()
        // The download is done when the file has its full size and the engine reports progress
        // 1.0.
        Aparelho.esperar { item.arquivo(home).length() == item.tamanho && TorrentEngine.progressoDe(home, item) == 1.0 }

        Cena.tocar(R.id.menu)
        Cena.menu("Guardados neste celular")
        // Each saved file is listed with its size in MB and its state; this small file shows 0 MB.
        assertTrue(Aparelho.textos().contains("Turma do Foguete S01E10.mp4\n0 MB · pronto, funciona sem internet"))
        Cena.escolher("Turma do Foguete S01E10.mp4")
        Cena.escolher("Assistir")
        val player = Aparelho.esperar { Aparelho.tela() is PlayerActivity }
        assertEquals(item.arquivo(home).absolutePath, player.intent.getStringExtra("arquivo"))
        Aparelho.voltar()

        Cena.tocar(R.id.menu)
        Cena.menu("Guardados neste celular")
        Cena.escolher("Turma do Foguete S01E10.mp4")
        Cena.escolher("Apagar do celular")
        Aparelho.esperar { Guardados.lista(home).isEmpty() }
        assertFalse(item.arquivo(home).exists())
    }

    @Test
    fun faixasLembradasPorSerieEControlesDoPlayer() {
        // The player reports two audio tracks, plus a subtitle list whose first entry has id -1
        // and is labelled Desativar.
        MediaPlayer.faixasDeAudio = arrayOf(MediaPlayer.TrackDescription(1, "Português"), MediaPlayer.TrackDescription(2, "English"))
        MediaPlayer.faixasDeLegenda = arrayOf(MediaPlayer.TrackDescription(-1, "Desativar"), MediaPlayer.TrackDescription(3, "Português"))
        abrirChaveiro(Chaveiro.uriPara(link))
        assistir(0, DialogInterface.BUTTON_NEUTRAL)
        val player = Aparelho.esperar { tique(); Aparelho.tela().findViewById<View>(R.id.audio).isShown }
        Cena.tocar(R.id.audio)
        // Picks English audio and Portuguese subtitles; the second episode later opens with both
        // already chosen.
        Cena.escolher("English")
        Cena.tocar(R.id.legenda)
        Cena.escolher("Português")

        // Pause, seek and the dimmer.
        Cena.tocar(R.id.pausar)
        assertEquals("Tocar", texto(R.id.pausar))
        val barra = player.findViewById<SeekBar>(R.id.barra)
        barra.progress = 1000
        // The seek is applied when the touch ends, so onStopTrackingTouch is called by hand after
        // setting progress to 1000.
        shadowOf(barra).onSeekBarChangeListener.onStopTrackingTouch(barra)
        tique()
        assertEquals("0:01", texto(R.id.tempo))
        // The lua button shows the dark overlay over the player.
        Cena.tocar(R.id.lua)
        assertTrue(player.findViewById<View>(R.id.escuro).isShown)

        // Picture-in-picture: the window's Tocar/Pausar button reaches the player.
        Cena.janelinhaTocarPausar()
        // Play was paused earlier, so the window's action resumed it and the button reads Pausar
        // again.
        assertEquals("Pausar", texto(R.id.pausar))
        Aparelho.voltar()

        // The next episode of this series opens on the same tracks.
        assistir(2, DialogInterface.BUTTON_NEUTRAL)
        Aparelho.esperar { tique(); Aparelho.tela().findViewById<View>(R.id.audio).isShown }
        Cena.tocar(R.id.audio)
        // Position 1 in each list is the track chosen before: English among the audio tracks,
        // Português among the subtitles.
        assertEquals(1, Cena.dialogo().listView.checkedItemPosition)
        Cena.dialogo().dismiss()
        Cena.tocar(R.id.legenda)
        assertEquals(1, Cena.dialogo().listView.checkedItemPosition)
    }

    /**
     * The Compartilhar menu item switches the upload limit between 1024 and 0. A metered network
     * sets 1024 and redeLimitada; an unmetered one brings the limit back to 0.
     */
    @Test
    fun compartilharEAredeLimitadaMudamOEnvio() {
        Cena.entrar()
        Cena.tocar(R.id.menu)
        Cena.menu("Compartilhar")
        Aparelho.esperar { TorrentEngine.sessao().settings().uploadRateLimit() == 1024 }
        Cena.tocar(R.id.menu)
        Cena.menu("Compartilhar")
        Aparelho.esperar { TorrentEngine.sessao().settings().uploadRateLimit() == 0 }

        val cm = Aparelho.tela().getSystemService(android.net.ConnectivityManager::class.java)
        val medida = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        val livre = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        }
        val rede = org.robolectric.shadows.ShadowNetwork.newInstance(1)
        // Capabilities are sent by hand to every network callback the app registered; medida lacks
        // NOT_METERED, so it counts as a metered network.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(rede, medida) }
        assertEquals(1024, TorrentEngine.sessao().settings().uploadRateLimit())
        assertTrue(TorrentEngine.redeLimitada)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(rede, livre) }
        assertEquals(0, TorrentEngine.sessao().settings().uploadRateLimit())
    }
}
