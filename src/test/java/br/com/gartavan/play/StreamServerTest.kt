/*
 * Checks StreamServer with raw socket requests: status lines, headers and byte ranges of one
 * torrent file served over HTTP. It also checks the video list that TorrentEngine.videos builds
 * from the torrent info. The seeder from stubs provides the handle, the info and the folder
 * holding the full file, so every response body is compared byte for byte with that file on disk.
 */
package br.com.gartavan.play

import java.io.File
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Aparelho
import stubs.Semeador

@RunWith(RobolectricTestRunner::class)
class StreamServerTest {
    @After fun desligar() { Aparelho.desligar() }

    /** Sends a raw request and gives back the head lines and the body. */
    private fun pedir(s: StreamServer, metodo: String, range: String?): Pair<List<String>, ByteArray> {
        Socket("127.0.0.1", s.url.substringAfterLast(':').substringBefore('/').toInt()).use { c ->
            c.getOutputStream().write(("$metodo /video HTTP/1.1\r\nHost: x\r\n" +
                (range?.let { "Range: $it\r\n" } ?: "") + "\r\n").toByteArray())
            // readBytes returns only when the server closes the connection, so each request gets
            // exactly one response.
            val tudo = c.getInputStream().readBytes()
            // ISO-8859-1 maps each byte to one char, so the index found in the string is also the
            // byte offset where the head ends.
            val fimCab = String(tudo, Charsets.ISO_8859_1).indexOf("\r\n\r\n")
            // The body starts 4 bytes after that offset, skipping the blank line's CR LF CR LF.
            return String(tudo, 0, fimCab, Charsets.ISO_8859_1).split("\r\n") to tudo.copyOfRange(fimCab + 4, tudo.size)
        }
    }

    @Test
    fun faixasDeBytesSeguemOHttp() {
        val semeador = Semeador.iniciar(Cena.servidor())
        // Takes the second video in the list's order; the other test shows that order is E01, E02,
        // E10.
        val indice = TorrentEngine.videos(semeador.info)[1].indice
        val arquivo = File(Semeador.pasta, semeador.info.files().filePath(indice)).readBytes()
        val s = StreamServer(semeador.handle, semeador.info, indice, Semeador.pasta)
        s.iniciar()
        try {
            val (cab, corpo) = pedir(s, "GET", null)
            assertEquals("HTTP/1.1 200 OK", cab[0])
            assertTrue("Content-Type: video/mp4" in cab)
            assertTrue(arquivo.contentEquals(corpo))

            // Both ends are inclusive, so bytes=100-199 is 100 bytes, which is copyOfRange(100,
            // 200).
            val (cab2, corpo2) = pedir(s, "GET", "bytes=100-199")
            assertEquals("HTTP/1.1 206 Partial Content", cab2[0])
            assertTrue("Content-Range: bytes 100-199/${arquivo.size}" in cab2)
            assertTrue(arquivo.copyOfRange(100, 200).contentEquals(corpo2))

            // A suffix range with no start returns the last 500 bytes of the file.
            val (_, corpo3) = pedir(s, "GET", "bytes=-500")
            assertTrue(arquivo.copyOfRange(arquivo.size - 500, arquivo.size).contentEquals(corpo3))

            val (cab4, _) = pedir(s, "GET", "bytes=${arquivo.size}-")
            assertEquals("HTTP/1.1 416 Range Not Satisfiable", cab4[0])
            assertTrue("Content-Range: bytes */${arquivo.size}" in cab4)

            // HEAD reports the full Content-Length but sends no body.
            val (cab5, corpo5) = pedir(s, "HEAD", null)
            assertTrue("Content-Length: ${arquivo.size}" in cab5)
            assertEquals(0, corpo5.size)
        } finally { s.parar() }
    }

    /**
     * Of the torrent's files, only videos that are not samples are kept. They are sorted by the
     * episode number inside the name, so E02 comes before E10 rather than after it as in plain
     * text order.
     */
    @Test
    fun videosDeixamForaAmostraENaoVideoEmOrdemNatural() {
        val semeador = Semeador.iniciar(Cena.servidor())
        val nomes = TorrentEngine.videos(semeador.info).map { it.nome }
        assertEquals(listOf("Turma do Foguete S01E01.mp4", "Turma do Foguete S01E02.mp4", "Turma do Foguete S01E10.mp4"), nomes)
    }
}
