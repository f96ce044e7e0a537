// Stand-in for an NFC keychain (a device): a virtual chip that android.nfc.tech.Ndef and
// NdefFormatable really talk to, through the tag service a phone's NFC stack would give them. It
// holds an id, the NDEF bytes in memory, a maximum size, a writable flag, and whether it is
// formatted or blank. tag() is what the phone hands the app when the chip is tapped.
package stubs

import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.Ndef
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.IBinder

class Chip(
    val id: ByteArray,
    var maximo: Int = 492,
    var gravavel: Boolean = true,
    var formatado: Boolean = true,
    var bytes: ByteArray? = null,
) : INfcTag {

    constructor(serial: String, maximo: Int = 492, gravavel: Boolean = true, formatado: Boolean = true) :
        this(serial.split(":").map { it.toInt(16).toByte() }.toByteArray(), maximo, gravavel, formatado)

    /** A chip holding one URI record, as Chaveiro.gravar writes it. */
    fun comUri(uri: String): Chip { bytes = NdefMessage(arrayOf(android.nfc.NdefRecord.createUri(uri))).toByteArray(); return this }

    fun mensagem(): NdefMessage? = bytes?.takeIf { it.isNotEmpty() }?.let { NdefMessage(it) }

    private fun tecnologias() =
        intArrayOf(TagTechnology.NFC_A, if (formatado) TagTechnology.NDEF else TagTechnology.NDEF_FORMATABLE)

    fun tag(): Tag {
        val ndef = Bundle().apply {
            putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maximo)
            putInt(Ndef.EXTRA_NDEF_CARDSTATE, if (gravavel) Ndef.NDEF_MODE_READ_WRITE else Ndef.NDEF_MODE_READ_ONLY)
            putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
            putParcelable(Ndef.EXTRA_NDEF_MSG, mensagem())
        }
        return Tag(id, tecnologias(), arrayOf(Bundle(), if (formatado) ndef else Bundle()), 1, 1L, this).apply {
            // Robolectric's BasicTagTechnology.connect() only sets a flag, so the tag comes
            // connected to its NDEF technology, as the real connect() would leave it.
            setConnectedTechnology(tecnologias()[1])
        }
    }

    override fun connect(handle: Int, tecnologia: Int) = 0
    override fun reconnect(handle: Int) = 0
    override fun getTechList(handle: Int) = tecnologias()
    override fun isNdef(handle: Int) = formatado
    override fun isPresent(handle: Int) = true
    override fun transceive(handle: Int, dados: ByteArray, bruto: Boolean): TransceiveResult? = null
    override fun ndefRead(handle: Int): NdefMessage? = mensagem()
    override fun ndefWrite(handle: Int, msg: NdefMessage): Int {
        val novo = msg.toByteArray()
        if (!formatado || !gravavel || novo.size > maximo) return ERRO_IO
        bytes = novo
        return SUCESSO
    }
    override fun ndefMakeReadOnly(handle: Int): Int { gravavel = false; return SUCESSO }
    override fun ndefIsWritable(handle: Int) = gravavel
    override fun formatNdef(handle: Int, chave: ByteArray): Int {
        if (formatado) return ERRO_IO
        formatado = true
        bytes = null
        return SUCESSO
    }
    override fun rediscover(handle: Int): Tag = tag()
    override fun setTimeout(tecnologia: Int, ms: Int) = SUCESSO
    override fun getTimeout(tecnologia: Int) = 0
    override fun resetTimeouts() {}
    override fun canMakeReadOnly(tipo: Int) = true
    override fun getMaxTransceiveLength(tecnologia: Int) = 253
    override fun getExtendedLengthApdusSupported() = false
    override fun isTagUpToDate(cookie: Long) = true
    override fun asBinder(): IBinder? = null

    private companion object {
        const val SUCESSO = 0
        const val ERRO_IO = -1
    }
}
