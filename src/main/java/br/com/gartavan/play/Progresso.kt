/*
 * Keeps each show's progress as one JSON string in the private "progresso" SharedPreferences,
 * keyed by the show name. Every public call reads the whole object, changes one field and writes
 * the whole object back. Seen and favourite sets are stored as JSON objects whose keys are episode
 * ids and whose values are true.
 */
package br.com.gartavan.play

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Progresso do usuario por desenho, guardado no aparelho.
 *
 * Formato salvo em SharedPreferences (chave = desenho):
 * {
 *   "vistos":    { "T1E1": true, ... },
 *   "favoritos": { "T1E1": true, ... },
 *   "ultimo":    "T1E3"
 * }
 */
object Progresso {

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("progresso", Context.MODE_PRIVATE)

    /**
     * A missing key yields "{}", and a string that fails to parse yields an empty object. Readers
     * then see empty sets and a null last episode.
     */
    private fun ler(ctx: Context, desenho: String): JSONObject =
        try { JSONObject(prefs(ctx).getString(desenho, "{}")!!) } catch (e: Exception) { JSONObject() }

    private fun salvar(ctx: Context, desenho: String, j: JSONObject) {
        prefs(ctx).edit().putString(desenho, j.toString()).apply()
    }

    /**
     * Only the keys are used and the values are ignored. A missing or non-object field gives an
     * empty set.
     */
    private fun conjunto(j: JSONObject, campo: String): MutableSet<String> {
        val sub = j.optJSONObject(campo) ?: return mutableSetOf()
        return sub.keys().asSequence().toMutableSet()
    }

    /**
     * Replaces the whole field, so removed ids disappear. An empty set is stored as {}.
     */
    private fun gravarConjunto(j: JSONObject, campo: String, s: Set<String>) {
        val sub = JSONObject()
        s.forEach { sub.put(it, true) }
        j.put(campo, sub)
    }

    fun vistos(ctx: Context, desenho: String): Set<String> = conjunto(ler(ctx, desenho), "vistos")
    fun favoritos(ctx: Context, desenho: String): Set<String> = conjunto(ler(ctx, desenho), "favoritos")
    /**
     * optString returns "" when the field is missing, and ifBlank turns that into null.
     */
    fun ultimo(ctx: Context, desenho: String): String? =
        ler(ctx, desenho).optString("ultimo").ifBlank { null }

    fun marcarVisto(ctx: Context, desenho: String, ep: String) {
        val j = ler(ctx, desenho)
        // Adding an id that is already present changes nothing, because it is a set.
        val s = conjunto(j, "vistos"); s.add(ep)
        gravarConjunto(j, "vistos", s); salvar(ctx, desenho, j)
    }

    fun marcarUltimo(ctx: Context, desenho: String, ep: String) {
        val j = ler(ctx, desenho); j.put("ultimo", ep); salvar(ctx, desenho, j)
    }

    /** Liga/desliga. Devolve o novo estado (true = favoritado). */
    fun alternarFavorito(ctx: Context, desenho: String, ep: String): Boolean {
        val j = ler(ctx, desenho)
        val s = conjunto(j, "favoritos")
        val favoritado: Boolean
        // For example, with favourites {T1E1}, toggling T1E1 removes it and returns false, while
        // toggling T1E2 adds it and returns true.
        if (s.contains(ep)) { s.remove(ep); favoritado = false } else { s.add(ep); favoritado = true }
        gravarConjunto(j, "favoritos", s); salvar(ctx, desenho, j)
        return favoritado
    }
}
