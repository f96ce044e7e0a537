/*
 * Robolectric tests of the YouTube series screen and its player, run against the server that
 * Cena.servidor() brings up before each test, with Aparelho.desligar() stopping the app's threads
 * after each one so none outlives it. Each test opens the series through abrirSerie and then reads
 * the top screen through small helpers that look views up on Aparelho.tela(). The player is driven
 * by calling its JavaScript bridge, registered on the WebView as App, directly, as the page would.
 * It is checked through the WebView shadow's last loaded HTML and last evaluated script. The turn
 * for key 7 is watched in the server's vezes map.
 */
package br.com.gartavan.play

import android.os.Looper
import android.view.View
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.webkit.WebView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Aparelho

@RunWith(RobolectricTestRunner::class)
class YoutubeTest {
    @Before fun servidor() { Cena.servidor() }
    @After fun desligar() { Aparelho.desligar() }

    /**
     * Waits until the home grid holds 3 items, taps position 2, and lets seguir start what the tap
     * launched; the cast fails if that is not the series screen.
     */
    private fun abrirSerie(): YoutubeSerieActivity {
        Cena.entrar()
        val grade = Aparelho.esperar { Aparelho.tela().findViewById<GridView>(R.id.grade).adapter.count == 3 }
            .findViewById<GridView>(R.id.grade)
        grade.performItemClick(null, 2, 0)
        return Aparelho.seguir() as YoutubeSerieActivity
    }

    private fun texto(id: Int) = Aparelho.tela().findViewById<TextView>(id).text.toString()
    private fun lista() = Aparelho.tela().findViewById<ListView>(R.id.episodios)
    /**
     * Builds a fresh row from the adapter on each call, so its texts show the adapter's current
     * state and a click goes to the listeners that adapter sets on it.
     */
    private fun linha(i: Int): View = lista().adapter.getView(i, null, lista())
    private fun nomes() = (0 until lista().adapter.count).map { linha(it).findViewById<TextView>(R.id.nome).text.toString() }
    private fun abas() = Aparelho.tela().findViewById<LinearLayout>(R.id.abas).let { b ->
        (0 until b.childCount).map { b.getChildAt(it) as TextView }
    }
    private fun web() = shadowOf(Aparelho.tela().findViewById<WebView>(R.id.web))
    private fun ponte() = web().getJavascriptInterface("App") as YoutubePlayerActivity.Ponte

    @Test
    fun aSerieTemAbasFavoritosContinuarEVistos() {
        val serie = abrirSerie()
        assertEquals("Patrulha Estelar", texto(R.id.titulo))
        assertEquals("1985 · 3 temporadas · 5 episódio(s) · dublado e original", texto(R.id.status))
        assertEquals(listOf("Temporada 1 (2)", "Temporada 2 (2)", "Extras (1)"), abas().map { it.text.toString() })
        assertEquals(listOf("A partida", "O cometa"), nomes())

        // The tab follows the last episode watched.
        Progresso.marcarUltimo(serie, "yt:7", "pe2x02ddddd")
        Progresso.marcarVisto(serie, "yt:7", "pe2x01ccccc")
        // The marks go straight into Progresso, so the screen shows them only once it is stopped
        // and restarted here.
        Aparelho.sairEVoltar()
        assertEquals(listOf("Volta para casa", "O último sinal"), nomes())
        // The seen episode shows a check in place of its number, while the unseen one next to it
        // keeps "2"; only that one mark counts, giving 1 of 5.
        assertEquals("✓", linha(0).findViewById<TextView>(R.id.numero).text.toString())
        assertEquals("2", linha(1).findViewById<TextView>(R.id.numero).text.toString())
        assertEquals("1 de 5 vistos", texto(R.id.vistos))
        assertEquals("▶ Continuar: O último sinal", texto(R.id.continuar))

        // A tab chosen by hand stays.
        abas()[2].performClick()
        // The Extras tab, index 2, is still chosen after the restart, even though the last episode
        // watched is in season 2.
        Aparelho.sairEVoltar()
        assertEquals(listOf("Bastidores"), nomes())

        // Favourites: the filter shows only them, across seasons, with the tabs hidden.
        linha(0).findViewById<TextView>(R.id.estrela).performClick()
        abas()[0].performClick()
        linha(1).findViewById<TextView>(R.id.estrela).performClick()
        Cena.tocar(R.id.filtroFavoritos)
        assertEquals(listOf("O cometa", "Bastidores"), nomes())
        assertFalse(serie.findViewById<View>(R.id.abasTemporadas).isShown)
        assertFalse(serie.findViewById<View>(R.id.continuar).isShown)

        // Row 1 of the filtered list is Bastidores, and the extra is its place in the whole
        // 5-episode list: A partida 0, O cometa 1, Volta para casa 2, O último sinal 3, Bastidores
        // 4.
        lista().adapter.getView(1, null, lista()).performClick()
        val player = Aparelho.seguir()!!
        assertEquals(YoutubePlayerActivity::class.java, player.javaClass)
        assertEquals(4, player.intent.getIntExtra("posicao", -1))
    }

