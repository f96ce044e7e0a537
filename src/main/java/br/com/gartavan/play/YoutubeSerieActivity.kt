package br.com.gartavan.play

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

// Uma série do YouTube: abas de temporada e a lista de episódios.
class YoutubeSerieActivity : AppCompatActivity() {

    private lateinit var chave: String
    private lateinit var lista: ListView
    private lateinit var extras: ExtrasLista

    // A lista plana dos episódios, na ordem recebida, com a temporada de cada um.
    private var episodios: List<JSONObject> = emptyList()
    private var temporadas: List<String> = emptyList()
    private var aba: String? = null
    private var abaEscolhida = false   // se a mãe mexeu nas abas, não pular de volta pro "último"
    private var numNaTemp = IntArray(0)
    private fun tempDe(pos: Int) =
        episodios[pos].optString("temporada").trim().takeUnless { it.isBlank() || it == "null" } ?: SEM_TEMP
    /**
     * A single season, including one made only of SEM_TEMP episodes, shows no tabs.
     */
    private val comAbas get() = temporadas.size > 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_serie)

        chave = intent.getStringExtra(EXTRA_CHAVE) ?: return finish()
        val serie = Youtube.serie(this, chave) ?: return finish()

        findViewById<ImageButton>(R.id.voltar).setOnClickListener { finish() }
        findViewById<TextView>(R.id.titulo).text = serie.optString("titulo")
        val bmp = Capas.bitmap(this, chave, 600)
        findViewById<ImageView>(R.id.capa).setImageBitmap(bmp)
        findViewById<ImageView>(R.id.fundoCapa).setImageBitmap(bmp)
        findViewById<View>(R.id.carregando).visibility = View.GONE

        // Episódios na mesma ordem recebida, cada um com temporada e número dentro da temporada.
        val arr = serie.optJSONArray("episodios")
        episodios = if (arr == null) emptyList()
            else (0 until arr.length()).map { arr.getJSONObject(it) }
        // distinct() keeps the order of first appearance, so the tabs follow the order of the
        // episodes.
        temporadas = episodios.indices.map { tempDe(it) }.distinct()
        // numNaTemp[pos] = posição dentro da temporada (1..N).
        numNaTemp = IntArray(episodios.size)
        val perTemp = HashMap<String, Int>()
        for (i in episodios.indices) {
            // Counts in list order. For seasons A, A, B, A this gives 1, 2, 1, 3.
            val n = (perTemp[tempDe(i)] ?: 0) + 1
            perTemp[tempDe(i)] = n
            numNaTemp[i] = n
        }

        val ano = serie.optInt("ano").takeIf { it > 0 }
        // Status: "ano · N temporadas · X episódio(s) · dublado e original".
        val temp = if (comAbas) "${temporadas.size} temporadas · " else ""
        findViewById<TextView>(R.id.status).text = "${ano?.let { "$it · " } ?: ""}$temp" +
            "${episodios.size} episódio(s)" +
            if (serie.optBoolean("multiAudio")) " · dublado e original" else ""

        lista = findViewById(R.id.episodios)
        extras = ExtrasLista(
            this, chave,
            { pos -> tocar(pos) },
            { redesenhar() }
        )
        // Com abas, o número de cada episódio é a posição dentro da sua temporada.
        if (comAbas) extras.numero = { pos ->
            if (pos in numNaTemp.indices) numNaTemp[pos] else pos + 1
        }
        lista.adapter = adaptador
        extras.definir(episodios.map { it.optString("youtubeId") }, episodios.map { it.optString("titulo") })
        // The tab has to be chosen before montarAbas draws the tabs, so the active one is
        // highlighted.
        seguirUltimo()
        montarAbas()
    }

    // Ao voltar, atualiza os extras e reflete o último episódio assistido.
    override fun onResume() {
        super.onResume()
        // onCreate can return before extras is assigned, so this guards against touching an
        // uninitialized lateinit.
        if (::extras.isInitialized) {
            extras.atualizar()
            seguirUltimo()
            redesenhar()
        }
    }

    // Com abas e sem aba escolhida, seleciona a temporada do último episódio assistido.
    private fun seguirUltimo() {
        // Once a tab has been clicked, resuming leaves that tab selected instead of jumping to the
        // last watched one.
        if (!comAbas || abaEscolhida) return
        val ult = Progresso.ultimo(this, chave)
        // If the last watched id is not in this series, pos is -1 and the first season is
        // selected.
        val pos = if (ult != null) episodios.indexOfFirst { it.optString("youtubeId") == ult } else -1
        // first() cannot throw here because comAbas guarantees at least two seasons.
        aba = if (pos >= 0) tempDe(pos) else temporadas.first()
    }

    private fun redesenhar() { montarAbas(); adaptador.notifyDataSetChanged() }

    // O que a lista mostra: com abas (fora de Favoritos), só a temporada selecionada;
    // senão, todos os visíveis.
    private fun linhas(): List<Int> {
        val todas = extras.visiveis()
        if (!comAbas || extras.soFavoritos) return todas
        return todas.filter { tempDe(it) == aba }
    }

    private fun dp(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    private fun montarAbas() {
        val barra = findViewById<View>(R.id.abasTemporadas)
        val box = findViewById<LinearLayout>(R.id.abas)
        // In Favoritos the list mixes seasons, so the tab bar is hidden.
        if (!comAbas || extras.soFavoritos) { barra.visibility = View.GONE; return }
        barra.visibility = View.VISIBLE
        box.removeAllViews()
        for (t in temporadas) {
            val ativo = t == aba
            // Quantidade de episódios dessa temporada.
            val qtd = episodios.indices.count { tempDe(it) == t }
            box.addView(TextView(this).apply {
                text = "$t ($qtd)"; textSize = 13f
                gravity = Gravity.CENTER; setPadding(dp(14), 0, dp(14), 0)
                setBackgroundResource(
                    if (ativo) R.drawable.botao_principal else R.drawable.botao_secundario)
                setTextColor(getColor(if (ativo) R.color.destaque_escuro else R.color.texto))
                setOnClickListener {
                    // Clicking the tab that is already active does nothing. A new tab scrolls the
                    // list back to the top.
                    if (aba != t) { aba = t; abaEscolhida = true; redesenhar(); lista.setSelection(0) }
                }
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(36)
            ).apply { marginEnd = dp(8) })
        }
    }

    private val adaptador = object : BaseAdapter() {
        override fun getCount() = linhas().size
        override fun getItem(p: Int) = episodios[linhas()[p]]
        // The id is the row position, not the episode index, so it changes when the filter
        // changes.
        override fun getItemId(p: Int) = p.toLong()

        override fun getView(p: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: layoutInflater.inflate(R.layout.item_episodio, parent, false)
            // p indexes the filtered rows, but idx indexes episodios. tocar and pintarLinha both
            // expect idx.
            val idx = linhas()[p]   // posição em episodios
            val ep = episodios[idx]

            v.findViewById<TextView>(R.id.nome).text = ep.optString("titulo")
            // Sem abas ou em Favoritos (que mistura temporadas), mostra a temporada do
            // episódio; com abas, a aba selecionada já a indica.
            val detalhe = when {
                // This uses the raw field rather than tempDe, so blank or "null" values are
                // dropped by the filter below.
                !comAbas -> ep.optString("temporada")
                extras.soFavoritos -> ep.optString("temporada")
                else -> ""
            }
            v.findViewById<TextView>(R.id.detalhe).text =
                listOf(detalhe, ep.optString("duracao"))
                    .filter { it.isNotBlank() && it != "null" }.joinToString(" · ")
            v.findViewById<View>(R.id.selo).visibility = View.GONE
            v.findViewById<View>(R.id.lixeira).visibility = View.GONE

            extras.pintarLinha(v, idx)
            v.setOnClickListener { tocar(idx) }
            return v
        }
    }

    private fun tocar(posicao: Int) {
        startActivity(Intent(this, YoutubePlayerActivity::class.java)
            .putExtra("chave", chave)
            .putExtra("posicao", posicao))
    }

    companion object {
        const val EXTRA_CHAVE = "chave"
        private const val SEM_TEMP = "Extras"
    }
}
