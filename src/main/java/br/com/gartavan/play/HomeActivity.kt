/*
 * Shows the user's keychains and YouTube series as a grid of covers, with an A–Z bar, a menu and
 * dialogs for each keychain, and opens a series when its item is tapped or its keychain is read.
 * On each resume, onResume draws the cached list, then refreshes it from the server on a
 * background thread. mostrar sorts the serials, clears the bitmap cache and asks for missing
 * covers. getView then decodes covers on a two-thread pool and stores the results in capasCache on
 * the UI thread only. buscandoCapa keeps one download per serial at a time, and an invalid login
 * sends the user away before the layout exists.
 */
package br.com.gartavan.play

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.nfc.Tag
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import java.text.Normalizer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.concurrent.thread

class HomeActivity : LeitorChaveiroActivity() {

    private lateinit var grade: GridView
    private lateinit var vazio: View
    private lateinit var avisoTxt: TextView
    private var seriais: List<String> = emptyList()
    /**
     * A null value means the cover was looked up and there is none, so the title is shown instead;
     * a missing key means it has not been decoded yet.
     */
    private val capasCache = HashMap<String, Bitmap?>()
    /**
     * Serials with a cover search in progress; garantirCapa adds to it before starting a thread
     * and removes from it on the UI thread when the thread finishes.
     */
    private val buscandoCapa = HashSet<String>()
    // decodifica as capas fora da thread da UI, duas por vez
    private val decodificador: ExecutorService = Executors.newFixedThreadPool(2)

    private val adaptador = object : BaseAdapter() {
        override fun getCount() = seriais.size
        override fun getItem(p: Int) = seriais[p]
        override fun getItemId(p: Int) = p.toLong()

        override fun getView(p: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: layoutInflater.inflate(R.layout.item_capa, parent, false)
            val serial = seriais[p]
            // a view de chaveiros é reciclada: o que importa é a capa ATUAL, não a 1ª cacheada
            val capa = v.findViewById<CapaView>(R.id.capa)
            // The tag is checked after decoding, so a bitmap that arrives late is only applied if
            // this recycled view still shows the same serial.
            capa.tag = serial

            // capa: memória -> arquivo no celular -> só o título
            val iniciais = v.findViewById<TextView>(R.id.iniciais)
            if (serial in capasCache) {
                val bmp = capasCache[serial]
                capa.setImageBitmap(bmp)
                iniciais.text = if (bmp == null) titulo(serial) else ""
            } else {
                // NUNCA decodifique bitmap na thread da UI
                capa.setImageBitmap(null)
                iniciais.text = ""
                // The result is written to capasCache inside runOnUiThread, so the HashMap is
                // never touched from the pool threads.
                decodificador.execute {
                    val bmp = Capas.bitmap(this@HomeActivity, serial, 360)
                    runOnUiThread {
                        capasCache[serial] = bmp
                        if (capa.tag == serial) {
                            capa.setImageBitmap(bmp)
                            iniciais.text = if (bmp == null) titulo(serial) else ""
                        }
                    }
                }
            }

            v.findViewById<TextView>(R.id.titulo).text = titulo(serial)

            val selo = v.findViewById<TextView>(R.id.selo)
            if (Youtube.ehYoutube(serial)) {
                selo.visibility = View.GONE
            } else {
                // sem link => pede para encostar o chaveiro; com link => quantos episódios guardados
                val semLink = Chaveiro.slot(this@HomeActivity, serial) == null
                // Counts only complete saved episodes of this serial; incomplete downloads do not
                // raise the number on the badge.
                val guardados = Guardados.lista(this@HomeActivity).count { it.serial == serial && it.completo }
                selo.visibility = if (semLink || guardados > 0) View.VISIBLE else View.GONE
                selo.text = if (semLink) "encoste o chaveiro" else "$guardados guardado(s)"
            }
            return v
        }
    }

    /**
     * Holds how many results have been skipped for each serial; it is never reset, so later
     * "Buscar outra capa" taps keep moving forward.
     */
    private val proximaCapa = HashMap<String, Int>()  // capa "trocada" até achar uma boa

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Returning before setContentView leaves the lateinit views unassigned, which is why
        // onResume repeats the same login check before calling mostrar.
        if (!Api.logado(this)) { irParaLogin(); return }
        setContentView(R.layout.activity_home)
        grade = findViewById(R.id.grade)
        vazio = findViewById(R.id.vazio)
        avisoTxt = findViewById(R.id.aviso)
        val nome = Api.nome(this)
        findViewById<TextView>(R.id.saudacao).text =
            if (nome.isBlank()) "Meus desenhos" else "Olá, ${nome.substringBefore(' ')}!"
        findViewById<ImageButton>(R.id.menu).setOnClickListener { abrirMenu(it) }

