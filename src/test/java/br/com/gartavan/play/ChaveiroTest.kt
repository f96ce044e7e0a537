/*
 * Drives the keychain flows on a Robolectric phone. Each test signs in through Cena, touches a
 * Chip built with stubs to the device, and then checks several results: the screen that opens,
 * dialog texts, toasts, what Chaveiro keeps for the serial, and the server's keychain records.
 * Before each test, Cena.servidor stops the previous server and starts a new one. After each test,
 * Aparelho shuts the phone down. The cases cover reading a chip that carries a link, activating a
 * new chip with its printed code, the notice shown for each server refusal, offline checks, and
 * writing or storing a link from the Gravar screen.
 */
package br.com.gartavan.play

import android.content.DialogInterface
import android.net.Uri
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.Aparelho
import stubs.Chip

@RunWith(RobolectricTestRunner::class)
class ChaveiroTest {
    /**
     * These are the chip serials the tests share. meu is the account's keychain. novo is a serial
     * the app treats as new, so it asks for the printed code. meuEmBranco is a second serial: it
     * is not confirmed offline and it is the one written to in the Gravar test.
     */
    private val meu = "04:A1:B2:C3:D4:E5:F6"
    private val meuEmBranco = "04:B7:11:20:5C:9E:01"
    private val novo = "04:11:22:33:44:55:66"
    /**
     * Tests compare what goes onto the chip, Chaveiro.encurtar(magnet), with what the phone keeps
     * in its slot for the serial.
     */
    private val magnet = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567" +
        "&dn=Turma.do.Foguete.1987.DVDRip&tr=http%3A%2F%2F127.0.0.1%3A1%2Fannounce"

    /**
     * Cena.servidor stops any server left by the previous test before starting a new one, so every
     * test begins from the data file's accounts and keychains.
     */
    @Before fun servidor() { Cena.servidor() }
    /**
     * Only the phone is shut down here; the server keeps running until the next test's setup stops
     * it.
     */
    @After fun desligar() { Aparelho.desligar() }

    private fun aviso() = Aparelho.tela().findViewById<TextView>(R.id.aviso).text.toString()
    private fun estado() = Aparelho.tela().findViewById<TextView>(R.id.estado).text.toString()
    /**
     * Polls until the notice equals texto exactly, so each touch in a row of touches waits for its
     * own message to replace the previous one.
     */
    private fun esperarAviso(texto: String) = Aparelho.esperar { aviso() == texto }

    /**
     * Touching a chip whose URI carries the magnet and a name opens SerieActivity with the serial
     * as an extra. It also stores the shortened link and the name for that serial and marks the
     * serial as valid offline.
     */
    @Test
    fun encostarMeuChaveiroAbreASerieComLinkENomeDoChip() {
        Cena.entrar()
        Aparelho.encostar(Chip(meu).comUri(Chaveiro.uriPara(magnet, "Turma do Foguete")))
        val serie = Aparelho.esperar { Aparelho.tela() is SerieActivity }
        assertEquals(meu, serie.intent.getStringExtra("serial"))
        assertEquals(Chaveiro.encurtar(magnet), Chaveiro.slot(serie, meu))
        assertEquals("Turma do Foguete", Chaveiro.nome(serie, meu))
        assertTrue(Chaveiro.valeOffline(serie, meu))
    }

    /**
     * Aparelho.voltar leaves the home screen first, so the chip has to reach the app through the
     * intent Android delivers. The test expects the same SerieActivity as when the app is open.
     */
    @Test
    fun comOAppFechadoOChaveiroChegaPeloIntentDoAndroid() {
        Cena.entrar()
        Aparelho.voltar()
        Aparelho.encostar(Chip(meu).comUri(Chaveiro.uriPara(magnet, "Turma do Foguete")))
        val serie = Aparelho.esperar { Aparelho.tela() is SerieActivity }
        assertEquals(meu, serie.intent.getStringExtra("serial"))
    }

    /**
     * The first code typed is wrong and leaves 4 tries. The second code activates the chip for the
     * signed-in phone on the server, adds it to Ajustes.meusChaveiros and shows the blank-chip
     * dialog. That dialog's positive button opens GravarActivity.
     */
    @Test
    fun chaveiroNovoPedeOCodigoEDepoisLevaAGravar() {
        Cena.entrar()
        Aparelho.encostar(Chip(novo))
        Aparelho.esperar { Aparelho.dialogo() != null }
        assertTrue("Chaveiro novo! Digite o código impresso na embalagem." in Aparelho.textos())
        Cena.campo().setText("AAAAAA")
        Cena.botao()
        Aparelho.esperar { "Código errado. Restam 4 tentativas." in Aparelho.textos() }
        Cena.campo().setText("kt7b3c")
        Cena.botao()
        Aparelho.esperar { "Chaveiro em branco" in Aparelho.textos() }
        assertEquals("Chaveiro ativado na sua conta!", ShadowToast.getTextOfLatestToast())
        assertEquals("11987654321", Cena.servidor!!.chaveiros[novo]!!.dono)
        assertTrue(novo in Ajustes.meusChaveiros(Aparelho.tela()))
        Cena.botao()
        assertTrue(Aparelho.tela() is GravarActivity)
    }

