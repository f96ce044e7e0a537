package br.com.gartavan.play

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Aparelho

@RunWith(RobolectricTestRunner::class)
class ContaTest {

    @Test
    fun oLancadorSemContaTerminaNoLogin() {
        val tela = Aparelho.ligar()
        assertEquals(LoginActivity::class.java, tela.javaClass)
        assertTrue(tela.findViewById<EditText>(R.id.telefone).isShown)
        assertTrue(tela.findViewById<EditText>(R.id.pin).isShown)
        assertTrue(!tela.findViewById<EditText>(R.id.nome).isShown)
        assertEquals(1, Aparelho.pilha.size)
    }
}
