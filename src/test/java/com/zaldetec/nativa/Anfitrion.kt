package com.zaldetec.nativa

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.KeyCharacterMap
import android.security.keystore.KeyGenParameterSpec
import androidx.activity.ComponentActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemProperties
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.StandardSocketOptions
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.time.Duration
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * What Android gives the app and Robolectric does not: the "AndroidKeyStore" provider (here a software one,
 * keys in memory for the run), and a main looper and composition that move in real time.
 */
object Anfitrion {
    private val llaves = Collections.synchronizedMap(HashMap<String, SecretKey>())

    /** A crash on any thread: Android would end the app; here the next [correr] fails the test with it. */
    private val caidas = Collections.synchronizedList(ArrayList<Throwable>())
    init { Thread.setDefaultUncaughtExceptionHandler { _, e -> caidas.add(e) } }

    class Almacen : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = llaves[alias]
        override fun engineContainsAlias(alias: String) = alias in llaves
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(llaves.keys.toList())
        override fun engineSize() = llaves.size
        override fun engineIsKeyEntry(alias: String) = alias in llaves
        override fun engineDeleteEntry(alias: String) { llaves.remove(alias) }
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { llaves[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    class GeneradorAes : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("sin KeyGenParameterSpec")
            val bytes = ByteArray((if (s.keySize > 0) s.keySize else 256) / 8).also { SecureRandom().nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { llaves[s.keystoreAlias] = it }
        }
    }

    /**
     * What the app's internet probe (Red) reaches: port 443 of this machine, the server debug.playerstream.sonda names;
     * it takes each connection and closes it. SO_REUSEPORT lets the test JVMs that run at once hold one each.
     */
    private val sonda by lazy {
        ServerSocket().apply { setOption(StandardSocketOptions.SO_REUSEPORT, true); bind(InetSocketAddress("127.0.0.1", 443)) }
            .also { s -> Thread { while (true) s.accept().close() }.apply { isDaemon = true; name = "sonda" }.start() }
    }

    /**
     * Registers the software AndroidKeyStore, once per class loader (Robolectric gives each sandbox its own), and
     * gives the app a connected network, as a device at home has: the active network has internet (unless [conRed]
     * is false, for a test of the offline pages) and the app's internet probe (Red) is pointed at [sonda].
     */
    fun instalarAlmacen(conRed: Boolean = true) {
        ShadowSystemProperties.override("debug.playerstream.sonda", "127.0.0.1")
        sonda
        if (conRed) {
            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
            val capacidades = shadowOf(cm.getNetworkCapabilities(cm.activeNetwork)).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capacidades)
        }
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore en memoria") {
            init {
                put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
                put("KeyGenerator.AES", GeneradorAes::class.java.name)
            }
        })
    }

    /** The most a test waits for what it then checks: generous, so that a busy machine passes too. */
    const val PLAZO = 30_000L

    /**
     * Lets the app run, as [correr] does, until [comprobar] passes, and gives what it returns: a test waits so for
     * what it then checks. After [PLAZO] the check's own failure fails the test.
     */
    fun <T> esperar(actividad: ComponentActivity, comprobar: () -> T): T {
        val hasta = System.currentTimeMillis() + PLAZO
        while (true) {
            try { return comprobar() } catch (e: Throwable) { if (System.currentTimeMillis() > hasta) throw e }
            correr(actividad, 50)
        }
    }

    /** Types [texto] into the focused field key by key, as a keyboard does. */
    fun teclear(actividad: ComponentActivity, texto: String) =
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(texto.toCharArray()).forEach {
            actividad.dispatchKeyEvent(it)
            correr(actividad, 30)
        }

    /**
     * Lets the main looper, the app's threads and the composition's frames run for ms of real time: the looper's
     * clock moves with the wall clock, and vsync comes every 16 ms (Robolectric's default, a vsync at once, never
     * lets a view that asks for a frame on each frame go idle).
     */
    fun correr(actividad: ComponentActivity, ms: Long) {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val inicio = System.nanoTime()
        var visto = inicio
        while (true) {
            val ahora = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(ahora - visto))
            visto = ahora
            // The frame's image is native memory: closed at once, not left to the collector.
            actividad.escena?.render(ahora)?.close()
            caidas.firstOrNull()?.let { caidas.clear(); throw AssertionError("la app se ha caído", it) }
            if (ahora - inicio >= ms * 1_000_000) return
            Thread.sleep(8)
        }
    }
}
