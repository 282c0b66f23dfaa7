package com.zaldetec.nativa.pantallas

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.math.ec.rfc7748.X25519
import org.bouncycastle.math.ec.rfc8032.Ed25519

/**
 * La criptografía de AirPlay HomeKit, en Kotlin:
 *
 *  - Ed25519 / X25519 vienen de BouncyCastle ([org.bouncycastle]).
 *  - ChaCha20-Poly1305 también lo da BouncyCastle (`ChaCha20Poly1305`).
 *  - SRP-6a con 3072 bits, hecho a mano con BigInteger.
 *
 * SHA-512, HKDF-SHA-512 y HMAC vienen de la librería estándar ([MessageDigest] / [javax.crypto]).
 */
object AirPlayCripto {

    class ErrorCripto(mensaje: String) : Exception(mensaje)

    // --- Los "tipo" de los TLV de HomeKit ---
    const val METODO = 0x00; const val ID = 0x01; const val SAL = 0x02; const val PUBLICA = 0x03
    const val PRUEBA = 0x04; const val CIFRADO = 0x05; const val PASO = 0x06; const val ERROR = 0x07
    const val FIRMA = 0x0A
    const val BANDERAS = 0x13
    // 0x10 = transitorio
    const val BANDERA_TRANSITORIA = 0x10

