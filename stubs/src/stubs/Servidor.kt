// Stand-in for the app's server (https://servidor.example/api/play/...) and for the cover and
// episode sources (api.tvmaze.com, pt/en.wikipedia.org), written from the app's calls. One HTTP
// server on 127.0.0.1; Rede sends the app's requests for those hosts here. Its data is
// stubs/dados.json (accounts, keychains, YouTube series) and stubs/catalogo.json (shows,
// episodes, encyclopedia pages), with placeholder images in stubs/capas/ and any extra file
// (a .torrent, say) handed to publicar().
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * One server answers for several hosts. atender splits the first path segment off as the host and
 * routes by it, trying files given to publicar first, then cover images, the app's API, TVmaze and
 * Wikipedia. All state is held in memory and is seeded from dados.json when the object is built.
 */
class Servidor(val pasta: File = File(System.getProperty("stubs.dir", "stubs"))) {

    class Conta(val nome: String, val telefone: String, val pin: String) {
        var token: String? = null
        var aparelho: String? = null
    }

    class Chaveiro(val uid: String, val codigo: String, var dono: String?, val bloqueado: Boolean) {
        var erros = 0
        var esperarAte = 0L
    }

    class Vez(val token: String, var renovada: Long)

    val contas = ConcurrentHashMap<String, Conta>()
    val chaveiros = ConcurrentHashMap<String, Chaveiro>()
    private val youtube = JSONArray()
    /** Who holds each YouTube keychain's turn. */
    val vezes = ConcurrentHashMap<Int, Vez>()
    private val catalogo = JSONObject(File(pasta, "catalogo.json").readText())
    private val arquivos = ConcurrentHashMap<String, ByteArray>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 16)

    /** A turn not renewed for this long lapses. */
    var prazoDaVez = 3 * 60_000L

    val porta: Int get() = http.address.port

    init {
        val dados = JSONObject(File(pasta, "dados.json").readText())
        lista(dados, "contas").forEach {
            contas[it.getString("telefone")] = Conta(it.getString("nome"), it.getString("telefone"), it.getString("pin"))
        }
        lista(dados, "chaveiros").forEach {
            chaveiros[it.getString("uid")] = Chaveiro(
                it.getString("uid"), it.getString("codigo"),
                it.optString("dono").ifBlank { null }, it.optBoolean("bloqueado"),
            )
        }
        lista(dados, "youtube").forEach { youtube.put(it) }
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "servidor").apply { isDaemon = true } }
        http.createContext("/") { ex -> try { atender(ex) } catch (e: Exception) { responder(ex, 500, JSONObject().put("error", e.toString())) } }
    }

    fun iniciar(): Servidor { http.start(); Rede.instalar(porta); return this }

    fun parar() = http.stop(0)

    /** Serves [bytes] at http(s)://HOST/CAMINHO for a host in Rede.HOSTS. */
    fun publicar(hostECaminho: String, bytes: ByteArray) { arquivos[hostECaminho] = bytes }

    private fun lista(j: JSONObject, campo: String): List<JSONObject> =
        j.optJSONArray(campo)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()

    private fun atender(ex: HttpExchange) {
        val caminho = ex.requestURI.rawPath.removePrefix("/")
        val host = caminho.substringBefore('/')
        val resto = "/" + caminho.substringAfter('/', "")
        val consulta = (ex.requestURI.rawQuery ?: "").split("&").filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        arquivos["$host$resto"]?.let { return enviar(ex, 200, it, "application/octet-stream") }
        when {
            resto.startsWith("/capas/") -> {
                val f = File(pasta, "capas/" + resto.substringAfterLast('/'))
                if (f.isFile) enviar(ex, 200, f.readBytes(), "image/png") else responder(ex, 404, JSONObject())
            }
            host == "servidor.example" && resto.startsWith("/api/play/") -> api(ex, resto.removePrefix("/api/play/"))
            host == "api.tvmaze.com" -> tvmaze(ex, resto, consulta)
            host.endsWith("wikipedia.org") -> wikipedia(ex, host.substringBefore('.'), resto, consulta)
            else -> responder(ex, 404, JSONObject())
        }
    }

    // ---------- the app's server ----------

    private fun contaDoToken(ex: HttpExchange): Conta? {
        val t = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        return contas.values.firstOrNull { it.token == t }
    }

    private fun api(ex: HttpExchange, rota: String) {
        val corpo = ex.requestBody.readBytes().toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        when (rota) {
            "cadastro" -> {
                val nome = corpo.optString("nome").trim()
                val tel = corpo.optString("telefone")
                val pin = corpo.optString("pin")
                if (nome.isEmpty() || !tel.matches(Regex("\\d{10,11}")) || !pin.matches(Regex("\\d{4,8}")))
                    return responder(ex, 400, JSONObject().put("error", "dados invalidos"))
                if (contas.containsKey(tel)) return responder(ex, 409, JSONObject().put("error", "telefone ja cadastrado"))
                val c = Conta(nome, tel, pin)
                contas[tel] = c
                return responder(ex, 200, sessao(c, corpo))
            }
            "login" -> {
                val c = contas[corpo.optString("telefone")]
                if (c == null || c.pin != corpo.optString("pin")) return responder(ex, 401, JSONObject().put("error", "credenciais"))
                return responder(ex, 200, sessao(c, corpo))
            }
        }
        val conta = contaDoToken(ex) ?: return responder(ex, 401, JSONObject().put("error", "sessao"))
        when (rota) {
            "logout" -> {
                val token = conta.token
                conta.token = null
                vezes.entries.removeIf { it.value.token == token }
                responder(ex, 200, JSONObject().put("ok", true))
            }
            "chaveiro" -> responder(ex, 200, conferir(conta, corpo.optString("uid"), corpo.optString("codigo").ifBlank { null }))
            "chaveiros" -> responder(ex, 200, JSONObject().put("chaveiros",
                JSONArray(chaveiros.values.filter { it.dono == conta.telefone }.sortedBy { it.uid }
                    .map { JSONObject().put("uid", it.uid) })))
            "desvincular" -> {
                val k = chaveiros[corpo.optString("uid")]
                val ok = k != null && k.dono == conta.telefone
                if (ok) { k!!.dono = null; k.erros = 0 }
                responder(ex, 200, JSONObject().put("ok", ok))
            }
            "youtube" -> responder(ex, 200, JSONObject().put("chaveiros", JSONArray(youtubeDa(conta).map { serie ->
                JSONObject(serie.toString()).apply { remove("contas") }
            })))
            "youtube/sessao" -> {
                val id = corpo.optInt("chaveiroId")
                if (youtubeDa(conta).none { it.optInt("chaveiroId") == id })
                    return responder(ex, 404, JSONObject().put("error", "chaveiro"))
                val token = conta.token!!
                val agora = System.currentTimeMillis()
                synchronized(vezes) {
                    val vez = vezes[id]
                    if (corpo.optBoolean("sair")) {
                        if (vez?.token == token) vezes.remove(id)
                        return responder(ex, 200, JSONObject().put("ok", true))
                    }
                    val livre = vez == null || vez.token == token || agora - vez.renovada > prazoDaVez
                    if (livre) vezes[id] = Vez(token, agora)
                    responder(ex, 200, JSONObject().put("ok", livre))
                }
            }
            else -> responder(ex, 404, JSONObject().put("error", "rota"))
        }
    }

    /** An account lives on one phone at a time: a sign-in from another phone ends the older token. */
    private fun sessao(c: Conta, corpo: JSONObject): JSONObject {
        val aparelho = corpo.optString("aparelhoId")
        if (c.token == null || c.aparelho != aparelho) c.token = UUID.randomUUID().toString()
        c.aparelho = aparelho
        return JSONObject().put("token", c.token).put("nome", c.nome)
    }

    private fun youtubeDa(conta: Conta): List<JSONObject> =
        (0 until youtube.length()).map { youtube.getJSONObject(it) }.filter { serie ->
            val contas = serie.optJSONArray("contas") ?: JSONArray()
            (0 until contas.length()).any { contas.getString(it) == conta.telefone }
        }

    private fun conferir(conta: Conta, uid: String, codigo: String?): JSONObject {
        val r = JSONObject()
        val k = chaveiros[uid] ?: return r.put("status", "nao_cadastrado")
        synchronized(k) {
            if (k.bloqueado) return r.put("status", "bloqueado")
            if (k.dono == conta.telefone) return r.put("status", "seu")
            if (k.dono != null) return r.put("status", "outra_conta")
            if (System.currentTimeMillis() < k.esperarAte) return r.put("status", "aguarde")
            if (codigo == null) return r.put("status", "precisa_codigo")
            if (!codigo.trim().equals(k.codigo, ignoreCase = true)) {
                k.erros++
                if (k.erros >= TENTATIVAS) {
                    k.erros = 0
                    k.esperarAte = System.currentTimeMillis() + 15 * 60_000
                    return r.put("status", "aguarde")
                }
                return r.put("status", "codigo_errado").put("restam", TENTATIVAS - k.erros)
            }
            k.dono = conta.telefone
            k.erros = 0
            return r.put("status", "seu").put("ativado", true)
        }
    }

    // ---------- cover and episode sources ----------

    private fun base(host: String) = "https://$host"

    private fun shows(): List<JSONObject> = lista(catalogo, "shows")

    private fun tvmaze(ex: HttpExchange, rota: String, q: Map<String, String>) {
        if (rota == "/search/shows") {
            val alvo = normal(q["q"].orEmpty())
            // TVmaze's search is fuzzy and scores each hit by relevance. This stub keeps a show
            // only when its accent-free, letters-and-digits name contains the query or lies inside
            // it, and it gives every hit a score of 1.
            val achados = shows().filter { alvo.isNotEmpty() && normal(it.getString("name")).let { n -> n.contains(alvo) || alvo.contains(n) } }
                .map { s ->
                    val show = JSONObject().put("id", s.getInt("id")).put("name", s.getString("name"))
                        .put("premiered", s.optString("premiered"))
                    s.optString("imagem").ifBlank { null }?.let {
                        // The image object holds only original, without the medium size that
                        // TVmaze also gives, and the show carries only id, name, premiered and
                        // image.
                        show.put("image", JSONObject().put("original", "${base("static.tvmaze.com")}/capas/$it"))
                    }
                    JSONObject().put("score", 1).put("show", show)
                }
            return responder(ex, 200, JSONArray(achados))
        }
        val id = Regex("/shows/(\\d+)/episodes").matchEntire(rota)?.groupValues?.get(1)?.toInt()
        val show = shows().firstOrNull { it.getInt("id") == id } ?: return responder(ex, 404, JSONObject())
        responder(ex, 200, show.getJSONArray("episodios"))
    }

    private fun wikipedia(ex: HttpExchange, lingua: String, rota: String, q: Map<String, String>) {
        val paginas = lista(catalogo.optJSONObject("wikipedia") ?: JSONObject(), lingua)
        if (rota == "/w/api.php") {
            // Unlike MediaWiki, this stub ignores the action and list parameters and searches
            // titles only, one word of more than two characters at a time, so a query made only of
            // shorter words finds nothing.
            val palavras = q["srsearch"].orEmpty().split(" ").map { normal(it) }.filter { it.length > 2 }
            val achadas = paginas.filter { p -> palavras.any { normal(p.getString("title")).contains(it) } }
                .take(q["srlimit"]?.toIntOrNull() ?: 10)
                .map { JSONObject().put("title", it.getString("title")) }
            return responder(ex, 200, JSONObject().put("query", JSONObject().put("search", JSONArray(achadas))))
        }
        val titulo = URLDecoder.decode(rota.removePrefix("/api/rest_v1/page/summary/"), "UTF-8")
        // Case is ignored across the whole title and no redirect is followed, whereas Wikipedia
        // tells case apart after the first letter.
        val p = paginas.firstOrNull { it.getString("title").equals(titulo, ignoreCase = true) }
            ?: return responder(ex, 404, JSONObject().put("title", "Not found."))
        // The summary holds only title and originalimage.source, with no extract, thumbnail or
        // image sizes.
        val r = JSONObject().put("title", p.getString("title"))
        p.optString("imagem").ifBlank { null }?.let {
            r.put("originalimage", JSONObject().put("source", "${base("upload.wikimedia.org")}/capas/$it"))
        }
        responder(ex, 200, r)
    }

    private fun normal(s: String) = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "").replace(Regex("[^a-z0-9]"), "")

    private fun responder(ex: HttpExchange, codigo: Int, corpo: Any) =
        enviar(ex, codigo, corpo.toString().toByteArray(Charsets.UTF_8), "application/json")

    private fun enviar(ex: HttpExchange, codigo: Int, bytes: ByteArray, tipo: String) {
        ex.responseHeaders.add("Content-Type", tipo)
        ex.sendResponseHeaders(codigo, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val TENTATIVAS = 5
    }
}