    @Test
    fun oPlayerPedeAVezTocaPassaAoProximoELiberaAoSair() {
        abrirSerie()
        linha(1).performClick()
        // Waits until the player screen is on top and its page has been loaded into the WebView.
        val player = Aparelho.esperar { Aparelho.tela() is YoutubePlayerActivity && web().lastLoadDataWithBaseURL != null }
        assertTrue(web().lastLoadDataWithBaseURL.data.contains("videoId:'pe1x02bbbbb'"))
        assertEquals("O cometa", texto(R.id.rotulo))

        // Another phone is refused while this one holds the turn; it is renewed every minute.
        val pedro = Cena.outroCelular("login", """{"telefone":"21912345678","pin":"5678","aparelhoId":"b"}""").getString("token")
        assertFalse(Cena.outroCelular("youtube/sessao", """{"chaveiroId":7}""", pedro).getBoolean("ok"))
        // Advancing the main looper's clock by 60 s runs the scheduled renewal, which must raise
        // renovada.
        val antes = Cena.servidor!!.vezes[7]!!.renovada
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        Aparelho.esperar { Cena.servidor!!.vezes[7]!!.renovada > antes }

        // The YouTube player calls the App bridge as the page would.
        ponte().pronto(); ponte().tocando(true); Aparelho.seguir()
        assertEquals("❚❚", texto(R.id.tocar))
        assertFalse(player.findViewById<View>(R.id.aviso).isShown)
        Cena.tocar(R.id.tocar)
        assertEquals("p.pauseVideo()", web().lastEvaluatedJavascript)

        Cena.tocar(R.id.cc)
        assertEquals("aplicarLegenda(true)", web().lastEvaluatedJavascript)
        assertTrue(ponte().legendas())

        assertTrue(player.findViewById<View>(R.id.fone).isShown)
        Cena.tocar(R.id.fone)
        assertTrue(player.findViewById<View>(R.id.ajudaAudio).isShown)
        assertFalse(player.findViewById<View>(R.id.mascara).isShown)
        Cena.tocar(R.id.fecharAjuda)
        assertFalse(player.findViewById<View>(R.id.ajudaAudio).isShown)

        // The next episode after O cometa is the first one of season 2, and it becomes the last
        // one watched.
        Cena.tocar(R.id.proximo)
        assertEquals("p.loadVideoById('pe2x01ccccc')", web().lastEvaluatedJavascript)
        assertEquals("pe2x01ccccc", Progresso.ultimo(player, "yt:7"))

        // The end of an episode marks it seen and goes on.
        ponte().acabou(); Aparelho.seguir()
        assertTrue("pe2x01ccccc" in Progresso.vistos(player, "yt:7"))
        assertEquals("p.loadVideoById('pe2x02ddddd')", web().lastEvaluatedJavascript)
        // The second end moves on to Bastidores, and the third ends the last episode of the list.
        ponte().acabou(); Aparelho.seguir()
        ponte().acabou()
        // Past the last episode the screen closes and the turn goes back.
        assertEquals(YoutubeSerieActivity::class.java, Aparelho.seguir()?.javaClass)
        // The turn is given back in the background, so the test waits for the entry to go.
        Aparelho.esperar { Cena.servidor!!.vezes[7] == null }
        assertTrue(Cena.outroCelular("youtube/sessao", """{"chaveiroId":7}""", pedro).getBoolean("ok"))

        // Now the other phone holds it, and this one is refused.
        linha(0).performClick()
        Aparelho.esperar { Aparelho.tela() is YoutubePlayerActivity && "Em uso agora" in texto(R.id.aviso) }
        Aparelho.voltar()
        Cena.outroCelular("youtube/sessao", """{"chaveiroId":7,"sair":true}""", pedro)

        // The captions choice is remembered by the next player.
        linha(0).performClick()
        Aparelho.esperar { Aparelho.tela() is YoutubePlayerActivity && web().lastLoadDataWithBaseURL != null }
        assertTrue(web().lastLoadDataWithBaseURL.data.contains("aplicarLegenda(true); App.pronto()"))
    }

    @Test
    fun fecharAntesDeTerAVezDevolveAVez() {
        abrirSerie()
        // The server answers only once the person has left the player.
        val pedido = synchronized(Cena.servidor!!.vezes) {
            linha(0).performClick()
            Aparelho.esperar { Aparelho.tela() is YoutubePlayerActivity }
            Aparelho.voltar()
            Thread.getAllStackTraces().filter { (_, f) ->
                f.any { it.className.startsWith("br.com.gartavan.play.YoutubePlayerActivity") } }.keys
        }
        // Joined after the lock is released, so the pending request is answered and the turn is
        // granted (the next assert). The player must then give it back unasked.
        pedido.forEach { it.join(20_000) }
        assertTrue(Cena.servidor!!.vezes[7] != null)
        Aparelho.esperar { Cena.servidor!!.vezes[7] == null }
    }

    @Test
    fun semInternetOPlayerAvisa() {
        abrirSerie()
        Cena.servidor!!.parar()
        linha(0).performClick()
        Aparelho.esperar { texto(R.id.aviso) == "Não conseguimos conectar. Confira a internet e tente de novo." }
        // With the server stopped, no page is ever loaded.
        assertNull(web().lastLoadDataWithBaseURL)
    }

    @Test
    fun janelinhaTemTocarPausarELuaEscurece() {
        abrirSerie()
        linha(0).performClick()
        val player = Aparelho.esperar { Aparelho.tela() is YoutubePlayerActivity && web().lastLoadDataWithBaseURL != null }
        ponte().pronto(); ponte().tocando(true); Aparelho.seguir()

        Cena.tocar(R.id.lua)
        assertTrue(player.findViewById<View>(R.id.escuro).isShown)
        player.findViewById<View>(R.id.escuro).performClick()
        assertFalse(player.findViewById<View>(R.id.escuro).isShown)

        // The player is playing after tocando(true), so this control pauses it with the same call
        // as the play button.
        Cena.janelinhaTocarPausar()
        assertEquals("p.pauseVideo()", web().lastEvaluatedJavascript)
    }
}
