// The start: brings up the stand-ins (stubs/), then starts the app under Robolectric from the
// manifest's launcher activity, as a phone would, and writes what the screen shows to
// target/tela.png and target/tela.txt. Run it with ./iniciar (see README.md); given
// -Dtelefone=... -Dpin=..., it types them into the login screen and presses Entrar, as a person
// would, and shows the home screen once its grid has come.
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import br.com.gartavan.play.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Aparelho
import stubs.Semeador
import stubs.Servidor

@RunWith(RobolectricTestRunner::class)
class Inicio {
    @Test
    fun iniciar() {
        val servidor = Servidor().iniciar()
        // libtorrent4j's native library exists for x86_64 only.
        try { Semeador.iniciar(servidor) } catch (e: Throwable) { println("Sem o semeador local: $e") }
        Aparelho.ligar()
        val telefone = System.getProperty("telefone")
        val pin = System.getProperty("pin")
        if (telefone != null && pin != null && Aparelho.tela().findViewById<EditText>(R.id.telefone) != null) {
            Aparelho.tela().findViewById<EditText>(R.id.telefone).setText(telefone)
            Aparelho.tela().findViewById<EditText>(R.id.pin).setText(pin)
            Aparelho.tela().findViewById<Button>(R.id.entrar).performClick()
            Aparelho.esperar { (Aparelho.tela().findViewById<GridView>(R.id.grade)?.adapter?.count ?: 0) > 0 }
            Thread.sleep(2000)
            Aparelho.seguir()
        }
        val saida = File(System.getProperty("saida.dir", "target"))
        Aparelho.foto(File(saida, "tela.png"))
        val textos = Aparelho.textos()
        File(saida, "tela.txt").writeText(Aparelho.tela().javaClass.simpleName + "\n" + textos.joinToString("\n") + "\n")
        println("Na tela (${Aparelho.tela().javaClass.simpleName}): $textos")
    }
}