    /** SHA-512 de todas las partes, una detrás de otra. */
    fun sha512(vararg partes: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-512").run { partes.forEach { update(it) }; digest() }

    private fun entero(b: ByteArray): BigInteger = BigInteger(1, b)

    /** Bytes de un entero sin los ceros de delante (deja al menos uno). */
    fun bytes(n: BigInteger): ByteArray {
        val a = n.toByteArray()
        var i = 0
        // toByteArray puts a leading 0 sign byte on positives like N. It is stripped here, keeping
        // at least one byte.
        while (i < a.size - 1 && a[i].toInt() == 0) i++
        return a.copyOfRange(i, a.size)
    }

    private const val LARGO_N = 384 // bytes de N (3072 bits)

    /** Relleno con ceros a la izquierda hasta [LARGO_N]. */
    private fun relleno(n: BigInteger): ByteArray {
        // Assumes n is below 2^3072. A longer value would give a negative array size and throw.
        val x = bytes(n); return ByteArray(LARGO_N - x.size) + x
    }

    /** Nonce de 12 bytes: 4 ceros y el [asunto] rellenado o cortado a 8 bytes. */
    fun nonce(asunto: String): ByteArray {
        val n = ByteArray(4)
        // The subject is zero-padded or cut to 8 bytes: "abc" gives 4 zeros, 'a', 'b', 'c', then 5
        // zeros.
        return n + asunto.toByteArray().copyOf(8)
    }

    /** Nonce de 12 bytes: 4 ceros y el contador [n] en little-endian. */
    fun nonce(n: Long): ByteArray {
        val r = ByteArray(12)
        // Little-endian counter in bytes 4..11: n = 1 sets byte 4 to 1; n = 256 sets byte 5 to 1.
        for (i in 0 until 8) r[4 + i] = (n ushr (8 * i)).toByte()
        return r
    }

    /** HKDF. [hash] es el algoritmo de Mac, p. ej. "HmacSHA512". */
    fun hkdf(key: ByteArray, sal: ByteArray, info: ByteArray, largo: Int, hash: String): ByteArray {
        val mac = Mac.getInstance(hash)
        val tamano = mac.macLength
        // extract: hmac con la sal si la hay, si no con ceros
        mac.init(SecretKeySpec(if (sal.isEmpty()) ByteArray(tamano) else sal, hash))
        val pseudo = mac.doFinal(key)
        // expand
        mac.init(SecretKeySpec(pseudo, hash))
        val salida = ByteArrayOutputStream(); var t = byteArrayOf(); var i = 1
        while (salida.size() < largo) {
            // T(i) = HMAC(PRK, T(i-1) | info | i). The counter is one byte, so for SHA-512 a
            // distinct counter is only given up to 255 * 64 bytes.
            mac.update(t); mac.update(info); mac.update(i.toByte()); t = mac.doFinal(); salida.write(t); i++
        }
        // The last block is cut so exactly largo bytes come back.
        return salida.toByteArray().copyOf(largo)
    }

    /** Lo normal: HKDF-SHA-512. */
    fun hkdf(key: ByteArray, sal: String, info: String, largo: Int = 32): ByteArray =
        hkdf(key, sal.toByteArray(), info.toByteArray(), largo, "HmacSHA512")

    // --- TLV: tipo, largo y hasta 255 bytes por trozo ---

    /** Arma los TLV; los valores de más de 255 bytes van en varios trozos seguidos del mismo tipo. */
    fun tlv(vararg pares: Pair<Int, ByteArray>): ByteArray {
        val salida = ByteArrayOutputStream()
        for ((tipo, valor) in pares) {
            if (valor.isEmpty()) {
                // An empty value still gets one entry with length 0. Without it the type would
                // vanish from the output.
                salida.write(tipo); salida.write(0)
            }
            var i = 0
            while (i < valor.size) {
                val trozo = minOf(255, valor.size - i)
                salida.write(tipo); salida.write(trozo); salida.write(valor, i, trozo)
                i += trozo
            }
        }
        return salida.toByteArray()
    }

    /** Lee los TLV; los trozos seguidos del mismo tipo se juntan en un solo valor. */
    fun leerTlv(datos: ByteArray): Map<Int, ByteArray> {
        val mapa = LinkedHashMap<Int, ByteArray>()
        var i = 0
        var anterior = -1
        while (i + 2 <= datos.size) {
            val tipo = datos[i].toInt() and 0xff
            val largo = datos[i + 1].toInt() and 0xff
            // If the declared length runs past the end, the value is cut at the end of the data.
            var valor = datos.copyOfRange(i + 2, minOf(datos.size, i + 2 + largo))
            // Only back-to-back pieces of the same type are joined. A later, separate repeat
            // replaces the earlier value.
            if (tipo == anterior && mapa.containsKey(tipo)) valor = mapa[tipo]!! + valor
            mapa[tipo] = valor
            // This can step past the end, which ends the loop.
            i += largo + 2
            anterior = tipo
        }
        return mapa
    }

    // --- ChaCha20-Poly1305 (BouncyCastle) ---
    // el nonce es de 12 bytes (4 ceros + 8 bytes)

    private fun aead(encriptar: Boolean, key: ByteArray, nonce: ByteArray, datos: ByteArray, aad: ByteArray): ByteArray {
        val c = ChaCha20Poly1305()
        c.init(encriptar, AEADParameters(KeyParameter(key), 128, nonce, aad))
        val salida = ByteArray(c.getOutputSize(datos.size))
        var n = c.processBytes(datos, 0, datos.size, salida, 0)
        // A failed tag check comes out as ErrorCripto.
        n += try { c.doFinal(salida, n) } catch (e: InvalidCipherTextException) {
            throw ErrorCripto("No se pudo descifrar (clave mala o datos tocados)")
        }
        // When decrypting, fewer bytes may be written than getOutputSize reported, so the result
        // is trimmed to n.
        return if (n == salida.size) salida else salida.copyOf(n)
    }

    fun cifrar(key: ByteArray, nonce: ByteArray, datos: ByteArray, aad: ByteArray = ByteArray(0)) =
        aead(true, key, nonce, datos, aad)

    fun descifrar(key: ByteArray, nonce: ByteArray, datos: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray {
        // Anything under 16 bytes cannot even hold the Poly1305 tag.
        if (datos.size < 16) throw ErrorCripto("Demasiado corto")
        return aead(false, key, nonce, datos, aad)
    }

    // --- Ed25519 (BouncyCastle) ---

    private val azar = SecureRandom()

    fun alAzar(n: Int = 32): ByteArray = ByteArray(n).also { azar.nextBytes(it) }

    fun edPublica(priv: ByteArray): ByteArray = ByteArray(32).also { Ed25519.generatePublicKey(priv, 0, it, 0) }

    fun edFirmar(priv: ByteArray, mensaje: ByteArray): ByteArray =
        ByteArray(Ed25519.SIGNATURE_SIZE).also { Ed25519.sign(priv, 0, mensaje, 0, mensaje.size, it, 0) }

    fun edValida(pub: ByteArray, mensaje: ByteArray, firma: ByteArray): Boolean = try {
        // Sizes are checked first because verify reads fixed lengths from the given offsets. Any
        // exception counts as invalid.
        pub.size == 32 && firma.size == Ed25519.SIGNATURE_SIZE &&
            Ed25519.verify(firma, 0, pub, 0, mensaje, 0, mensaje.size)
    } catch (e: Exception) { false }

    // --- X25519 (BouncyCastle): el secreto compartido ---

    fun xPublica(priv: ByteArray): ByteArray {
        val pub = ByteArray(32)
        X25519.scalarMultBase(priv, 0, pub, 0)
        return pub
    }

    fun xComun(priv: ByteArray, pub: ByteArray): ByteArray {
        val s = ByteArray(32)
        // calculateAgreement returns false when the shared secret is all zeros.
        if (!X25519.calculateAgreement(priv, 0, pub, 0, s, 0)) throw ErrorCripto("X25519: no se puede")
        return s
    }

    // --- SRP-6a con 3072 bits, a mano con BigInteger ---
    // La "x" sigue la RFC 5054: H(sal | H(usuario ":" clave)).

    val N = BigInteger(
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74" +
        "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437" +
        "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
        "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05" +
        "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB" +
        "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
        "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718" +
        "3995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33" +
        "A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7" +
        "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864" +
        "D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E2" +
        "08E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF", 16)
    val G: BigInteger = BigInteger.valueOf(5)
    /**
     * k = H(PAD(N) | PAD(g)), with both padded to 384 bytes.
     */
    private val k: BigInteger by lazy { entero(sha512(relleno(N), relleno(G))) }
    private val USUARIO = "Pair-Setup".toByteArray()

    private fun x(salHs: ByteArray, passwd: ByteArray): BigInteger =
        entero(sha512(salHs, sha512(USUARIO, ":".toByteArray(), passwd)))

    private fun m1(salHs: ByteArray, A: BigInteger, B: BigInteger, K: ByteArray): ByteArray {
        // M1 hashes N, g, A and B without padding, unlike k and u.
        val ng = sha512(bytes(N)); val gg = sha512(bytes(G))
        // H(N) xor H(g), byte by byte.
        val ngx = ByteArray(ng.size) { i -> (ng[i].toInt() xor gg[i].toInt()).toByte() }
        return sha512(ngx, sha512(USUARIO), salHs, bytes(A), bytes(B), K)
    }

    /**
     * SRP-6a del lado del cliente, con usuario "Pair-Setup" y la [clave].
     */
    class SrpCliente(private val clave: String, aCli: ByteArray = alAzar(32)) {
        private val a = entero(aCli)
        val A: BigInteger = G.modPow(a, N)
        /**
         * K and M1 stay empty until con has run.
         */
        var K: ByteArray = ByteArray(0)
            private set
        /** M1 (prueba). Se define en [con]. */
        var M1: ByteArray = ByteArray(0)
            private set

        /** Con la sal y la B del servidor, calcula K y M1, y devuelve A y M1 en bytes. */
        fun con(salHs: ByteArray, bBytes: ByteArray): Pair<ByteArray, ByteArray> {
            val B = entero(bBytes)
            // A B that is 0 mod N is rejected, as SRP-6a requires.
            if (B.mod(N) == BigInteger.ZERO) throw ErrorCripto("SRP: B no vale")
            val u = entero(sha512(relleno(A), relleno(B)))
            val xv = x(salHs, clave.toByteArray())
            // s = (B - k * g^x)^(a + u * x) mod N. The .mod(N) keeps the base non-negative.
            val s = B.subtract(k.multiply(G.modPow(xv, N))).mod(N).modPow(a.add(u.multiply(xv)), N)
            K = sha512(bytes(s))
            M1 = m1(salHs, A, B, K)
            return bytes(A) to M1
        }

        /** Comprueba la prueba M2 del servidor. */
        fun pruebaValida(M2: ByteArray): Boolean = MessageDigest.isEqual(sha512(bytes(A), M1, K), M2)
    }

    /**
     * SRP-6a del lado del servidor.
     */
    class SrpServidor(clave: String, salHs: ByteArray = alAzar(16), bSrv: ByteArray = alAzar(32)) {
        val sal = salHs
        // la sal y b pueden venir de fuera
        private val v = G.modPow(x(salHs, clave.toByteArray()), N)
        private val b = entero(bSrv)
        val B: BigInteger = (k.multiply(v).add(G.modPow(b, N))).mod(N)
        var K: ByteArray? = null
            private set

        fun comprobar(aBytes: ByteArray, m1: ByteArray): ByteArray? {
            val A = entero(aBytes)
            // An A that is 0 mod N makes s zero whatever the password is.
            if (A.mod(N) == BigInteger.ZERO) return null // A mod N no puede ser cero
            val u = entero(sha512(relleno(A), relleno(B)))
            // s = (A * v^u)^b mod N.
            val s = A.multiply(v.modPow(u, N)).modPow(b, N)
            val K = sha512(bytes(s))
            // K is only stored once the client's M1 matches.
            if (!MessageDigest.isEqual(m1(sal, A, B, K), m1)) return null
            this.K = K
            return sha512(bytes(A), m1, K) // M2, la prueba para el cliente
        }
    }
}
