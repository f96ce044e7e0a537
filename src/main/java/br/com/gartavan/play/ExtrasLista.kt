package br.com.gartavan.play

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView

/**
 * Favoritos + filtro + cartão "continuar de onde parou" da tela da série.
 * Controla SÓ a lista de episódios.
 *
 * O estado (filtro de favoritos, ids e títulos) fica aqui. Esta classe só
 * precisa saber mostrar/ocultar o container extras, marcar ✓ e desenhar a ★.
 */
class ExtrasLista(
    private val act: Activity,
    private val desenho: String,
    private val abrir: (idxTodos: Int) -> Unit,
    private val aoMudar: () -> Unit,     // Activity re-renderiza a lista
) {
    var soFavoritos = false
        private set

    private var idsEps: List<String> = emptyList()
    private var titulos: List<String> = emptyList()
    /** Numeração mostrada na lista. A Activity pode trocar a função. */
    var numero: (idx: Int) -> Int = { it + 1 }

    fun definir(ids: List<String>, nomes: List<String>) {
        idsEps = ids
        titulos = nomes
        atualizar()
    }

    /** Índices (na lista completa de ids) que devem aparecer. */
    fun visiveis(): List<Int> {
        // Returns positions in the full id list. For example, ids [a, b, c] with favorite {c}
        // gives [2], so abrir and pintarLinha get full-list indexes.
        if (!soFavoritos) return idsEps.indices.toList()
        val fav = Progresso.favoritos(act, desenho)
        return idsEps.indices.filter { fav.contains(idsEps[it]) }
    }

    /** Cartão de continuar/abas/contador. Some inteiro se não houver episódios. */
    fun atualizar() {
        val extras = act.findViewById<View>(R.id.extras)
        if (idsEps.isEmpty()) {
            extras.visibility = View.GONE
            return
        }
        extras.visibility = View.VISIBLE

        val vistos = Progresso.vistos(act, desenho)
        val favoritos = Progresso.favoritos(act, desenho)

        val continuar = act.findViewById<Button>(R.id.continuar)
        val ultimoId = Progresso.ultimo(act, desenho)
        // indexOf gives -1 when the last watched id is no longer in this list; takeIf turns that
        // into null so the card hides.
        val idxUltimo = ultimoId?.let { idsEps.indexOf(it).takeIf { i -> i >= 0 } }
        // The continue card shows only when the favorites filter is off.
        if (idxUltimo != null && !soFavoritos) {
            continuar.visibility = View.VISIBLE
            // Titles may be shorter than ids; the fallback number is 1-based, so index 4 shows
            // "episódio 5".
            val nome = titulos.getOrNull(idxUltimo) ?: "episódio ${idxUltimo + 1}"
            continuar.text = "▶ Continuar: $nome"
            continuar.setOnClickListener { abrir(idxUltimo) }
        } else continuar.visibility = View.GONE

        val filtro = act.findViewById<TextView>(R.id.filtroFavoritos)
        val temFavorito = idsEps.any { favoritos.contains(it) }
        // Turn the filter off when no episode is a favorite: the filter button is hidden below, so
        // it could not be switched off by hand.
        if (!temFavorito) soFavoritos = false
        filtro.visibility = if (temFavorito) View.VISIBLE else View.GONE
        filtro.setBackgroundResource(
            if (soFavoritos) R.drawable.botao_principal else R.drawable.botao_secundario
        )
        filtro.setTextColor(
            act.getColor(if (soFavoritos) R.color.destaque_escuro else R.color.texto)
        )
        filtro.setOnClickListener {
            // atualizar runs before aoMudar so the list is rebuilt from the updated filter state.
            soFavoritos = !soFavoritos
            atualizar()
            aoMudar()   // a lista precisa ser remontada com o novo filtro
        }

        // Contador "X de N vistos"; vazio se nada foi visto.
        val vistosNoSerie = idsEps.count { vistos.contains(it) }
        val contador = act.findViewById<TextView>(R.id.vistos)
        contador.text = when {
            soFavoritos && visiveis().isEmpty() -> "Nenhum favorito ainda. Toque na ☆ de um episódio."
            vistosNoSerie > 0 -> "$vistosNoSerie de ${idsEps.size} vistos"
            else -> ""
        }
    }

    /** Pinta ✓, ★ e a numeração da linha que já está montada. `posicao`
     *  é usado como índice em `idsEps`. */
    fun pintarLinha(linha: View, posicao: Int) {
        // An out-of-range position leaves the row untouched.
        val id = idsEps.getOrNull(posicao) ?: return
        val visto = Progresso.vistos(act, desenho).contains(id)
        val numero = linha.findViewById<TextView>(R.id.numero)
        // ✓ entra NO LUGAR da numeração: some o "1."/"2." e aparece o check —
        // não é um ícone EXTRA na linha.
        numero.text = if (visto) "✓" else this.numero(posicao).toString()
        numero.setTextColor(
            if (visto) 0xFF6FE36F.toInt() else act.getColor(R.color.texto2)
        )
        // Delicadamente esmaecido, sem rasurar o nome: alpha 0.6 só escurece,
        // mantém tudo legível.
        linha.findViewById<View>(R.id.nome).alpha = if (visto) 0.6f else 1f
        val estrela = linha.findViewById<TextView>(R.id.estrela)
        val fav = Progresso.favoritos(act, desenho)
        estrela.text = if (fav.contains(id)) "⭐" else "☆"
        estrela.setOnClickListener {
            Progresso.alternarFavorito(act, desenho, id)
            // atualizar may clear the filter when the last favorite is removed, so it runs before
            // the list is rebuilt.
            atualizar()
            aoMudar()   // a lista muda de tamanho com o filtro ativo
        }
    }
}