        grade.adapter = adaptador
        grade.setOnItemClickListener { _, _, p, _ -> abrirSerie(seriais[p]) }
        grade.setOnItemLongClickListener { _, _, p, _ -> opcoesDoChaveiro(seriais[p]); true }

        // vigia a rede e inicia a sessão torrent fora da thread da UI
        TorrentEngine.vigiarRede(applicationContext)
        // Starts the session and resumes saved downloads in this order, off the UI thread.
        Thread {
            TorrentEngine.sessao()
            TorrentEngine.retomarGuardados(applicationContext)
        }.start()

        // Handles a keychain read that launched the activity; a read that arrives while the
        // activity is open comes in through onNewIntent.
        tagDoIntent(intent)?.let { tocou(it) }
    }

    override fun onDestroy() {
        decodificador.shutdown()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        tagDoIntent(intent)?.let { tocou(it) }
    }

    override fun onResume() {
        super.onResume()
        // Without this guard, mostrar would touch grade and vazio, which onCreate left unassigned
        // when it redirected to login.
        if (!Api.logado(this)) return
        mostrar(todos())   // mostra o que há em cache na hora
        thread {
            // The keychain list and the YouTube list are both saved before the grid is redrawn.
            // Any failure other than an expired session leaves the list from the first mostrar on
            // screen.
            try {
                Ajustes.salvarMeusChaveiros(this, Api.meusChaveiros(this))
                Youtube.salvar(this, Api.chaveirosYoutube(this))
                runOnUiThread { mostrar(todos()) }
            } catch (e: Api.SessaoExpirada) {
                runOnUiThread { irParaLogin(e.message) }
            } catch (e: Exception) {
                // sem rede: fica o que está em cache
            }
        }
    }

    /**
     * Keychains come first and YouTube keys after, but mostrar re-sorts them all by title.
     */
    private fun todos(): List<String> =
        Ajustes.meusChaveiros(this) + Youtube.chaves(this)

    override fun aviso(texto: String) { avisoTxt.text = texto }

    private fun mostrar(uids: List<String>) {
        // Clearing capasCache forces each visible cover to be decoded again, so covers fetched or
        // replaced in the background show up.
        seriais = uids.sortedBy { normal(titulo(it)) }
        vazio.visibility = if (uids.isEmpty()) View.VISIBLE else View.GONE
        findViewById<View>(R.id.areaGrade).visibility = if (uids.isEmpty()) View.GONE else View.VISIBLE
        capasCache.clear()
        adaptador.notifyDataSetChanged()
        montarLetras()
        // Asks for every missing cover; garantirCapa returns early when the file already exists or
        // a search for that serial is already running.
        uids.forEach { garantirCapa(it) }
    }

    // nome normalizado para ordenar/agrupar: sem acento, minúsculo
    private fun normal(s: String) =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
            .replace("\\p{M}".toRegex(), "").trim()

    private fun letraDe(serial: String): Char {
        // An empty title, or one starting with a digit or symbol, goes under '#'. For example,
        // "Ética" normalizes to "etica" and gives 'E'.
        val p = normal(titulo(serial)).firstOrNull()?.uppercaseChar() ?: return '#'
        return if (p in 'A'..'Z') p else '#'
    }

    private fun montarLetras() {
        val barra = findViewById<LinearLayout>(R.id.letras)
        barra.removeAllViews()
        val presentes = seriais.map { letraDe(it) }.toSet()
        // Always builds 27 entries, '#' then A–Z. Letters with no series get a fixed faded color
        // and no click listener.
        for (l in listOf('#') + ('A'..'Z')) {
            val com = l in presentes
            val tv = TextView(this).apply {
                text = l.toString()
                textSize = 14f
                gravity = Gravity.CENTER
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(if (com) getColor(R.color.texto) else 0x66C8CAE0.toInt())
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            }
            if (com) tv.setOnClickListener {
                // barra A-Z: toque na letra => rola até o início daquela letra
                val i = seriais.indexOfFirst { letraDe(it) == l }
                if (i >= 0) grade.smoothScrollToPositionFromTop(i, 0, 250)
            }
            barra.addView(tv)
        }
    }

    /**
     * Keychains with no stored name fall back to the last five characters of the serial; for
     * example, "04A1B2C3D4" becomes "Chaveiro 2C3D4".
     */
    private fun titulo(serial: String): String =
        if (Youtube.ehYoutube(serial)) Youtube.serie(this, serial)?.optString("titulo") ?: "Desenho"
        else Chaveiro.nome(this, serial) ?: "Chaveiro ${serial.takeLast(5)}"

    /**
     * pular is passed to Capas.buscar as the number of results to skip. forcar searches even when
     * a cover file already exists and shows a toast when nothing is found.
     */
    private fun garantirCapa(serial: String, pular: Int = 0, forcar: Boolean = false) {
        if (Youtube.ehYoutube(serial)) {
            // capa YouTube: baixada na primeira vez
            if (Capas.tem(this, serial)) return
            // HashSet.add returns false when the serial is already present, so a second call
            // during a running download does nothing.
            if (!buscandoCapa.add(serial)) return
            thread {
                Youtube.baixarCapa(this, serial)
                // The cached entry is dropped whether or not the download worked, so the next
                // getView reads the cover file again.
                runOnUiThread { buscandoCapa.remove(serial); capasCache.remove(serial); adaptador.notifyDataSetChanged() }
            }
            return
        }
        // A keychain with no name has nothing to search by, so no cover is looked up.
        val nome = Chaveiro.nome(this, serial) ?: return
        if (!forcar && Capas.tem(this, serial)) return
        if (!buscandoCapa.add(serial)) return
        thread {
            val achou = Capas.buscar(this, serial, nome, pular)
            runOnUiThread {
                buscandoCapa.remove(serial)
                if (achou) { capasCache.remove(serial); adaptador.notifyDataSetChanged() }
                else if (forcar) Toast.makeText(this, "Não achei outra capa para \"$nome\".", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun abrirSerie(serial: String) {
        if (Youtube.ehYoutube(serial)) {
            startActivity(Intent(this, YoutubeSerieActivity::class.java).putExtra("chave", serial))
            return
        }
        // Without a stored link, the series screen is not opened; the user is told to read the
        // keychain or record one.
        if (Chaveiro.slot(this, serial) == null) {
            AlertDialog.Builder(this)
                .setTitle(titulo(serial))
                .setMessage("Este celular ainda não tem o link deste chaveiro.\n\n" +
                    "Encoste o chaveiro atrás do celular. Se ele estiver em branco, use \"Gravar meu chaveiro\" no menu.")
                .setPositiveButton("OK", null).show()
            return
        }
        startActivity(Intent(this, SerieActivity::class.java).putExtra("serial", serial))
    }

    override fun liberado(tag: Tag, serial: String, leitura: Chaveiro.Leitura?, offline: Boolean) {
        // memoriza link e nome do chaveiro
        leitura?.link?.let { Chaveiro.guardarSlot(this, serial, it) }
        leitura?.nome?.let { if (Chaveiro.nome(this, serial) == null) Chaveiro.definirNome(this, serial, it) }
        aviso(if (offline) "Sem internet: chaveiro liberado (confirmado recentemente)."
              else "Encoste um chaveiro atrás do celular para adicionar.")
        mostrar(todos())
        // mostrar runs first so the grid already lists this serial, then a keychain that now has a
        // link opens at once.
        if (Chaveiro.slot(this, serial) != null) { abrirSerie(serial); return }
        AlertDialog.Builder(this)
            .setTitle("Chaveiro em branco")
            .setMessage("Este chaveiro é seu, mas ainda não tem desenho. Quer colocar o seu próprio link?")
            .setPositiveButton("Gravar meu chaveiro") { _, _ -> startActivity(Intent(this, GravarActivity::class.java)) }
            .setNegativeButton("Agora não", null).show()
    }

    private fun abrirMenu(ancora: View) {
        val m = PopupMenu(this, ancora)
        m.menu.add(0, 1, 0, "Guardados neste celular")
        m.menu.add(0, 2, 1, "Gravar meu chaveiro")
        val compartilhar = m.menu.add(0, 3, 2, "Compartilhar com outros (só WiFi)")
        compartilhar.isCheckable = true
        compartilhar.isChecked = Ajustes.compartilhar(this)
        m.menu.add(0, 4, 3, "Sair da conta")
        // Items are told apart by the ids 1–4 given in menu.add. Returning true marks every click
        // as handled.
        m.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> mostrarGuardados()
                2 -> startActivity(Intent(this, GravarActivity::class.java))
                3 -> {
                    // The stored value is read again and flipped, rather than using the checkbox
                    // state shown when the menu opened.
                    val v = !Ajustes.compartilhar(this)
                    Ajustes.definirCompartilhar(this, v)
                    Toast.makeText(this,
                        if (v) "Compartilhando no WiFi. Obrigado por ajudar!" else "Compartilhamento desligado.",
                        Toast.LENGTH_SHORT).show()
                }
                4 -> AlertDialog.Builder(this).setTitle("Sair da conta?")
                    .setMessage("Os episódios guardados continuam no celular.")
                    .setPositiveButton("Sair") { _, _ ->
                        thread {
                            Api.sair(this)
                            Chaveiro.esquecerConfirmacoes(this)
                            runOnUiThread { irParaLogin() }
                        }
                    }
                    .setNegativeButton("Cancelar", null).show()
            }
            true
        }
        m.show()
    }

    private fun opcoesDoChaveiro(serial: String) {
        if (Youtube.ehYoutube(serial)) {
            AlertDialog.Builder(this).setTitle(titulo(serial))
                .setMessage("Chaveiro registrado pelo site Tela Antiga. " +
                    "Os episódios vêm do YouTube e são gerenciados pelo site.")
                .setPositiveButton("OK", null).show()
            return
        }
        val opcoes = arrayOf("Renomear", "Buscar outra capa", "Desvincular da minha conta")
        AlertDialog.Builder(this).setTitle(titulo(serial))
            .setItems(opcoes) { _, i ->
            when (i) {
                0 -> {
                    val campo = EditText(this)
                    campo.setText(Chaveiro.nome(this, serial) ?: "")
                    campo.setPadding(48, 32, 48, 32)
                    AlertDialog.Builder(this).setTitle("Nome do desenho").setView(campo)
                        .setPositiveButton("Salvar") { _, _ ->
                            Chaveiro.definirNome(this, serial, campo.text.toString())
                            Episodios.esquecer(this, serial)
                            Capas.apagar(this, serial)
                            capasCache.remove(serial)
                            adaptador.notifyDataSetChanged()
                            garantirCapa(serial, forcar = true)
                        }
                        .setNegativeButton("Cancelar", null).show()
                }
                1 -> {
                    // cada toque pede o próximo resultado
                    val p = (proximaCapa[serial] ?: 0) + 1
                    proximaCapa[serial] = p
                    garantirCapa(serial, pular = p, forcar = true)
                }
                2 -> AlertDialog.Builder(this).setTitle("Desvincular?")
                    .setMessage("O chaveiro sai da sua conta. Quem ficar com ele vai precisar do código da embalagem.")
                    .setPositiveButton("Desvincular") { _, _ ->
                        rodar({ Api.desvincular(this, serial) }) { _ ->
                            // só mexe na VISÃO local: os episódios guardados continuam no celular
                            Chaveiro.limparSlot(this, serial)
                            Capas.apagar(this, serial)
                            Ajustes.salvarMeusChaveiros(this, Ajustes.meusChaveiros(this) - serial)
                            mostrar(todos())
                        }
                    }
                    .setNegativeButton("Cancelar", null).show()
            }
        }.show()
    }

    private fun mostrarGuardados() {
        val lista = Guardados.lista(this)
        if (lista.isEmpty()) {
            AlertDialog.Builder(this).setTitle("Guardados neste celular")
                .setMessage("Nenhum episódio guardado. Ao escolher um episódio, toque em \"Guardar e assistir\".")
                .setPositiveButton("OK", null).show()
            return
        }
        val linhas = lista.map {
            // Complete items count as 100% without asking TorrentEngine; when it has no progress,
            // the item shows 0%.
            val progresso = if (it.completo) 1.0 else TorrentEngine.progressoDe(this, it) ?: 0.0
            val estado = if (it.completo || progresso >= 1.0) "pronto, funciona sem internet"
                         else "baixando ${"%.0f".format(progresso * 100)}%"
            "${it.nome}\n${"%.0f".format(it.tamanho / 1_048_576.0)} MB · $estado"
        }.toTypedArray()
        val totalMb = "%.0f".format(lista.sumOf { it.tamanho } / 1_048_576.0)
        AlertDialog.Builder(this).setTitle("Guardados (${totalMb} MB)")
            .setItems(linhas) { _, i ->
                // a posição não é chave: lista() pode mudar entre as telas. A chave é o id.
                val atual = Guardados.lista(this).firstOrNull { it.chave == lista[i].chave } ?: return@setItems
                // Only complete items offer "Assistir". The branch below compares the label text,
                // so the strings in this array and in the check must stay the same.
                val menu = if (atual.completo) arrayOf("Assistir", "Apagar do celular")
                           else arrayOf("Apagar do celular")
                AlertDialog.Builder(this).setTitle(atual.nome)
                    .setItems(menu) { _, j ->
                        if (menu[j] == "Assistir") {
                            startActivity(Intent(this, PlayerActivity::class.java)
                                .putExtra("indice", atual.indice).putExtra("nome", atual.nome)
                                .putExtra("arquivo", atual.arquivo(this).absolutePath)
                                .putExtra("serial", atual.serial))
                        } else {
                            // Deletion runs off the UI thread. Refreshing the grid afterwards
                            // updates the saved-episode count on each badge.
                            thread {
                                Guardados.apagar(this, atual)
                                runOnUiThread {
                                    Toast.makeText(this, "${atual.nome} apagado do celular.", Toast.LENGTH_SHORT).show()
                                    adaptador.notifyDataSetChanged()
                                }
                            }
                        }
                    }
                    .show()
            }
            .setPositiveButton("Fechar", null).show()
    }
}
