/*
 * Exercises the Telegram bot registry Bots under Robolectric: adding bots from connection JSON
 * (plain, as a base64 «playerstream:» line, or encrypted behind a password), installing catalog
 * zips into the app's files/bots folder, sweeping leftovers there, and reading a film's links from
 * an installed catalog's SQLite base. Every test starts with prepararTelegram and adds its bot
 * under its own name and api_id. Calls whose result or exception the assertions read are wrapped
 * in esperar. The file-level Suppress lets the test reach members not visible outside their
 * module.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zaldetec.nativa.telegram

import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import com.zaldetec.nativa.datos.Cuenta
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BotsTest {
    /**
     * Reused as the api_hash of every connection JSON: 32 hex characters.
     */
    private val hash = "0123456789abcdef0123456789abcdef"
    /**
     * Returns the message of the IllegalArgumentException that anadirJson raises; assertThrows
     * fails the test if nothing or another type is thrown.
     */
    private fun fallo(texto: String) =
        assertThrows(IllegalArgumentException::class.java) { esperar { Bots.anadirJson(texto) } }.message

    /** El JSON de conexión, también en una línea «playerstream:», añade el bot; los que no valen se rechazan con su motivo. */
    @Test
    fun anadePorJson() {
        prepararTelegram()
        // The first input is cut before its closing brace, so it is refused as an incomplete JSON.
        // Only the start of each message is checked, so wording after it can change.
        assertTrue(fallo("{\"addon\":\"Bot\"")!!.startsWith("Eso no es un JSON de conexión entero"))
        // Refused for its «addon» value, «Servidor» rather than «Bot».
        assertTrue(fallo("""{"addon":"Servidor","bot":"JsonBot"}""")!!.startsWith("Ese JSON no es el de conexión de un bot"))
        assertTrue(fallo("""{"addon":"Bot","bot":"JsonBot","telegram":{"api_id":"1","api_hash":"$hash"}}""")!!.startsWith("A ese JSON le falta el @"))
        // None of the refused inputs left a bot registered.
        assertTrue(Bots.usuarios().isEmpty())

        val json = """{"addon":"Bot","bot":"https://t.me/JsonBot","telegram":{"api_id":"12347","api_hash":"$hash"}}"""
        // The same JSON, URL-safe base64 with no padding or line wraps, behind the prefix; esJson
        // accepts that line too.
        val linea = "playerstream:" + Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        assertTrue(Bots.esJson(linea))
        assertEquals("@JsonBot: añadido. Conecta Telegram para traer su catálogo.", esperar { Bots.anadirJson(linea) })
        assertEquals(listOf("JsonBot"), Bots.usuarios())
        assertTrue(Bots.tieneApi("jsonbot"))
        // queFalta names the connection step, since no Telegram session exists in the test.
        assertEquals("Conecta tu Telegram en Ajustes → Cuenta → Conexiones", Bots.queFalta("JsonBot"))
    }

    /** El JSON especial entra sin credenciales; con la contraseña buena se descifran y el bot queda con su API. */
    @Test
    fun anadeEspecialYPoneLaContrasena() {
        prepararTelegram()
        val sal = "a1b2c3d4e5f60718"
        val llave = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec("buena".toCharArray(),
            "PlayerStream|especial|".toByteArray() + sal.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), 300_000, 256)).encoded
        // The derived key, in base64, encrypts the credentials; only the «datos» field of the
        // result goes into the bot's JSON.
        val datos = Cuenta.cifrar(Base64.encodeToString(llave, Base64.NO_WRAP),
            JSONObject().put("api_id", 12348).put("api_hash", hash).put("marca", "m1")).getString("datos")
        val especial = JSONObject().put("addon", "Bot").put("bot", "EspecialBot")
            .put("telegram_cifrado", JSONObject().put("sal", sal).put("datos", datos))
        assertEquals("@EspecialBot: añadido. Pulsa su rueda y pon la contraseña.", esperar { Bots.anadirJson(especial.toString()) })
        assertEquals("Falta su contraseña: pulsa su rueda." to true, Bots.estadoDe("EspecialBot"))

        // A wrong password throws IllegalStateException and leaves the bot without an API.
        val mala = assertThrows(IllegalStateException::class.java) { esperar { Bots.ponerContrasena("EspecialBot", "mala") } }
        assertEquals("Esa contraseña no vale.", mala.message)
        assertFalse(Bots.tieneApi("EspecialBot"))
        assertEquals("@EspecialBot: añadido. Conecta Telegram para traer su catálogo.", esperar { Bots.ponerContrasena("EspecialBot", "buena") })
        assertTrue(Bots.tieneApi("EspecialBot"))
    }

    private fun zip(destino: File, vararg ficheros: Pair<String, String>) = destino.also { f ->
        ZipOutputStream(f.outputStream()).use { z ->
            for ((nombre, texto) in ficheros) { z.putNextEntry(ZipEntry(nombre)); z.write(texto.toByteArray(Charsets.ISO_8859_1)); z.closeEntry() }
        }
    }

    /** Un catálogo se instala en la carpeta del bot sin sacar nada fuera; uno sin catalogo.json no toca el instalado. */
    @Test
    fun instalaElCatalogo() {
        prepararTelegram()
        esperar { Bots.anadirJson("""{"addon":"Bot","bot":"CatalogoBot","telegram":{"api_id":"12349","api_hash":"$hash"}}""") }
        assertTrue(Bots.estadoDe("CatalogoBot").first.startsWith("Sin catálogo todavía"))
        val bots = File(RuntimeEnvironment.getApplication().filesDir, "bots")

        // Of the four entries only catalogo.json and titulos.db end up in the folder:
        // «../fuera.txt» does not land in bots, and «sub/base.db» is left out.
        Bots.instalar("CatalogoBot", zip(File(bots, "a.zip"), "catalogo.json" to """{"version":"7","fecha":"1 de mayo"}""",
            "../fuera.txt" to "x", "sub/base.db" to "x", "titulos.db" to "x"))
        assertEquals("Catálogo del 1 de mayo" to false, Bots.estadoDe("CatalogoBot"))
        // The install goes to exactly one folder whose name starts with «catalogo_».
        val carpeta = bots.listFiles { f -> f.isDirectory && f.name.startsWith("catalogo_") }!!.single()
        assertEquals(setOf("catalogo.json", "titulos.db"), carpeta.list()!!.toSet())
        assertFalse(File(bots, "fuera.txt").exists())

        // A zip without catalogo.json throws, and both the status and the installed titulos.db
        // stay as they were.
        assertThrows(Exception::class.java) { Bots.instalar("CatalogoBot", zip(File(bots, "b.zip"), "titulos.db" to "y")) }
        assertEquals("Catálogo del 1 de mayo" to false, Bots.estadoDe("CatalogoBot"))
        assertEquals("x", File(carpeta, "titulos.db").readText())
    }

    /** La limpieza se lleva los zips y carpetas a medias viejos y los catálogos de bots que ya no están. */
    @Test
    fun sobrantes() {
        prepararTelegram()
        esperar { Bots.anadirJson("""{"addon":"Bot","bot":"SobraBot","telegram":{"api_id":"12350","api_hash":"$hash"}}""") }
        val bots = File(RuntimeEnvironment.getApplication().filesDir, "bots")
        Bots.instalar("SobraBot", zip(File(bots, "a.zip"), "catalogo.json" to "{}"))
        val vivo = bots.listFiles { f -> f.name.startsWith("catalogo_") }!!.single()
        val muerto = File(bots, "catalogo_999").apply { mkdirs() }
        val nuevo = File(bots, "catalogo_998.nuevo").apply { mkdirs() }
        // All four get the same modification time, 1,000 ms.
        listOf(vivo, muerto, nuevo, File(bots, "a.zip")).forEach { it.setLastModified(1_000L) }
        // With 500 as the second argument the zip and the «.nuevo» folder are returned but not
        // catalogo_999; with 2,000 it is returned as well. The live bot's folder is never
        // returned.
        assertEquals(setOf(File(bots, "a.zip"), nuevo), Bots.sobrantes(2_000L, 500L).toSet())
        assertEquals(setOf(File(bots, "a.zip"), nuevo, muerto), Bots.sobrantes(2_000L, 2_000L).toSet())
    }

    /** Los enlaces de una película salen de la base de su catálogo instalado: cada fichero entero (sus partes juntas) es uno. */
    @Test
    fun daLosEnlacesDelCatalogo() {
        prepararTelegram()
        esperar { Bots.anadirJson("""{"addon":"Bot","bot":"EnlacesBot","telegram":{"api_id":"12352","api_hash":"$hash"}}""") }
        val base = File(RuntimeEnvironment.getApplication().cacheDir, "biblioteca.db")
        // A minimal schema: film 597 stored in two parts inserted out of order, plus a second copy
        // at 720p.
        SQLiteDatabase.openOrCreateDatabase(base, null).use { db ->
            listOf(
                "CREATE TABLE pelicula (id INTEGER, tmdb_id INTEGER, titulo TEXT, anio INTEGER, lang_info TEXT)",
                "CREATE TABLE pelicula_archivo (pelicula_id INTEGER, nombre_archivo TEXT, peso TEXT, resolucion TEXT, orden INTEGER)",
                "CREATE TABLE copia (id INTEGER, pelicula_id INTEGER, indice INTEGER)",
                "CREATE TABLE copia_archivo (copia_id INTEGER, nombre_archivo TEXT, peso TEXT, resolucion TEXT, orden INTEGER)",
                "CREATE TABLE serie (id INTEGER, tmdb_id INTEGER, titulo TEXT, anio INTEGER, lang_info TEXT)",
                "CREATE TABLE temporada (id INTEGER, numero INTEGER)",
                "CREATE TABLE capitulo (serie_id INTEGER, temporada_id INTEGER, temporada INTEGER, episodio INTEGER, nombre_archivo TEXT, peso TEXT, resolucion TEXT, orden INTEGER)",
                "INSERT INTO pelicula VALUES (1, 597, 'Titanic', 1997, '')",
                "INSERT INTO pelicula_archivo VALUES (1, 'Titanic.1080p.mkv.002', '1.5 GB', '1080p', 2), (1, 'Titanic.1080p.mkv.001', '1.5 GB', '1080p', 1)",
                "INSERT INTO copia VALUES (7, 1, 0)",
                "INSERT INTO copia_archivo VALUES (7, 'Titanic.720p.mkv', '1 GB', '720p', 1)",
            ).forEach { db.execSQL(it) }
        }
        val bots = File(RuntimeEnvironment.getApplication().filesDir, "bots")
        Bots.instalar("EnlacesBot", zip(File(bots, "a.zip"), "catalogo.json" to """{"grupos":[{"base":"biblioteca.db"}]}""",
            "biblioteca.db" to String(base.readBytes(), Charsets.ISO_8859_1)))

        val enlaces = Bots.enlaces("pelicula", "597", null, null)
        // The parts «.001» and «.002» come back as one link named without the part suffix, and the
        // resolution is upper-cased; the 1080p file is listed before the 720p copy.
        assertEquals(listOf("Titanic.1080p.mkv" to "1080P", "Titanic.720p.mkv" to "720P"), enlaces.map { it.fichero to it.resolucion })
        assertTrue(enlaces.all { Bots.es(it) })
        // A tmdb id with no film in the base gives an empty list.
        assertTrue(Bots.enlaces("pelicula", "598", null, null).isEmpty())
        // Pedirle las partes al bot necesita su chat: sin Telegram conectado se dice qué falta.
        assertEquals("Conecta tu Telegram en Ajustes → Cuenta → Conexiones para ver.",
            assertThrows(FalloBot::class.java) { esperar { Bots.conseguir(enlaces.first()) } }.message)
    }
}
