package br.com.gartavan.play

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo

// Servidor de stream LOCAL. O player toca de 127.0.0.1:PORTA e lê
// HTTP comum; pedido numa faixa que ainda não baixou trava o
// cliente, pede prazo curto pra libtorrent baixar esses pedaços,
// e só responde quando o byte chega.
class StreamServer(
    private val th: TorrentHandle,
    info: TorrentInfo,
    private val indice: Int,
    pasta: File,
) {
    private val fs = info.files()
    private val tamanhoPedaco = info.pieceLength()
    private val inicioNoTorrent = fs.fileOffset(indice)
    val tamanho: Long = fs.fileSize(indice)
    private val arquivo = File(pasta, fs.filePath(indice))
    /**
     * Last piece of the file in torrent-wide numbering. For example, an offset of 1000, a size of
     * 3000 and 1024-byte pieces give (1000 + 3000 - 1) / 1024 = piece 3.
     */
    private val ultimoPedacoDoArquivo =
        ((inicioNoTorrent + tamanho - 1) / tamanhoPedaco).toInt()

    /**
     * Port 0 lets the OS pick a free port, which url reads back. Binding to loopback keeps other
     * hosts from connecting.
     */
    private val socket: ServerSocket = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
    @Volatile private var parado = false

    // Pedaço que o player está lendo AGORA do servidor de HTTP.
    // Isto é da velocidade do player, não do torrent.
    @Volatile var pedacoAtual = -1
        private set

    val url: String get() = "http://127.0.0.1:${socket.localPort}/video"

    fun iniciar() {
        // Players costumam procurar metadados no fim (MKV/MP4) depois
        // de ler o começo, então o último pedaço também vai na frente.
        urgente(pedacoDe(0), 6)               // o começo, pra o player abrir já
        urgente(ultimoPedacoDoArquivo, 2)      // o fim, pra achar os metadados
        Thread {
            while (!parado) {
                // parar() closes the socket, so accept throws SocketException and this loop ends.
                val cliente = try { socket.accept() } catch (e: SocketException) { break }
                Thread { atender(cliente) }.apply { isDaemon = true; name = "stream-cliente" }.start()
            }
        }.apply { isDaemon = true; name = "stream-accept" }.start()
    }

    // 0..1 de quantos dos primeiros pedaços já estão baixados
    fun progressoInicio(): Float {
        val ini = pedacoDe(0)
        // Checks up to six pieces from the start, or fewer if the file ends sooner.
        val fim = minOf(ini + 5, ultimoPedacoDoArquivo)
        val total = fim - ini + 1
        var ok = 0
        for (p in ini..fim) if (th.havePiece(p)) ok++
        return ok.toFloat() / total
    }

    fun parar() {
        parado = true
        try { socket.close() } catch (_: Exception) {}
    }

    // índice do pedaço (do torrent inteiro) de uma posição dentro DESTE arquivo
    private fun pedacoDe(posNoArquivo: Long): Int =
        ((inicioNoTorrent + posNoArquivo) / tamanhoPedaco).toInt()

    // pede prazo (deadline) pra N pedaços a partir daqui, os mais próximos primeiro
    private fun urgente(primeiro: Int, quantos: Int) {
        for (i in 0 until quantos) {
            val p = primeiro + i
            if (p > ultimoPedacoDoArquivo) break
            // Deadlines grow 300 ms per step (500, 800, 1100…), so nearer pieces come first.
            // Pieces already held are skipped, and pieces past the file's end are never requested.
            if (!th.havePiece(p)) th.setPieceDeadline(p, 500 + i * 300)
        }
    }

    private fun atender(cliente: Socket) {
        cliente.use { c ->
            try {
                val entrada = BufferedReader(InputStreamReader(c.getInputStream()))
                // A connection that sends nothing is closed without a response.
                val linhaReq = entrada.readLine() ?: return
                var range: String? = null
                while (true) {
                    val linha = entrada.readLine() ?: break
                    if (linha.isEmpty()) break
                    if (linha.startsWith("Range:", true)) range = linha.substringAfter(':').trim()
                }
                val soCabecalho = linhaReq.startsWith("HEAD")

                var inicio = 0L
                var fim = tamanho - 1
                var parcial = false
                if (range != null && range.startsWith("bytes=")) {
                    parcial = true
                    // Only the first range of a multi-range request is served. "bytes=100-" runs
                    // to the end of the file.
                    val partes = range.removePrefix("bytes=").split(",")[0].split("-")
                    val ini = partes[0]
                    val fimStr = if (partes.size > 1) partes[1] else ""
                    if (ini.isNotEmpty()) {
                        inicio = ini.toLong()
                        if (fimStr.isNotEmpty()) fim = minOf(fimStr.toLong(), tamanho - 1)
                    } else if (fimStr.isNotEmpty()) {
                        // "bytes=-500" = os últimos 500 bytes
                        inicio = maxOf(0L, tamanho - fimStr.toLong())
                    }
                }
                // A start at or past the end gets 416 with the full size, as HTTP requires.
                if (inicio >= tamanho) {
                    c.getOutputStream().write(("HTTP/1.1 416 Range Not Satisfiable\r\n" +
                            "Content-Range: bytes */$tamanho\r\nConnection: close\r\n\r\n").toByteArray())
                    return
                }
                // For example, bytes=100-199 gives 100 bytes.
                val tamResp = fim - inicio + 1

                val saida = c.getOutputStream()
                val cab = StringBuilder()
                cab.append(if (parcial) "HTTP/1.1 206 Partial Content\r\n" else "HTTP/1.1 200 OK\r\n")
                cab.append("Content-Type: ${tipo()}\r\n")
                cab.append("Accept-Ranges: bytes\r\n")
                cab.append("Content-Length: $tamResp\r\n")
                if (parcial) cab.append("Content-Range: bytes $inicio-$fim/$tamanho\r\n")
                cab.append("Connection: close\r\n\r\n")
                saida.write(cab.toString().toByteArray())

                // HEAD gets the same headers, including Content-Length, but no body.
                if (soCabecalho) return
                enviar(saida, inicio, fim)
            } catch (e: Exception) {
                // cliente fechou a conexão ou mandou um pedido inválido: ignora
            }
        }
    }

    private fun enviar(saida: OutputStream, primeiroByte: Long, fim: Long) {
        var raf: RandomAccessFile? = null
        var env = primeiroByte
        val buf = ByteArray(64 * 1024)
        try {
            // Each pass sends at most up to the end of the current piece, then renews the
            // deadlines from the next piece on.
            while (env <= fim && !parado) {
                val pedaco = pedacoDe(env)
                // With several connections open, the last one to write here wins.
                pedacoAtual = pedaco
                urgente(pedaco, 8)            // pede os próximos 8 pedaços sempre

                // trava até o pedaço dele chegar
                while (!th.havePiece(pedaco)) {
                    if (parado) return
                    Thread.sleep(100)
                }
                if (raf == null) {
                    // espera o torrent criar o arquivo e abre uma vez só
                    while (!arquivo.exists()) { if (parado) return; Thread.sleep(100) }
                    raf = RandomAccessFile(arquivo, "r")
                }
                // último byte DESTE pedaço dentro do arquivo, limitado ao fim pedido
                val limitePedaco = (pedaco + 1).toLong() * tamanhoPedaco - inicioNoTorrent - 1
                val aqui = minOf(fim, limitePedaco)
                raf.seek(env)
                var resta = aqui - env + 1
                while (resta > 0) {
                    val n = raf.read(buf, 0, minOf(buf.size.toLong(), resta).toInt())
                    // A read of 0 or -1 (data not yet on disk) is retried after 50 ms instead of
                    // ending the response.
                    if (n <= 0) { Thread.sleep(50); continue }
                    saida.write(buf, 0, n)
                    resta -= n
                    env += n
                }
            }
            saida.flush()
        } finally {
            // Runs on every exit, including the early returns taken when parado is set.
            raf?.close()
        }
    }

    private fun tipo(): String = when (arquivo.extension.lowercase()) {
        "mp4", "m4v" -> "video/mp4"
        "mkv" -> "video/x-matroska"
        "avi" -> "video/x-msvideo"
        "mpg", "mpeg" -> "video/mpeg"
        "mov" -> "video/quicktime"
        "ogv" -> "video/ogg"
        "webm" -> "video/webm"
        else -> "application/octet-stream"
    }
}
