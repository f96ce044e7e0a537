/*
 * Checks the account screens against a new server per test: launching without a session, signing
 * in, creating an account, signing out from the menu, and losing the session when the account
 * signs in on another phone. Screens are driven through Cena and read through Aparelho. Effects on
 * the server side are checked on Cena.servidor's contas map.
 */
package br.com.gartavan.play

import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Aparelho

@RunWith(RobolectricTestRunner::class)
class ContaTest {

    @Before fun servidor() { Cena.servidor() }
    @After fun desligar() { Aparelho.desligar() }

    /**
     * Reads the error text from the R.id.erro view of whichever screen is current.
     */
    private fun erro() = Aparelho.tela().findViewById<TextView>(R.id.erro).text.toString()

    /**
     * Without an account, the launcher ends on LoginActivity as the only activity in the stack.
     * The name field stays hidden until the user switches to account creation.
     */
    @Test
    fun oLancadorSemContaTerminaNoLogin() {
        val tela = Aparelho.ligar()
        assertEquals(LoginActivity::class.java, tela.javaClass)
        assertTrue(tela.findViewById<EditText>(R.id.telefone).isShown)
        assertTrue(tela.findViewById<EditText>(R.id.pin).isShown)
        assertFalse(tela.findViewById<EditText>(R.id.nome).isShown)
        assertEquals(1, Aparelho.pilha.size)
    }

    /**
     * The phone number is typed with a mask and spaces and is still accepted, since the second
     * attempt differs from the first only by its PIN. The greeting uses the account's first name.
     */
    @Test
    fun entrarComTelefoneEPinAbreOInicio() {
        Aparelho.ligar()
        Cena.digitar(R.id.telefone, "(11) 98765-4321")
        Cena.digitar(R.id.pin, "9999")
        Cena.tocar(R.id.entrar)
        Aparelho.esperar { erro().isNotEmpty() }
        assertEquals("Telefone ou PIN incorretos.", erro())

        Cena.digitar(R.id.pin, "1234")
        Cena.tocar(R.id.entrar)
        val home = Aparelho.esperar { Aparelho.tela() is HomeActivity }
        assertEquals("Olá, Maria!", home.findViewById<TextView>(R.id.saudacao).text.toString())
        assertEquals(1, Aparelho.pilha.size)
    }

    /**
     * Tapping alternar shows the name field. A two-digit PIN gets the validation message and the
     * already-used phone gets the conflict message. A new phone creates the account and opens an
     * empty home screen that greets only the first name, Ana.
     */
    @Test
    fun criarContaMostraOs400E409EEntra() {
        Aparelho.ligar()
        Cena.tocar(R.id.alternar)
        assertTrue(Aparelho.tela().findViewById<EditText>(R.id.nome).isShown)
        Cena.digitar(R.id.nome, "Ana Clara")
        Cena.digitar(R.id.telefone, "11987654321")
        Cena.digitar(R.id.pin, "12")
        Cena.tocar(R.id.entrar)
        Aparelho.esperar { erro().isNotEmpty() }
        assertEquals("Confira: nome, telefone com DDD e PIN de 4 a 8 numeros.", erro())

        Cena.digitar(R.id.pin, "4321")
        Cena.tocar(R.id.entrar)
        Aparelho.esperar { erro().isNotEmpty() }
        assertEquals("Ja existe conta com este telefone. Use Entrar.", erro())

        Cena.digitar(R.id.telefone, "31955554444")
        Cena.tocar(R.id.entrar)
        val home = Aparelho.esperar { Aparelho.tela() is HomeActivity }
        assertEquals("Olá, Ana!", home.findViewById<TextView>(R.id.saudacao).text.toString())
        assertTrue(home.findViewById<TextView>(R.id.vazio).isShown)
    }

    /**
     * Signing out clears the local session and the offline confirmation saved just before. On the
     * server, the account's token becomes null.
     */
    @Test
    fun sairPeloMenuVoltaAoLoginEEncerraOToken() {
        val home = Cena.entrar()
        Chaveiro.confirmado(home, "04:A1:B2:C3:D4:E5:F6")
        Cena.tocar(R.id.menu)
        Cena.menu("Sair da conta")
        Cena.botao()
        Aparelho.esperar { Aparelho.tela() is LoginActivity }
        assertFalse(Api.logado(Aparelho.tela()))
        assertFalse(Chaveiro.valeOffline(Aparelho.tela(), "04:A1:B2:C3:D4:E5:F6"))
        assertNull(Cena.servidor!!.contas["11987654321"]!!.token)
    }

    /**
     * A login from another device id, sent straight to the server, invalidates this phone's token.
     * After sairEVoltar the app shows the login screen with the notice and no session.
     */
    @Test
    fun contaQueEntrouEmOutroCelularVoltaAoLoginComOAviso() {
        Cena.entrar()
        // The same account signs in on another phone.
        assertTrue(Cena.outroCelular("login", """{"telefone":"11987654321","pin":"1234","aparelhoId":"outro"}""").has("token"))

        Aparelho.sairEVoltar()
        val login = Aparelho.esperar { Aparelho.tela() is LoginActivity }
        assertEquals("Sua conta entrou em outro celular. Entre de novo.", erro())
        assertFalse(Api.logado(login))
    }
}
