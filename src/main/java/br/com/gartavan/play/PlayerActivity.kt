/*
 * Plays one episode with LibVLC, either straight from a local file path passed in the intent or by
 * starting a torrent on a background thread and playing the URL of a StreamServer built on that
 * torrent's handle. onCreate wires the views, buttons and VLC event listener, then starts
 * atualizar, which reschedules itself every second to refresh the seek bar, track buttons and the
 * info overlay. VLC events write shared state that atualizar and porcentagemCarregando read: the
 * time of the first picture, the buffering value and the watched flag. onDestroy releases VLC,
 * stops the server and ends the torrent on another thread, and the background start re-checks
 * isFinishing and isDestroyed because it can complete after that.
 */
package br.com.gartavan.play

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import kotlin.concurrent.thread
import org.libtorrent4j.TorrentHandle
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

class PlayerActivity : AppCompatActivity() {

    private var libVlc: LibVLC? = null
    private var player: MediaPlayer? = null
    /**
     * Both stay null until the background start succeeds on the UI thread, and they stay null for
     * a local file; porcentagemCarregando tests servidor and atualizar tests handle to tell the
     * two cases apart.
     */
    private var servidor: StreamServer? = null
    private var handle: TorrentHandle? = null
    private lateinit var info: TextView
    private lateinit var tempo: TextView
    private lateinit var duracao: TextView
    private lateinit var barra: SeekBar
    private lateinit var pausar: Button
    // detalhes tecnicos ficam escondidos; o toque longo na tela os mostra
    private var detalhes = false
    private lateinit var audioBtn: Button
    private lateinit var legendaBtn: Button
    private lateinit var pip: Pip
    private var hash: String? = null
    /**
     * True while the user drags the seek bar, so atualizar does not overwrite the thumb position
     * and time text mid-drag.
     */
    private var arrastando = false
    /**
     * Set when loading starts; the detail view shows primeiraImagemEm minus this in seconds with
     * one decimal, e.g. 2350 ms shows as 2.4 s.
     */
    private var abriuEm = 0L
    // atualizado pelos eventos de buffering do VLC
    @Volatile private var bufferVlc = 0f
    /**
     * Highest loading percentage shown so far, so the number on screen never goes backwards.
     */
    private var porcentagemMostrada = 0
    private val ui = Handler(Looper.getMainLooper())