    @Test
    fun cadaRespostaDoServidorTemSeuAviso() {
        Cena.entrar()
        // Setting esperarAte one minute ahead puts this serial in the server's lockout, so the
        // first touch gets the wait notice without any code being typed.
        Cena.servidor!!.chaveiros[novo]!!.esperarAte = System.currentTimeMillis() + 60_000
        Aparelho.encostar(Chip(novo))
        esperarAviso("Código errado vezes demais. Espere 15 minutos.")
        // Each of the following serials draws a different refusal from the server's data; the test
        // only waits for each notice in turn.
        Aparelho.encostar(Chip("04:00:00:00:00:00:01"))
        esperarAviso("Este chip não é um chaveiro Desenho Retrô.")
        Aparelho.encostar(Chip("04:99:88:77:66:55:44"))
        esperarAviso("Este chaveiro pertence a outra conta.")
        Aparelho.encostar(Chip("04:DE:AD:BE:EF:00:01"))
        esperarAviso("Este chaveiro está bloqueado. Fale com o Desenho Retrô.")
    }

    /**
     * confirmado records meu as checked and then the server stops. Without a connection, meu still
     * opens its series, while meuEmBranco, which is not confirmed in this test, gets the
     * no-internet notice.
     */
    @Test
    fun semInternetSoPassaOChaveiroConfirmadoNaSemana() {
        val home = Cena.entrar()
        Chaveiro.confirmado(home, meu)
        Cena.servidor!!.parar()
        Aparelho.encostar(Chip(meuEmBranco).comUri(Chaveiro.uriPara(magnet)))
        esperarAviso("Sem internet para conferir o chaveiro.")
        Aparelho.encostar(Chip(meu).comUri(Chaveiro.uriPara(magnet)))
        val serie = Aparelho.esperar { Aparelho.tela() is SerieActivity }
        assertEquals(meu, serie.intent.getStringExtra("serial"))
    }

    @Test
    fun gravarMeuChaveiroEscreveOLinkNoChip() {
        Cena.entrar()
        Cena.tocar(R.id.menu)
        Cena.menu("Gravar meu chaveiro")
        assertTrue(Aparelho.tela() is GravarActivity)
        // With formatado = false the chip starts without formatted content, so chip.bytes stays
        // null until something is actually written.
        val chip = Chip(meuEmBranco, formatado = false)

        // Pressing Gravar with the link empty only sets the status text and does not arm a write.
        // The touch below therefore just asks the user to choose and leaves the chip untouched.
        Cena.tocar(R.id.gravarChip)
        assertEquals("Cole um link magnet primeiro.", estado())
        Cena.digitar(R.id.link, magnet)
        Cena.digitar(R.id.nome, "Turma do Foguete")
        Aparelho.encostar(chip)
        Aparelho.esperar { estado().startsWith("Escolha") }
        assertNull(chip.bytes)

        // With a link now typed, Gravar arms the write. The next touch writes the chip and opens
        // the series for the chip's serial.
        Cena.tocar(R.id.gravarChip)
        Aparelho.encostar(chip)
        val serie = Aparelho.esperar { Aparelho.tela() is SerieActivity }
        assertEquals(meuEmBranco, serie.intent.getStringExtra("serial"))
        // Reading the tag back shows the shortened link and the name on the chip, while the
        // phone's slot keeps the full magnet.
        val lido = Chaveiro.ler(chip.tag())
        assertEquals(Chaveiro.encurtar(magnet), lido.link)
        assertEquals("Turma do Foguete", lido.nome)
        assertEquals(magnet, Chaveiro.slot(serie, meuEmBranco))
    }

    /**
     * Storing only on the phone puts the full magnet in the slot for the serial. The chip's
     * existing https record is left exactly as it was.
     */
    @Test
    fun guardarSoNoCelularNaoMexeNoChip() {
        Cena.entrar()
        Cena.tocar(R.id.menu)
        Cena.menu("Gravar meu chaveiro")
        val chip = Chip(meu).comUri("https://chaveiro.example/k")
        Cena.digitar(R.id.link, magnet)
        Cena.tocar(R.id.guardarCelular)
        Aparelho.encostar(chip)
        val serie = Aparelho.esperar { Aparelho.tela() is SerieActivity }
        assertEquals(magnet, Chaveiro.slot(serie, meu))
        assertEquals(Uri.parse("https://chaveiro.example/k"), chip.mensagem()!!.records[0].toUri())
    }

    /**
     * A read-only chip and a chip with 48 bytes of room each set their own status. In both cases
     * nothing is stored in the slot. Only the chip's 48 is fixed by the test; the byte count
     * needed is not.
     */
    @Test
    fun gravarNumChipTravadoOuPequenoDemaisAvisa() {
        Cena.entrar()
        Cena.tocar(R.id.menu)
        Cena.menu("Gravar meu chaveiro")
        Cena.digitar(R.id.link, magnet)
        Cena.tocar(R.id.gravarChip)
        Aparelho.encostar(Chip(meu, gravavel = false))
        Aparelho.esperar { estado() == "Este chaveiro esta travado contra gravacao." }
        Cena.tocar(R.id.gravarChip)
        Aparelho.encostar(Chip(meu, maximo = 48))
        Aparelho.esperar { estado().startsWith("Nao cabe: precisa de ") }
        assertTrue(estado().endsWith(" bytes e o chip tem 48."))
        assertNull(Chaveiro.slot(Aparelho.tela(), meu))
    }
}
