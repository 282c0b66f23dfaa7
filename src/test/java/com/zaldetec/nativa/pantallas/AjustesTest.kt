package com.zaldetec.nativa.pantallas

import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.view.KeyEvent
import com.sun.net.httpserver.HttpServer
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.Debrid
import com.zaldetec.nativa.datos.Banco
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.datos.Planes
import com.zaldetec.nativa.ui.Avatares
import org.json.JSONObject
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Perfiles
import com.zaldetec.nativa.addons.ConexionUsenet
import com.zaldetec.nativa.tv.PruebaTv
import com.zaldetec.nativa.tv.Tv
import com.zaldetec.nativa.ui.Vista
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemProperties
import kotlinx.coroutines.runBlocking
import servidores.tmdb.ServidorTmdb
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class AjustesTest {
    @After fun fin() { Planes.deUnaPrueba = null; AppEnMarcha.olvidar() }

    /** «Ajustes» from the menu opens the layer; a tab chip moves to its section; a switch there is saved and read back. */
    @Test
    fun abrirCambiarDePestanaYGuardar() {
        val a = AppEnMarcha(sinCuenta = true)
        a.pulsar("Ajustes")
        a.esperar { assertEquals(1, a.app.capas.size) }
        a.pulsar("pestaña reproduccion")
        assertFalse(Ajustes.si("aviso_torrents"))
        a.pulsar("Torrents sin debrid")
        a.esperar { assertTrue(Ajustes.si("aviso_torrents")) }
        // What a new start reads: the profile's settings file, once written.
        a.esperar { check(Datos.cargar("ajustes_${Ajustes.perfil}")!!.optBoolean("aviso_torrents")) }
        AppEnMarcha.olvidar()
        Ajustes.cargar(Ajustes.perfil!!)
        assertTrue(Ajustes.si("aviso_torrents"))
        a.pulsar("Volver")
        a.esperar { assertEquals(0, a.app.capas.size) }
        assertFalse(cambiado)
    }

    /**
     * Conexiones: the TMDB key typed and a TV list added; closing Ajustes rebuilds the app, the focus goes back to the
     * bar's «Ajustes», and from there the remote reaches «TV», which opens the channels.
     */
    @Test
    fun alCerrarConCambiosElMandoSigue() {
        PruebaTv.olvidarTv()
        val (http, url) = PruebaTv.servir { "http://a.tv/uno.ts\n" }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val a = AppEnMarcha(sinCuenta = true)
        a.pulsar("Ajustes")
        a.pulsar("pestaña conexiones")
        escribir(a, "Clave de TMDB", "clavetmdb1")
        escribir(a, "Dirección", "$url/l")
        a.pulsar("tv: añadir")
        a.esperar { check(Tv.hayCanales() && cambiado) }
        a.tecla(KeyEvent.KEYCODE_BACK)
        a.esperar { assertEquals(0, a.app.capas.size); assertEquals(1, a.app.rehechas); assertEquals("Ajustes", a.app.nav.foco?.nombre) }
        // UP enters the sections at the one shown (Inicio); DOWN from there reaches «TV».
        repeat(4) { if (a.app.nav.foco?.nombre != "Inicio") a.tecla(KeyEvent.KEYCODE_DPAD_UP) }
        repeat(6) { if (a.app.nav.foco?.nombre != "TV") a.tecla(KeyEvent.KEYCODE_DPAD_DOWN) }
        a.tecla(KeyEvent.KEYCODE_DPAD_CENTER)
        a.esperar { assertEquals(Vista.Tv, a.app.vista) }
        http.stop(0)
        PruebaTv.olvidarTv()
    }

    /**
     * Conexiones → Usenet: folded with nothing set; with a TorBox key, «Usar mi TorBox» fills the provider,
     * which is saved once the form stops changing.
     */
    @Test
    fun proveedorDeUsenet() {
        val a = AppEnMarcha(sinCuenta = true)
        Comunes.ponerEnMapa("debrid", "torbox", "tb-clave")
        a.pulsar("Ajustes")
        a.pulsar("pestaña conexiones")
        a.pulsar("Abrir Usenet")
        a.esperar { assertNotNull(a.app.nav.buscar("Usar el Usenet de TorBox")) }
        assertNull(ConexionUsenet.proveedor())
        a.pulsar("Usar el Usenet de TorBox")
        a.esperar {
            val p = ConexionUsenet.proveedor()!!
            assertEquals("nntp.torbox.app", p.servidor)
            assertEquals(563, p.puerto)
            assertEquals(10, p.conexiones)
            assertTrue(p.tls)
        }
    }

    /** Conexiones → Usenet: what is typed into the provider's fields (server, numeric port, secret password) is saved. */
    @Test
    fun escribirElProveedorDeUsenet() {
        val a = AppEnMarcha(sinCuenta = true)
        a.pulsar("Ajustes")
        a.pulsar("pestaña conexiones")
        a.pulsar("Abrir Usenet")
        escribir(a, "Servidor", "news.local")
        escribir(a, "Puerto", "119", borrar = 3)
        escribir(a, "Contraseña", "clave1")
        a.esperar {
            val p = ConexionUsenet.proveedor()!!
            assertEquals("news.local", p.servidor)
            assertEquals(119, p.puerto)
            assertEquals("clave1", p.contrasena)
        }
    }

    /** Focuses the field [campo], opens it with OK, deletes [borrar] letters, types [texto] and ends with ENTER. */
    private fun escribir(a: AppEnMarcha, campo: String, texto: String, borrar: Int = 0) {
        a.pulsar(campo)
        a.esperar { check(a.escribiendo()) }
        repeat(borrar) { a.tecla(KeyEvent.KEYCODE_DEL) }
        a.teclear(texto)
        a.tecla(KeyEvent.KEYCODE_ENTER)
    }

    /**
     * Addons → «Añadir desde el móvil» opens the page for the phone: an 8-letter code in the address, or,
     * with no home network (wifi/cable), the notice why not; «Cancelar» closes it.
     */
    @Test
    fun anadirDesdeElMovil() {
        val a = AppEnMarcha(sinCuenta = true)
        a.pulsar("Ajustes")
        a.pulsar("pestaña addons")
        a.pulsar("Añadir desde el móvil")
        val abierto = DesdeMovil.abierto
        if (abierto == null) {
            assertEquals("Esta tele no está en una red de casa (wifi o cable): así no se puede añadir desde el móvil.", DesdeMovil.dice)
            return
        }
        assertEquals(8, abierto.codigo.length)
        assertTrue(abierto.url.endsWith("/" + abierto.codigo))
        a.pulsar("Cancelar")
        a.esperar { assertNull(DesdeMovil.abierto) }
    }

    /**
     * Cuenta → «Crear mi avatar»: without the plan, the plan's notice and no editor; with Lite+ the editor opens,
     * «Guardar avatar» closes it and the profile keeps the new avatar as its face.
     */
    @Test
    fun editorDeAvatar() {
        val a = AppEnMarcha(sinCuenta = true)
        assertNull(Perfiles.actual!!.propio)
        a.pulsar("Ajustes")
        a.pulsar("Crear mi avatar")
        a.esperar { assertEquals("El creador de avatares: disponible con Lite+.", a.app.aviso?.first) }
        assertEquals(1, a.app.capas.size)
        Planes.deUnaPrueba = "lite_plus"
        a.pulsar("Crear mi avatar")
        a.esperar { assertEquals(2, a.app.capas.size) }
        a.pulsar("Guardar avatar")
        val propio = a.esperar {
            assertEquals(1, a.app.capas.size)
            assertNotNull(Perfiles.actual!!.propio)
            Perfiles.actual!!.propio
        }
        assertEquals(Avatares.PROPIO, Perfiles.actual!!.avatar)
        AppEnMarcha.olvidar()
        Perfiles.cargar(false)
        assertEquals(propio, Perfiles.lista.single().propio)
    }

    /** The avatars' asset maps a retired id onto an old one (a «PlayerStream» id beside «Caras»): that id is old too, with nothing to draw. */
    @Test
    fun sustitutoDeUnAvatarViejo() {
        val apk = File.createTempFile("avatares", ".apk")
        java.util.zip.ZipOutputStream(apk.outputStream()).use { z ->
            z.putNextEntry(java.util.zip.ZipEntry("assets/avatares.bin"))
            java.util.zip.GZIPOutputStream(z).apply { write("""{"orden": [800001, 800002], "partes": {"800001": [0, 0, 0], "800002": [0, 0, 1]}, "svg": {},
                "grupos": [["PlayerStream", [800001]], ["Caras", [800002]]], "sustitutos": {"800007": 800001}}""".toByteArray()); finish() }
        }
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        val cargado = Avatares::class.java.getDeclaredField("cargado").apply { isAccessible = true }
        cargado.setBoolean(Avatares, false)
        try {
            Avatares.cargar(object : ContextWrapper(RuntimeEnvironment.getApplication()) { override fun getAssets() = assets })
            assertNull(Avatares.equivalente(800007))
        } finally { cargado.setBoolean(Avatares, false) }
    }

    /** Cuenta → with an account that holds its key, the code another device shows is approved on the account server. */
    @Test
    fun aprobarElCodigoDeOtroDispositivo() {
        Banco.Servidor { 200 to JSONObject().put("hasta", 0) }.use { s ->
            val a = AppEnMarcha(sinCuenta = true)
            Banco.cuenta(s.url, llave = Cuenta.llaveDe("ana", "secreta"))
            a.pulsar("Ajustes")
            escribir(a, "Código del otro dispositivo", "ab12cd")
            a.pulsar("Aprobar")
            val aprobado = a.esperar { s.pedidos.single { it.ruta == "/vincular/aprobar" } }
            assertEquals("tk-ana", aprobado.token)
            assertEquals("AB12CD", aprobado.cuerpo!!.getString("codigo"))
            assertTrue(aprobado.cuerpo!!.has("llave_envuelta"))
        }
    }

    /**
     * Addons → an installed addon's box: «Bajar» moves it after the next one, «Desactivar» turns it off, and «Quitar»
     * pressed twice removes it.
     */
    @Test
    fun cajaDeUnAddonInstalado() {
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val nombre = ex.requestURI.path.split("/")[1]
                val cuerpo = """{"id":"org.$nombre","name":"$nombre","resources":["stream"],"types":["movie"]}""".toByteArray()
                ex.sendResponseHeaders(200, cuerpo.size.toLong()); ex.responseBody.use { it.write(cuerpo) }
            }
            start()
        }
        try {
            val a = AppEnMarcha(sinCuenta = true)
            val (uno, dos) = listOf("uno", "dos").map { n ->
                Banco.correr { Addons.anadir("http://127.0.0.1:${web.address.port}/$n") }
                Addons.lista.last().url
            }
            a.pulsar("Ajustes")
            a.pulsar("pestaña addons")
            a.pulsar("addon:$uno: bajar")
            a.esperar { assertEquals(listOf(dos, uno), Addons.lista.map { it.url }) }
            a.pulsar("addon:$uno: activar")
            a.esperar { assertTrue(Addons.desactivado(uno)) }
            a.pulsar("addon:$uno: quitar")
            a.pulsar("addon:$uno: quitar")
            a.esperar { assertEquals(listOf(dos), Addons.lista.map { it.url }) }
        } finally {
            web.stop(0)
        }
    }

    /**
     * Conexiones → Debrid → «Conectar AllDebrid con un PIN» (AllDebrid served here): the PIN is shown in place of
     * the button until it is approved; then the key is saved as AllDebrid's and the button comes back.
     */
    @Test
    fun allDebridConUnPin() {
        var aprobado = false
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/alldebrid/") { ex ->
                val cuerpo = when (ex.requestURI.path) {
                    "/alldebrid/v4.1/pin/get" -> """{"status":"success","data":{"pin":"ABCD","check":"c1","expires_in":300,"base_url":"https://alldebrid.com/pin/"}}"""
                    "/alldebrid/v4/pin/check" -> """{"status":"success","data":{"activated":$aprobado,"apikey":"clave-ad"}}"""
                    else -> "{}"
                }
                ex.sendResponseHeaders(200, cuerpo.length.toLong()); ex.responseBody.use { it.write(cuerpo.toByteArray()) }
            }
            start()
        }
        val base = Debrid::class.java.getDeclaredField("baseDePrueba").apply { isAccessible = true }
        base.set(null, "http://127.0.0.1:${web.address.port}")
        try {
            val a = AppEnMarcha(sinCuenta = true)
            a.pulsar("Ajustes")
            a.pulsar("pestaña conexiones")
            a.pulsar("Conectar AllDebrid con un PIN")
            a.esperar { assertNull(a.app.nav.buscar("Conectar AllDebrid con un PIN")) }
            aprobado = true
            a.esperar {
                assertNotNull(a.app.nav.buscar("Conectar AllDebrid con un PIN"))
                assertEquals("clave-ad", Debrid.claves()["alldebrid"])
            }
        } finally {
            base.set(null, null)
            web.stop(0)
        }
    }

    /** Conexiones → Claves → «Comprobar» for TMDB (its stand-in): the key its data file lists is good, another is refused. */
    @Test
    fun comprobarLaClaveDeTmdb() {
        ServidorTmdb(File("stubs/servidores/tmdb")).use { tmdb ->
            ShadowSystemProperties.override("debug.playerstream.tmdb", tmdb.direccion)
            assertEquals(true, runBlocking { suspendTmdbVale("clavetmdb1") })
            assertEquals(false, runBlocking { suspendTmdbVale("otra") })
        }
    }
}