    // fica em 0 ate a primeira imagem aparecer: mantem o aviso na tela
    private var primeiraImagemEm = 0L
    /**
     * Runs on the main looper and posts itself again after 1000 ms on every path except a null
     * player, which ends the loop; onDestroy removes it.
     */
    private val atualizar = object : Runnable {
        override fun run() {
            val p = player ?: return
            val duracao = p.length
            // Counts as watched at 90%, e.g. a 2,400,000 ms episode at 2,160,000 ms; marcarVisto
            // ignores repeat calls.
            if (duracao > 0 && p.time >= duracao * 0.9) marcarVisto() // chegou perto do fim
            if (duracao > 0) {
                // The bar uses milliseconds as its units, so max and progress match player.time
                // directly.
                barra.max = duracao.toInt()
                this@PlayerActivity.duracao.text = formatar(duracao)
                if (!arrastando) {
                    barra.progress = p.time.toInt()
                    tempo.text = formatar(p.time)
                }
            }
            // audio: so aparece se tiver mais de uma faixa; legenda: se tiver alguma
            val nAudio = p.audioTracks?.count { it.id != -1 } ?: 0
            val nLegenda = p.spuTracks?.count { it.id != -1 } ?: 0
            audioBtn.visibility = if (nAudio > 1) View.VISIBLE
                                  else View.GONE
            legendaBtn.visibility = if (nLegenda > 0) View.VISIBLE
                                    else View.GONE
            // na janelinha so o vídeo: qualquer texto some
            val naJanela = isInPictureInPictureMode
            // In picture-in-picture the text is hidden and the rest skipped, but the loop keeps
            // ticking so it resumes afterwards.
            if (naJanela) { info.visibility = View.GONE; ui.postDelayed(this, 1000); return }
            val titulo = intent.getStringExtra(EXTRA_TITULO).orEmpty()
            if (!detalhes) {
                // Before the first frame the loading message with its percentage shows, for 4000
                // ms after it the title, and then nothing.
                if (primeiraImagemEm == 0L) {
                    info.visibility = View.VISIBLE
                    info.text = "$titulo\n\nAguarde, estamos carregando o episódio... " +
                        "${porcentagemCarregando()}%\nPode demorar um pouquinho na primeira vez."
                } else if (System.currentTimeMillis() - primeiraImagemEm < 4000) {
                    info.visibility = View.VISIBLE
                    info.text = titulo // mostra o título por alguns segundos e depois some
                } else info.visibility = View.GONE
                ui.postDelayed(this, 1000); return
            }
            info.visibility = View.VISIBLE

            val h = handle
            // The detail view is only filled in once the torrent handle exists and is still valid.
            if (h != null && h.isValid) {
                val s = h.status()
                val inicio = if (primeiraImagemEm > 0) "imagem em " +
                    "%.1f".format((primeiraImagemEm - abriuEm) / 1000.0) + " s"
                else "esperando a imagem..."
                // A failure reading stats only drops the frames line instead of breaking the
                // refresh.
                val stats = try { p.media?.stats } catch (e: Exception) { null }
                val quadros = if (stats == null) ""
                    else "quadros exibidos ${stats.displayedPictures}, descartados ${stats.lostPictures}"
                // A non-null result means this episode is being kept; its progress from 0.0 to 1.0
                // shows as a percent, e.g. 0.374 gives 37%, and 1.0 or more shows complete.
                val esteEp = hash?.let {
                    Guardados.achar(this@PlayerActivity, it, intent.getIntExtra(EXTRA_INDICE, -1))
                }
                val guardado = if (esteEp != null) {
                    val prog = TorrentEngine.progressoDe(this@PlayerActivity, esteEp)
                    if (prog != null && prog >= 1.0) "guardado no celular: completo"
                    else "guardando no celular: ${"%.0f".format((prog ?: 0.0) * 100)}%"
                } else "so assistir (apaga ao sair)"
                // The limited-network case is checked first, so it wins over the sharing setting.
                val rede = when {
                    TorrentEngine.redeLimitada -> "dados moveis: sem compartilhar"
                    !Ajustes.compartilhar(this@PlayerActivity) -> "WiFi, compartilhamento desligado"
                    else -> "WiFi, compartilhando"
                }
                info.text = (intent.getStringExtra(EXTRA_NOME) ?: "") +
                    "\nfontes: ${s.numPeers()}" +
                    "  |  ${s.downloadRate() / 1024} KB/s  |  $rede" +
                    "\n$guardado" +
                    "\n$inicio" +
                    "\n$quadros"
            } else if (intent.getStringExtra(EXTRA_ARQUIVO) != null) {
                val stats = try { p.media?.stats } catch (e: Exception) { null }
                val extra = if (stats == null) ""
                    else "\nquadros exibidos ${stats.displayedPictures}, " +
                        "descartados ${stats.lostPictures}"
                info.text = (intent.getStringExtra(EXTRA_NOME) ?: "") +
                    "\nguardado no celular (funciona sem internet)" + extra
            }
            ui.postDelayed(this, 1000)
        }
    }

    /**
     * Local file with no server: VLC's buffering value as is. Torrent with VLC buffering: 50 plus
     * half of it, e.g. 40 gives 70. Otherwise: 50 times the server's start progress, e.g. 0.6
     * gives 30. The result is capped at 99 and never lower than before.
     */
    private fun porcentagemCarregando(): Int {
        val novo = if (servidor == null && intent.getStringExtra(EXTRA_ARQUIVO) != null) bufferVlc
        else if (bufferVlc > 0f) 50f + bufferVlc / 2f
        // torrent sem buffer do VLC ainda: 0-50% vem do inicio preparado pelo servidor
        else 50f * (servidor?.progressoInicio() ?: 0f)
        porcentagemMostrada = maxOf(porcentagemMostrada, novo.toInt().coerceIn(0, 99))
        return porcentagemMostrada
    }

    /**
     * Series key used as the prefix of the saved track choices.
     */
    private val serial get() = intent.getStringExtra(EXTRA_SERIAL)
    private fun prefsFaixas() = getSharedPreferences("faixas", MODE_PRIVATE)

    // lembra por série: no mesmo lugar nos próximos episódios
    private fun aplicarPreferencias() {
        val p = player ?: return
        val s = serial ?: return
        val prefs = prefsFaixas()
        prefs.getString("$s:audio", null)?.let { nome ->
            p.audioTracks?.firstOrNull { it.id != -1 && it.name == nome && it.id != p.audioTrack }?.let {
                p.setAudioTrack(it.id)
            }
        }
        prefs.getString("$s:legenda", null)?.let { nome ->
            if (nome == "off") {
                if (p.spuTrack != -1) p.setSpuTrack(-1)
            } else {
                p.spuTracks?.firstOrNull { it.id != -1 && it.name == nome && it.id != p.spuTrack }?.let {
                    p.setSpuTrack(it.id)
                }
            }
        }
    }

