/*
 * Plays a series' episodes through the YouTube IFrame API inside a WebView, with native controls
 * for play, next, seek, captions, a dark cover, picture-in-picture and an audio help panel. Before
 * loading the page it asks Api for the turn on the series' keyring in the background. Only when
 * that turn is granted does it build the page, renew the turn every minute and start a half-second
 * clock. The page script reports back through the Ponte bridge, which sets the ready and playing
 * flags that the controls check. onDestroy stops both timers and releases a turn that was granted.
 */
package br.com.gartavan.play

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread
import org.json.JSONObject

class YoutubePlayerActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var aviso: TextView
    private lateinit var mascara: View
    private lateinit var ajuda: View
    private lateinit var tocarBtn: Button
    private lateinit var ccBtn: Button
    private lateinit var barra: SeekBar
    private lateinit var tempo: TextView
    private lateinit var duracao: TextView
    private lateinit var rotulo: TextView
    private lateinit var pip: Pip

    private val ui = Handler(Looper.getMainLooper())
    private var chave = ""
    /**
     * Index into episodios. Kept within 0..size-1, or 0 when the list is empty.
     */
    private var posicao = 0
    private var episodios = listOf<JSONObject>()
    private var chaveiroId = 0
    private var multiAudio = false
    private var tocando = false
    /**
     * Set only by Ponte.pronto once onReady fires. Until then the script variable p may not hold a
     * player, so commands are skipped.
     */
    private var playerPronto = false
    /**
     * True while the user drags the seek bar, so the clock does not move the thumb under their
     * finger.
     */
    private var arrastando = false
    private var duracaoSeg = 0.0
    /**
     * Records that the turn was granted, so onDestroy releases it only in that case.
     */
    private var temAVez = false

    private fun prefs() = getSharedPreferences("ajustes", MODE_PRIVATE)
    /**
     * Read from and written to shared preferences on every access, so the choice lasts between
     * sessions and the bridge always sees the current value.
     */
    private var legendas: Boolean
        get() = prefs().getBoolean("legenda_youtube", false)
        set(v) = prefs().edit().putBoolean("legenda_youtube", v).apply()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The screen cannot work without a series key or a known series, so it closes at once.
        chave = intent.getStringExtra(EXTRA_CHAVE) ?: run { finish(); return }
        val s = Youtube.serie(this, chave) ?: run { finish(); return }
        chaveiroId = Youtube.idDe(chave)
        multiAudio = s.optBoolean("multiAudio")
        val lista = s.optJSONArray("episodios")
        episodios = if (lista == null) emptyList() else (0 until lista.length()).map { lista.getJSONObject(it) }
        // With 3 episodes, a position of 5 becomes 2. With no episodes the range is 0..0, so the
        // position becomes 0.
        posicao = intent.getIntExtra(EXTRA_POSICAO, 0).coerceIn(0, maxOf(0, episodios.size - 1))

        setContentView(R.layout.activity_youtube_player)
        web = findViewById(R.id.web)
        aviso = findViewById(R.id.aviso)
        mascara = findViewById(R.id.mascara)
        ajuda = findViewById(R.id.ajudaAudio)
        tocarBtn = findViewById(R.id.tocar)
        ccBtn = findViewById(R.id.cc)
        barra = findViewById(R.id.barra)
        tempo = findViewById(R.id.tempo)
        duracao = findViewById(R.id.duracao)
        rotulo = findViewById(R.id.rotulo)

        web.setBackgroundColor(Color.BLACK)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        web.webChromeClient = WebChromeClient()
        // The page script calls the Ponte methods under the name App.
        web.addJavascriptInterface(Ponte(), "App")

        mascara.setOnClickListener { alternarTocar() }
        tocarBtn.setOnClickListener { alternarTocar() }
        findViewById<Button>(R.id.proximo).setOnClickListener { proximo() }
        ccBtn.setOnClickListener {
            legendas = !legendas
            js("aplicarLegenda($legendas)")
            pintarCC()
        }
        pintarCC()

        barra.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, p: Int, doUsuario: Boolean) { if (doUsuario) tempo.text = fmt(p.toDouble()) }
            override fun onStartTrackingTouch(sb: SeekBar) { arrastando = true }
            // The seek bar counts whole seconds because the clock sets its max to the duration, so
            // progress goes straight to seekTo.
            override fun onStopTrackingTouch(sb: SeekBar) { arrastando = false; js("p.seekTo(${sb.progress},true)") }
        })

        val escuro = findViewById<View>(R.id.escuro)
        findViewById<Button>(R.id.lua).setOnClickListener { escuro.visibility = View.VISIBLE }
        escuro.setOnClickListener { escuro.visibility = View.GONE }

        pip = Pip(this, { tocando }, { alternarTocar() })
        pip.registrar()
        findViewById<Button>(R.id.pip).setOnClickListener { pip.entrar() }

        val fone = findViewById<Button>(R.id.fone)
        if (multiAudio) {
            fone.visibility = View.VISIBLE
            fone.setOnClickListener { mostrarAjuda(true) }
            findViewById<Button>(R.id.fecharAjuda).setOnClickListener { mostrarAjuda(false) }
        }

        // Pede a vez do chaveiro antes de carregar o player.
        thread {
            // A failed call becomes null, which shows the connection message instead of the in-use
            // one.
            val tem = try { Api.vezYoutube(this, chaveiroId) } catch (_: Exception) { null }
            runOnUiThread {
                // Gone before the answer: onDestroy ran with no turn to release. A closed screen
                // releases a granted one here; a recreated one goes on with it.
                if (isDestroyed) {
                    if (tem == true && isFinishing) thread { Api.liberarYoutube(applicationContext, chaveiroId) }
                    return@runOnUiThread
                }
                when (tem) {
                    // The first renewal comes a minute after the grant, while the clock starts at
                    // once.
                    true -> { temAVez = true; carregarPagina(); ui.postDelayed(renovar, 60_000); ui.post(relogio) }
                    false -> aviso.text = "📺 Em uso agora\n\nEste chaveiro já está sendo usado em outro aparelho. Tente de novo em instantes."
                    null -> aviso.text = "Não conseguimos conectar. Confira a internet e tente de novo."
                }
            }
        }
    }

    private fun mostrarAjuda(sim: Boolean) {
        ajuda.visibility = if (sim) View.VISIBLE else View.GONE
        mascara.visibility = if (sim) View.GONE else View.VISIBLE
    }

    private fun pintarCC() {
        ccBtn.setTextColor(if (legendas) getColor(R.color.destaque) else Color.WHITE)
    }

    private fun alternarTocar() {
        // Taps before the player is ready do nothing.
        if (!playerPronto) return
        js(if (tocando) "p.pauseVideo()" else "p.playVideo()")
    }

    private fun proximo() {
        // On the last episode the screen closes instead of wrapping around.
        if (posicao + 1 < episodios.size) { posicao++; trocarEpisodio() } else finish()
    }

    /**
     * Returns an empty id when the position has no episode or the field is missing.
     */
    private fun idAtual(): String = episodios.getOrNull(posicao)?.optString("youtubeId") ?: ""

    private fun trocarEpisodio() {
        Progresso.marcarUltimo(this, chave, idAtual())
        rotulo.text = episodios.getOrNull(posicao)?.optString("titulo") ?: ""
        aviso.visibility = View.VISIBLE
        aviso.text = "Aguarde, estamos carregando o episódio ${posicao + 1}..."
        // Reuses the page that is already loaded, so only the video changes and the bridge, the
        // flags and the timers stay as they are.
        js("p.loadVideoById('${idAtual()}')")
    }

    private fun carregarPagina() {
        Progresso.marcarUltimo(this, chave, idAtual())
        rotulo.text = episodios.getOrNull(posicao)?.optString("titulo") ?: ""
        // The script builds the player with the current episode id and caption setting written
        // into it. Controls are shown only for multi-audio series. onReady starts playback and
        // calls App.pronto. Each PLAYING state applies the captions again with App.legendas(), so
        // a toggle made after the page was built still takes effect.
        val html = """
            <!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
            <style>html,body{margin:0;height:100%;background:#000;overflow:hidden}#p{width:100vw;height:100vh}</style></head>
            <body><div id="p"></div>
            <script src="https://www.youtube.com/iframe_api"></script>
            <script>
              var p;
              function aplicarLegenda(on){ try{
                if(on){ p.loadModule('captions'); p.loadModule('cc');
                        p.setOption('captions','track',{languageCode:'pt'}); p.setOption('cc','track',{languageCode:'pt'}); }
                else  { p.unloadModule('captions'); p.unloadModule('cc'); }
              }catch(e){} }
              function estado(){ try{ return JSON.stringify({t:p.getCurrentTime()||0,d:p.getDuration()||0,s:p.getPlayerState()}); }catch(e){ return '{}'; } }
              function onYouTubeIframeAPIReady(){
                p = new YT.Player('p',{videoId:'${idAtual()}',
                  playerVars:{autoplay:1,controls:${if (multiAudio) 1 else 0},hl:'pt-BR',modestbranding:1,rel:0,fs:0,
                              playsinline:1,iv_load_policy:3,disablekb:1,cc_load_policy:0},
                  events:{
                    onReady:function(e){ e.target.playVideo(); aplicarLegenda($legendas); App.pronto(); },
                    onStateChange:function(e){
                      if(e.data===YT.PlayerState.PLAYING){ aplicarLegenda(App.legendas()); App.tocando(true); }
                      else if(e.data===YT.PlayerState.PAUSED){ App.tocando(false); }
                      else if(e.data===YT.PlayerState.ENDED){ App.acabou(); }
                    },
                    onError:function(e){ App.erro(e.data); }
                  }});
              }
            </script></body></html>
        """.trimIndent()
        // The inline page is given an https base as its origin.
        web.loadDataWithBaseURL("https://cartoons.example/", html, "text/html", "utf-8", null)
    }

    private fun js(codigo: String) = web.evaluateJavascript(codigo, null)

    // Lê tempo/duração direto do player a cada meio segundo.
    private val relogio = object : Runnable {
        override fun run() {
            if (playerPronto) {
                // evaluateJavascript hands back the result as JSON, so the string from estado()
                // arrives quoted. Wrapping it as {"v":…} and reading v removes the quoting, and
                // the second parse reads t, d and s.
                web.evaluateJavascript("estado()") { bruto ->
                    try {
                        val est = JSONObject(JSONObject("{\"v\":$bruto}").getString("v"))
                        val t = est.optDouble("t"); val d = est.optDouble("d")
                        // When estado() falls back to '{}', t and d come out NaN. The test d > 0
                        // fails, NaN.toInt() gives 0 and fmt shows 0:00.
                        if (d > 0) { duracaoSeg = d; barra.max = d.toInt(); duracao.text = fmt(d) }
                        if (!arrastando) { barra.progress = t.toInt(); tempo.text = fmt(t) }
                    } catch (_: Exception) {}
                }
            }
            // Reposts even while the player is not ready, so readings begin as soon as the bridge
            // reports ready.
            ui.postDelayed(this, 500)
        }
    }

    // Renova a vez do chaveiro a cada minuto.
    private val renovar = object : Runnable {
        override fun run() {
            // The renewal result and any failure are ignored, and the next renewal is scheduled
            // either way.
            thread { try { Api.vezYoutube(this@YoutubePlayerActivity, chaveiroId) } catch (_: Exception) {} }
            ui.postDelayed(this, 60_000)
        }
    }

    private fun fmt(seg: Double): String {
        // Negative, NaN or infinite input shows as zero.
        val s = if (seg.isFinite() && seg > 0) seg.toInt() else 0
        // For example, 3725 seconds gives 1:02:05 and 125 seconds gives 2:05.
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
    }

    /**
     * The WebView calls these methods off the main thread, so each one that touches views or flags
     * moves to the UI thread.
     */
    inner class Ponte {
        @JavascriptInterface fun pronto() { runOnUiThread { playerPronto = true } }
        @JavascriptInterface fun legendas(): Boolean = legendas
        @JavascriptInterface fun tocando(sim: Boolean) {
            runOnUiThread {
                tocando = sim
                tocarBtn.text = if (sim) "❚❚" else "►"
                if (sim) aviso.visibility = View.GONE
                pip.atualizar()
            }
        }
        /**
         * Marks the episode as seen before moving on, so the last episode is recorded even though
         * the screen then closes.
         */
        @JavascriptInterface fun acabou() { runOnUiThread { Progresso.marcarVisto(this@YoutubePlayerActivity, chave, idAtual()); proximo() } }
        @JavascriptInterface fun erro(codigo: Int) {
            runOnUiThread { aviso.visibility = View.VISIBLE; aviso.text = "Este episódio não está disponível no YouTube agora ($codigo)." }
        }
    }

    // MARK: picture-in-picture
    override fun onUserLeaveHint() { super.onUserLeaveHint(); if (::pip.isInitialized) pip.aoSairDoApp() }

    override fun onPictureInPictureModeChanged(naJanela: Boolean, cfg: Configuration) {
        super.onPictureInPictureModeChanged(naJanela, cfg)
        // The window shows only the video. Bars, title, help and dark cover are hidden there and
        // return when it closes.
        findViewById<View>(R.id.barraYt).visibility = if (naJanela) View.GONE else View.VISIBLE
        rotulo.visibility = if (naJanela) View.GONE else View.VISIBLE
        if (naJanela) { ajuda.visibility = View.GONE; findViewById<View>(R.id.escuro).visibility = View.GONE }
    }

    // Ao parar em modo janela, fecha a activity.
    override fun onStop() {
        super.onStop()
        // A stopped picture-in-picture window means it was dismissed, so the activity ends and
        // onDestroy releases the turn.
        if (isInPictureInPictureMode) finish()
    }

    /**
     * The new intent replaces the old one and the activity is rebuilt. This instance releases its
     * turn in onDestroy, and the new one asks again.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); recreate() }

    override fun onDestroy() {
        if (::pip.isInitialized) pip.desregistrar()
        // Both timers are removed first, so they do not keep running on this instance after it is
        // destroyed.
        ui.removeCallbacks(renovar); ui.removeCallbacks(relogio)
        if (::web.isInitialized) web.destroy()
        if (temAVez) {
            // The id and the application context are copied so the release thread does not hold on
            // to the destroyed activity.
            val id = chaveiroId; val ctx = applicationContext
            thread { Api.liberarYoutube(ctx, id) }
        }
        super.onDestroy()
    }

    companion object {
        /**
         * Extra key for the series key that Youtube.serie looks up.
         */
        const val EXTRA_CHAVE = "chave"
        /**
         * Extra key for the starting episode index.
         */
        const val EXTRA_POSICAO = "posicao"
    }
}
