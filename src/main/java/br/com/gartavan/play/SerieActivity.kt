/*
 * Shows one series: a header with its name and cover, then the video files of its torrent, where
 * each row is marked when saved on the phone and can be streamed or saved while watching. onCreate
 * reads the serial, wires the views and an ExtrasLista helper, then carregar opens the magnet on a
 * background thread. That thread fills in the name, cover and official episode titles, then posts
 * the videos, hash and titles back on the UI thread. The adapter maps each visible row to a real
 * index in videos through extras.visiveis(). escolher chooses between a finished local file, a
 * save already in progress or a dialog, and abrirPlayer hands everything to PlayerActivity.
 */
package br.com.gartavan.play

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import kotlin.concurrent.thread

/**
 * Tela de episódios de uma série: cabeçalho com título e capa; lista dos
 * vídeos do torrent, com opção de só assistir ou guardar no celular.
 */
class SerieActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent key for the serial; onCreate finishes the activity when it is absent.
         */
        const val EXTRA_SERIAL = "serial"
    }

    private lateinit var serial: String
    private lateinit var lista: ListView
    private lateinit var status: TextView
    private lateinit var titulo: TextView
    private lateinit var carregando: ProgressBar
    private lateinit var extras: ExtrasLista
    /**
     * Stays empty until carregar succeeds; while empty the adapter reports zero rows.
     */
    private var videos: List<TorrentEngine.Video> = emptyList()
    /**
     * First filled from the local cache in carregar, then replaced by the freshly fetched list.
     */
    private var oficiais: List<Episodios.Oficial> = emptyList()
    /** hash do torrent desta série, conhecido depois de carregar. */
    private var hash: String? = null

    private val adaptador = object : BaseAdapter() {
        // The count is zero while videos is empty, so visiveis() is not consulted before
        // extras.definir runs; afterwards it can be smaller than videos.size.
        override fun getCount() = if (videos.isEmpty()) 0 else extras.visiveis().size
        override fun getItem(p: Int) = videos[extras.visiveis()[p]]
        override fun getItemId(p: Int) = p.toLong()
        override fun getView(linha: Int, v: View?, parent: ViewGroup): View {
            val view = v ?: layoutInflater.inflate(R.layout.item_episodio, parent, false)
            // linha is the position among visible rows; real is the index into videos, used for
            // painting and numbering, e.g. visiveis() = [0, 2] makes row 1 show videos[2] as
            // episode 3.
            val real = extras.visiveis()[linha]
            val video = videos[real]
            extras.pintarLinha(view, real)
            view.findViewById<TextView>(R.id.nome).text =
                Episodios.titulo(video.nome, real + 1, oficiais)
            view.findViewById<TextView>(R.id.detalhe).text =
                "${"%.0f".format(video.tamanho / 1_048_576.0)} MB"
            // Stays null while hash is unknown, so no badge or trash button appears before loading
            // ends.
            val guardado = hash?.let { Guardados.achar(this@SerieActivity, it, video.indice) }
            view.findViewById<TextView>(R.id.selo).apply {
                visibility = if (guardado != null) View.VISIBLE else View.GONE
                // "guardando" marks a save that is not complete yet; "guardado" means complete.
                text = if (guardado?.completo == true) "guardado" else "guardando"
            }
            val lixeira = view.findViewById<ImageButton>(R.id.lixeira)
            lixeira.visibility = if (guardado != null) View.VISIBLE else View.GONE
            // Listeners are set again on every bind because rows are recycled, so each click uses
            // this row's guardado and video.
            lixeira.setOnClickListener {
                guardado?.let { g ->
                    apagarGuardado(g, Episodios.titulo(video.nome, real + 1, oficiais))
                }
            }
            // o botão não rouba o toque da linha inteira (abrir o vídeo)
            lixeira.isFocusable = false
            view.setOnClickListener { escolher(video) }
            return view
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_serie)

        // The early return stops onCreate before the lateinit views are assigned.
        serial = intent.getStringExtra(EXTRA_SERIAL) ?: run {
            finish()
            return
        }
        lista = findViewById(R.id.episodios)
        status = findViewById(R.id.status)
        titulo = findViewById(R.id.titulo)
        carregando = findViewById(R.id.carregando)

        findViewById<ImageButton>(R.id.voltar).setOnClickListener { finish() }

        // The first callback turns a real index into a choice of video; the second redraws the
        // list when the helper changes.
        extras = ExtrasLista(this, serial, { i -> escolher(videos[i]) }) {
            adaptador.notifyDataSetChanged()
        }

        lista.adapter = adaptador

        // Runs before loading so a cached name and cover appear at once.
        mostrarCabecalho()
        carregar()
    }

    override fun onResume() {
        super.onResume()
        // extras is checked because onCreate can return before creating it. The redraw makes
        // badges reflect saves changed while away.
        if (::extras.isInitialized) extras.atualizar()
        adaptador.notifyDataSetChanged()
    }

    private fun mostrarCabecalho() {
        // Shows a placeholder until a name is stored for this serial.
        titulo.text = Chaveiro.nome(this, serial) ?: "Carregando..."
        // The same bitmap fills both the cover and the background image.
        val grande = Capas.bitmap(this, serial, 600)
        findViewById<ImageView>(R.id.capa).setImageBitmap(grande)
        findViewById<ImageView>(R.id.fundoCapa).setImageBitmap(grande)
    }

    private fun carregar() {
        // With no magnet stored for this serial there is nothing to load, so the screen closes.
        val magnet = Chaveiro.slot(this, serial) ?: run {
            finish()
            return
        }
        status.text = "Aguarde, estamos buscando os episódios..."
        carregando.visibility = View.VISIBLE
        // aparece na hora a partir do cache
        oficiais = Episodios.salvos(this, serial)

        // Torrent and network work runs off the main thread; every view change goes through
        // runOnUiThread.
        thread {
            try {
                // The callback only swaps the status for a longer-wait message.
                val info = TorrentEngine.abrir(this, magnet) {
                    runOnUiThread {
                        status.text = "Aguarde, estamos buscando os episódios. " +
                            "Pode demorar um pouquinho na primeira vez..."
                    }
                }
                val arquivos = TorrentEngine.videos(info)
                // nome do chaveiro, capa e episódios oficiais: automáticos
                if (Chaveiro.nome(this, serial) == null) {
                    Chaveiro.definirNome(
                        this, serial,
                        Chaveiro.nomeDoTorrent(info.name())
                    )
                }
                // The !! relies on the name stored just above; if it is still null, the exception
                // lands in the catch below.
                val nome = Chaveiro.nome(this, serial)!!
                // The cover is fetched only when none exists yet.
                if (!Capas.tem(this, serial)) Capas.buscar(this, serial, nome)
                val novas = Episodios.buscar(this, serial, nome)
                runOnUiThread {
                    oficiais = novas
                    videos = arquivos
                    // hash must be set before extras.definir, because idEp reads it; in the other
                    // order every id would start with an empty prefix, such as ":3".
                    hash = TorrentEngine.hashDe(info)
                    carregando.visibility = View.GONE
                    mostrarCabecalho()
                    status.text = if (arquivos.isEmpty()) {
                        "Este chaveiro não tem vídeos."
                    } else {
                        "${arquivos.size} episódio(s)"
                    }
                    extras.definir(
                        arquivos.map { idEp(it) },
                        arquivos.mapIndexed { i, v ->
                            Episodios.titulo(v.nome, i + 1, novas)
                        }
                    )
                    adaptador.notifyDataSetChanged()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    carregando.visibility = View.GONE
                    status.text = "Não conseguimos encontrar os episódios agora. " +
                        "Confira a internet e tente de novo em alguns minutos."
                }
            }
        }
    }

    private fun escolher(video: TorrentEngine.Video) {
        // Uses the engine's current torrent rather than this screen's hash; with none open, the
        // tap does nothing.
        val info = TorrentEngine.infoAtual ?: return
        val h = TorrentEngine.hashDe(info)
        val guardado = Guardados.achar(this, h, video.indice)

        // Plays offline only when the save is complete and the file exists; a complete entry whose
        // file is missing falls into the next branch and keeps saving.
        if (guardado?.completo == true && guardado.arquivo(this).exists()) {
            // já está no celular: abre na hora, sem rede
            abrirPlayer(video, guardar = false, arquivo = guardado.arquivo(this))
            return
        }
        if (guardado != null) {
            // já está sendo guardado: continua guardando enquanto assiste
            abrirPlayer(video, guardar = true)
            return
        }

        val mb = video.tamanho / 1_048_576.0
        // Free bytes to GB, e.g. 2147483648 gives "2.0".
        val livreGb = Guardados.espacoLivre(this) / 1_073_741_824.0
        AlertDialog.Builder(this)
            .setTitle(tituloDe(video))
            .setMessage(
                "${"%.0f".format(mb)} MB\n\n" +
                "• Só assistir: não ocupa espaço, apaga ao sair.\n" +
                "• Guardar: fica no celular, abre na hora e sem internet.\n\n" +
                "Espaço livre: ${"%.1f".format(livreGb)} GB"
            )
            .setPositiveButton("Guardar e assistir") { _, _ ->
                val bytes = TorrentEngine.bytesAtual
                // Needs the episode size plus a 500 MB margin, e.g. a 700 MB episode needs 1200 MB
                // free.
                val precisa = video.tamanho + 500L * 1024 * 1024
                if (precisa > Guardados.espacoLivre(this)) {
                    status.text = "Sem espaço para guardar este episódio. " +
                        "Use \"Só assistir\"."
                } else if (bytes == null) {
                    status.text = "Abra o desenho de novo antes de guardar."
                } else {
                    // The save is registered before the player opens, so the player starts with
                    // guardar = true on a known entry.
                    Guardados.adicionar(
                        this, info, bytes, video.indice,
                        serial
                    )
                    abrirPlayer(video, guardar = true)
                }
            }
            .setNeutralButton("Só assistir") { _, _ -> abrirPlayer(video) }
            .show()
    }

    /** Pergunta antes de apagar do celular um episódio guardado. */
    private fun apagarGuardado(g: Guardados.Item, titulo: String) {
        val mb = "%.0f".format(g.tamanho / 1_048_576.0)
        AlertDialog.Builder(this)
            .setTitle("Apagar do celular?")
            .setMessage(
                "$titulo\n\nLibera $mb MB. Você ainda pode assistir sem " +
                "guardar (precisa de internet)."
            )
            .setPositiveButton("Apagar") { _, _ ->
                thread {
                    // Deletion runs off the main thread; the redraw afterwards hides the badge and
                    // trash button.
                    Guardados.apagar(this, g)
                    runOnUiThread {
                        adaptador.notifyDataSetChanged()
                        Toast.makeText(
                            this, "Apagado. $mb MB livres.", Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /** Título do episódio, pela sua posição na lista de vídeos. */
    private fun tituloDe(video: TorrentEngine.Video): String =
        Episodios.titulo(video.nome, videos.indexOf(video) + 1, oficiais)

    /**
     * Builds "hash:indice", e.g. "abc:3"; before the hash is known it gives ":3".
     */
    private fun idEp(video: TorrentEngine.Video) = "${hash ?: ""}:${video.indice}"

    private fun abrirPlayer(
        video: TorrentEngine.Video,
        guardar: Boolean = false,
        arquivo: File? = null
    ) {
        // Records this episode as the last one watched for the serial before the player starts.
        Progresso.marcarUltimo(this, serial, idEp(video))
        // arquivo is sent only for a finished local file; titulo joins the series name and the
        // episode title.
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("ep", idEp(video))
                .putExtra("indice", video.indice)
                .putExtra("nome", video.nome)
                .putExtra(
                    "titulo",
                    "${Chaveiro.nome(this, serial) ?: ""} — ${tituloDe(video)}"
                )
                .putExtra("serial", serial)
                .putExtra("guardar", guardar)
                .apply { arquivo?.let { putExtra("arquivo", it.absolutePath) } }
        )
    }
}