    // escolhe faixa e lembra a escolha pela série
    private fun escolherFaixa(audio: Boolean) {
        val p = player ?: return
        val faixas = (if (audio) p.audioTracks else p.spuTracks)?.toList()
            .orEmpty().filter { !(audio && it.id == -1) }
        if (faixas.isEmpty()) return
        val nomes = faixas.map {
            if (it.id == -1) "Desligada"
            else it.name.ifBlank { "Faixa ${it.id}" }
        }.toTypedArray()
        val atual = if (audio) p.audioTrack else p.spuTrack
        val pos = faixas.indexOfFirst { it.id == atual }
        AlertDialog.Builder(this)
            .setTitle(if (audio) "Áudio" else "Legenda")
            .setSingleChoiceItems(nomes, pos) { dialog, which ->
                val escolhida = faixas[which]
                if (audio) p.setAudioTrack(escolhida.id) else p.setSpuTrack(escolhida.id)
                val s = serial
                // Saves off for the disable entry, otherwise the track name, which
                // aplicarPreferencias later matches.
                if (s != null) prefsFaixas().edit()
                    .putString(if (audio) "$s:audio" else "$s:legenda",
                        if (escolhida.id == -1) "off" else escolhida.name)
                    .apply()
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Set once per activity instance; a recreate starts it again at false.
     */
    private var vistoMarcado = false

    private fun marcarVisto() {
        if (vistoMarcado) return
        // Without the serial and ep extras nothing is recorded and the flag stays false, so each
        // later call checks again.
        val s = intent.getStringExtra(EXTRA_SERIAL) ?: return
        val ep = intent.getStringExtra(EXTRA_EP) ?: return
        vistoMarcado = true
        Progresso.marcarVisto(this, s, ep)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // pip is still uninitialized when onCreate finished early, so it is checked before use.
        if (::pip.isInitialized) pip.aoSairDoApp()
    }

    override fun onPictureInPictureModeChanged(
        naJanela: Boolean, cfg: Configuration
    ) {
        super.onPictureInPictureModeChanged(naJanela, cfg)
        findViewById<View>(R.id.controles).visibility =
            if (naJanela) View.GONE else View.VISIBLE
        // Leaving the window keeps the current visibility; the next atualizar tick sets it
        // properly.
        info.visibility = if (naJanela) View.GONE else info.visibility
        if (naJanela) findViewById<View>(R.id.escuro).visibility = View.GONE
    }

    // Fechou a janelinha = encerrar por completo
    override fun onStop() {
        super.onStop()
        // Stopping while in picture-in-picture is taken as the window being closed, so the
        // activity finishes.
        if (isInPictureInPictureMode) {
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent must be set before recreate so the next onCreate reads its extras.
        setIntent(intent)
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_player)
        info = findViewById(R.id.info)
        tempo = findViewById(R.id.tempo)
        duracao = findViewById(R.id.duracao)
        barra = findViewById(R.id.barra)
        pausar = findViewById(R.id.pausar)

        val infoAtual = TorrentEngine.infoAtual
        val indice = intent.getIntExtra(EXTRA_INDICE, -1)
        val guardar = intent.getBooleanExtra(EXTRA_GUARDAR, false)
        val arquivo = intent.getStringExtra(EXTRA_ARQUIVO) // episódio já guardado no celular

        // Needs either a local file, or torrent info plus a valid index; otherwise the activity
        // closes before pip or the player exist.
        if (arquivo == null && (infoAtual == null || indice < 0)) { finish(); return }

        info.text = "Aguarde, estamos carregando o episódio..."
        abriuEm = System.currentTimeMillis()

        // Network caching of 4000 ms for the stream.
        val vlc = LibVLC(this, arrayListOf("--network-caching=4000", "--audio-time-stretch"))
        val mp = MediaPlayer(vlc)
        mp.attachViews(findViewById(R.id.video), null, false, false)

        // Records the first video output time, the buffering value, reapplies saved tracks when
        // streams appear or playback starts, refreshes pip on play and pause, and marks watched at
        // the end.
        mp.setEventListener { ev ->
            if (ev.type == MediaPlayer.Event.Vout && primeiraImagemEm == 0L)
                primeiraImagemEm = System.currentTimeMillis()
            if (ev.type == MediaPlayer.Event.Buffering) bufferVlc = ev.buffering
            if (ev.type == MediaPlayer.Event.ESAdded || ev.type == MediaPlayer.Event.Playing)
                aplicarPreferencias()
            if (ev.type == MediaPlayer.Event.Playing || ev.type == MediaPlayer.Event.Paused)
                if (::pip.isInitialized) pip.atualizar()
            if (ev.type == MediaPlayer.Event.EndReached) marcarVisto()
        }
        this.libVlc = vlc
        this.player = mp

        // toque longo mostra/esconde os detalhes, para quem quer olhar de vez em quando
        findViewById<View>(R.id.video).setOnLongClickListener {
            detalhes = !detalhes
            true
        }

        audioBtn = findViewById(R.id.audio)
        legendaBtn = findViewById(R.id.legenda)
        audioBtn.setOnClickListener { escolherFaixa(true) }
        legendaBtn.setOnClickListener { escolherFaixa(false) }

        // The toggle lambda mirrors the pausar button, so its label stays in sync when playback is
        // toggled from the window.
        pip = Pip(this,
            { player?.isPlaying == true },
            {
                player?.let { p ->
                    if (p.isPlaying) { p.pause(); pausar.text = "Tocar" }
                    else { p.play(); pausar.text = "Pausar" }
                }
            })
        pip.registrar()

        findViewById<Button>(R.id.pip).setOnClickListener { pip.entrar() }

        // escurecedor por cima de tudo; um toque nele o tira
        val escuro = findViewById<View>(R.id.escuro)
        findViewById<Button>(R.id.lua).setOnClickListener { escuro.visibility = View.VISIBLE }
        escuro.setOnClickListener { escuro.visibility = View.GONE }

        if (arquivo != null) {
            // episódio já guardado: começa na hora, nada de servidor ou torrent
            tocarUri(vlc, mp, Uri.fromFile(File(arquivo)))
        } else thread {
            try {
                val h = TorrentEngine.comecar(this, infoAtual!!, indice, guardar)
                hash = TorrentEngine.hashDe(infoAtual)
                val s = StreamServer(h, infoAtual, indice, File(h.savePath()))
                s.iniciar()
                runOnUiThread {
                    // O usuário pode sair (ou outro episódio recriar a tela) antes do torrent
                    // conectar: o onDestroy já passou sem o servidor. Quem saiu encerra o torrent
                    // aqui; na tela recriada, o torrent segue com o novo episódio.
                    if (isFinishing || isDestroyed) {
                        s.parar()
                        if (isFinishing) thread { TorrentEngine.encerrar(applicationContext, h) }
                        return@runOnUiThread
                    }
                    handle = h; servidor = s
                    tocarUri(vlc, mp, Uri.parse(s.url))
                }
            } catch (e: Exception) {
                // Any failure while starting is shown in the info text.
                runOnUiThread { this.info.text = "Nao deu para tocar: ${e.message}" }
            }
        }

        pausar.setOnClickListener {
            if (mp.isPlaying) { mp.pause(); pausar.text = "Tocar" }
            else { mp.play(); pausar.text = "Pausar" } }

        barra.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, p: Int, doUsuario: Boolean) {
                if (doUsuario) tempo.text = formatar(p.toLong()) }
            override fun onStartTrackingTouch(s: SeekBar) { arrastando = true }
            override fun onStopTrackingTouch(s: SeekBar) {
                // The seek is applied only when the drag ends, not on each progress change.
                arrastando = false; mp.setTime(s.progress.toLong())
            }
        })

