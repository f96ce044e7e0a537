// Stand-in for the internet: sends the app's http(s) requests for the hosts that the stand-ins
// serve to one local HTTP server on 127.0.0.1, keeping the host as the first path segment
// (https://api.tvmaze.com/x becomes http://127.0.0.1:PORT/api.tvmaze.com/x). Other URLs go
// through the JVM's own handlers. Installed once per JVM.
package stubs

import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object Rede {
    val HOSTS = setOf(
        "servidor.example", "api.tvmaze.com", "static.tvmaze.com",
        "pt.wikipedia.org", "en.wikipedia.org", "upload.wikimedia.org",
    )

    @Volatile var porta = 0
    private var instalada = false

    @Synchronized
    fun instalar(portaLocal: Int) {
        porta = portaLocal
        if (instalada) return
        // URLs made before the factory keep the JVM's handlers; a URL made against one of them
        // as context inherits its handler.
        val http = URL("http://localhost/")
        val https = URL("https://localhost/")
        URL.setURLStreamHandlerFactory { protocolo ->
            val padrao = when (protocolo) { "http" -> http; "https" -> https; else -> null }
            padrao?.let { contexto ->
                object : URLStreamHandler() {
                    private fun destino(u: URL): URL =
                        if (u.host in HOSTS) URL(http, "http://127.0.0.1:$porta/${u.host}${u.file}")
                        else URL(contexto, u.toString())
                    override fun openConnection(u: URL): URLConnection = destino(u).openConnection()
                    override fun openConnection(u: URL, p: Proxy): URLConnection = destino(u).openConnection(p)
                }
            }
        }
        instalada = true
    }
}
