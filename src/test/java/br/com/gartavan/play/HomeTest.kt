/*
 * Tests the home grid after sign-in: which serials it lists and in what order, how each cell is
 * drawn, what a tap opens and what the long-press menu does. The helpers read the grid through its
 * adapter, whose items are serial strings, and act on a serial's adapter position. Cover files are
 * found through Capas.arquivo and compared byte for byte with the images in the stubs folder.
 */
package br.com.gartavan.play

import android.view.View
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.Aparelho

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val meu = "04:A1:B2:C3:D4:E5:F6"
    /**
     * Folder of expected cover images, under the directory named by the stubs.dir system property.
     */
    private val capas = File(System.getProperty("stubs.dir"), "capas")

    @Before fun servidor() { Cena.servidor() }
    @After fun desligar() { Aparelho.desligar() }

    private fun grade() = Aparelho.tela().findViewById<GridView>(R.id.grade)
    private fun seriais() = grade().adapter.let { a -> (0 until a.count).map { a.getItem(it) as String } }
    private fun posicao(serial: String) = seriais().indexOf(serial)
    /**
     * Builds a new cell for the serial from the adapter rather than using the one on screen.
     * posicao is -1 when the serial is absent.
     */
    private fun celula(serial: String): View = grade().adapter.getView(posicao(serial), null, grade())
    private fun longo(serial: String) {
        // Calls the grid's long-click listener directly with a null view; Aparelho.seguir then
        // lets the menu dialog show.
        grade().onItemLongClickListener.onItemLongClick(grade(), null, posicao(serial), 0)
        Aparelho.seguir()
    }
    /**
     * Returns null when no cover file exists, so tests can check both a cover's bytes and that it
     * was removed.
     */
    private fun capaDe(serial: String) = Capas.arquivo(Aparelho.tela(), serial).takeIf { it.exists() }?.readBytes()

    /**
     * The two server keychains come first and yt:7 comes last. A server cell's title uses the last
     * two serial bytes, so 04:A1:B2:C3:D4:E5:F6 gives Chaveiro E5:F6, and it shows the badge. The
     * YouTube cell uses its own title and hides the badge.
     */
    @Test
    fun aGradeJuntaOsChaveirosDoServidorEOsDoYoutubeEmOrdem() {
        val home = Cena.entrar()
        Aparelho.esperar { seriais().size == 3 && Capas.tem(home, "yt:7") }
        assertEquals(listOf("04:B7:11:20:5C:9E:01", meu, "yt:7"), seriais())

        val servidorCelula = celula(meu)
        assertEquals("Chaveiro E5:F6", servidorCelula.findViewById<TextView>(R.id.titulo).text.toString())
        assertEquals("encoste o chaveiro", servidorCelula.findViewById<TextView>(R.id.selo).text.toString())
        val yt = celula("yt:7")
        assertEquals("Patrulha Estelar", yt.findViewById<TextView>(R.id.titulo).text.toString())
        assertEquals(View.GONE, yt.findViewById<View>(R.id.selo).visibility)
        // The cover is decoded off the UI thread and then drawn into the cell.
        val capa = yt.findViewById<CapaView>(R.id.capa)
        Aparelho.esperar { capa.drawable != null }
        assertArrayEquals(File(capas, "patrulha.png").readBytes(), capaDe("yt:7"))

        // Only the letter views that have click listeners are collected; with these three entries
        // they are C and P.
        val letras = home.findViewById<LinearLayout>(R.id.letras)
        val comClique = (0 until letras.childCount).map { letras.getChildAt(it) as TextView }
            .filter { it.hasOnClickListeners() }.map { it.text.toString() }
        assertEquals(listOf("C", "P"), comClique)
        assertFalse(home.findViewById<View>(R.id.vazio).isShown)
    }

    /**
     * A server keychain without a stored link shows a dialog and stays on home. A YouTube entry
     * opens YoutubeSerieActivity. After guardarSlot gives meu a link, the same tap opens
     * SerieActivity for meu.
     */
    @Test
    fun abrirDaGradeDependeDoTipoEDoLink() {
        val home = Cena.entrar()
        Aparelho.esperar { seriais().size == 3 }

        grade().performItemClick(null, posicao(meu), 0); Aparelho.seguir()
        assertTrue(Cena.dialogo().isShowing)
        assertEquals(HomeActivity::class.java, Aparelho.tela().javaClass)
        Cena.botao()

        grade().performItemClick(null, posicao("yt:7"), 0)
        // Here seguir returns the activity that the click started.
        assertEquals(YoutubeSerieActivity::class.java, Aparelho.seguir()?.javaClass)
        Aparelho.voltar()

        Chaveiro.guardarSlot(home, meu, "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567")
        grade().performItemClick(null, posicao(meu), 0)
        val serie = Aparelho.seguir()!!
        assertEquals(SerieActivity::class.java, serie.javaClass)
        assertEquals(meu, serie.intent.getStringExtra("serial"))
    }

    /**
     * Works through the long-press menu. Renaming triggers a cover search, each "Buscar outra
     * capa" moves on to the next candidate image, and unlinking clears the owner on the server and
     * deletes the cover file.
     */
    @Test
    fun renomearTrocarCapaEDesvincular() {
        val home = Cena.entrar()
        Aparelho.esperar { seriais().size == 3 }

        longo(meu); Cena.escolher("Renomear")
        Cena.campo().setText("Turma do Foguete 1987")
        Cena.botao()
        // The cover is searched for under the new name; the wait ends when the saved file equals
        // foguete.png.
        Aparelho.esperar { capaDe(meu)?.contentEquals(File(capas, "foguete.png").readBytes()) == true }
        assertEquals("Turma do Foguete 1987", Chaveiro.nome(home, meu))

        longo(meu); Cena.escolher("Buscar outra capa")
        Aparelho.esperar { capaDe(meu)?.contentEquals(File(capas, "foguete2011.png").readBytes()) == true }
        longo(meu); Cena.escolher("Buscar outra capa")
        Aparelho.esperar { capaDe(meu)?.contentEquals(File(capas, "foguete_wiki.png").readBytes()) == true }
        longo(meu); Cena.escolher("Buscar outra capa")
        // The third search finds nothing new, so only a toast shows, with the name in quotes.
        Aparelho.esperar { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Não achei outra capa para \"Turma do Foguete 1987\".", ShadowToast.getTextOfLatestToast())

        longo(meu); Cena.escolher("Desvincular")
        Cena.botao()
        Aparelho.esperar { seriais().size == 2 }
        assertFalse(meu in seriais())
        // After unlinking, the server keeps the keychain record but its dono is null.
        assertNull(Cena.servidor!!.chaveiros[meu]!!.dono)
        assertNull(capaDe(meu))

        // A long press on the YouTube entry shows a text that starts by saying the keychain was
        // registered through the site.
        longo("yt:7")
        assertTrue(Aparelho.textos().any { it.startsWith("Chaveiro registrado pelo site") })
    }
}