        ui.post(atualizar)
    }

    private fun tocarUri(libVlc: LibVLC, player: MediaPlayer, uri: Uri) {
        // The same intent name drives the software decoder choice, e.g. episode.AVI gives avi and
        // turns hardware decoding off.
        val media = Media(libVlc, uri)
        // heurística pela extensão do nome: formatos antigos vão pelo decodificador
        // de software; mp4 e mkv continuam no hardware
        val ext = (intent.getStringExtra(EXTRA_NOME) ?: "")
            .substringAfterLast('.', "").lowercase()
        val software = ext in setOf("avi", "divx", "xvid", "mpg", "mpeg", "wmv", "flv", "vob")
        media.setHWDecoderEnabled(!software, false)
        player.setMedia(media)
        // Released right after setMedia, because the player keeps its own reference to the media.
        media.release()
        player.play()
    }

    /**
     * Formats milliseconds, e.g. 3,725,000 gives 1:02:05 and 125,000 gives 2:05.
     */
    private fun formatar(ms: Long): String {
        val s = ms / 1000
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
        else "%d:%02d".format(s / 60, s % 60)
    }

    override fun onDestroy() {
        if (::pip.isInitialized) pip.desregistrar()
        // The refresh loop is removed before the player is released, so it cannot touch a released
        // player.
        ui.removeCallbacks(atualizar)
        player?.let { it.stop(); it.detachViews(); it.release() }
        libVlc?.release()
        servidor?.parar()
        // The handle can still be null here when onDestroy runs before the background start
        // finishes.
        val h = handle
        // encerra o torrent fora da thread principal
        thread { TorrentEngine.encerrar(applicationContext, h) }
        super.onDestroy()
    }

    /**
     * Intent extra keys read by this activity; onNewIntent replaces them all at once through
     * recreate.
     */
    companion object {
        const val EXTRA_INDICE = "indice"
        const val EXTRA_GUARDAR = "guardar"
        const val EXTRA_ARQUIVO = "arquivo"
        const val EXTRA_TITULO = "titulo"
        const val EXTRA_NOME = "nome"
        const val EXTRA_SERIAL = "serial"
        const val EXTRA_EP = "ep"
    }
}
