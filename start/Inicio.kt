// The start: brings up the stand-ins (stubs/), then starts the app under Robolectric from the
// manifest's launcher activity, as a phone would, and writes what the screen shows to
// target/tela.png and target/tela.txt. Run it with ./iniciar (see README.md).
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Aparelho
import stubs.Servidor

@RunWith(RobolectricTestRunner::class)
class Inicio {
    @Test
    fun iniciar() {
        Servidor().iniciar()
        Aparelho.ligar()
        val saida = File(System.getProperty("saida.dir", "target"))
        Aparelho.foto(File(saida, "tela.png"))
        val textos = Aparelho.textos()
        File(saida, "tela.txt").writeText(Aparelho.tela().javaClass.simpleName + "\n" + textos.joinToString("\n") + "\n")
        println("Na tela (${Aparelho.tela().javaClass.simpleName}): $textos")
    }
}
