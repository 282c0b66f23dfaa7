/*
 * Tests, under Robolectric, how shared and followed collections talk to an account's server. The
 * two network tests share one pattern: prepare a profile, start a ServidorLocal with canned
 * routes, and store an account that points at it with cuentaEn. They then change collections
 * through Catalogos and poll with hastaQue until the background work has landed. The last test
 * checks only Compartir's code parsing and display, with no server.
 */
package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Datos
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompartirRedTest {
    /**
     * Stores the account of user "ana", token "t1", whose servidor field is the local server's
     * url, so Catalogos' requests reach s.
     */
    private fun cuentaEn(s: ServidorLocal) =
        Datos.guardarYa("cuenta", JSONObject().put("usuario", "ana").put("token", "t1").put("servidor", s.url))

    /** Saving a shared collection uploads its definition to the account's server and takes the code the server gives. */
    @Test
    fun loCompartidoSubeYTomaSuCodigo() {
        prepararPerfil("comparte")
        ServidorLocal().use { s ->
            s.rutas["/compartidas/guardar"] = { 200 to """{"codigo":"xyz234","version":2}""" }
            cuentaEn(s)
            val conf = Catalogos.leer()
            val col = Catalogos.nuevaColeccion().apply { nombre = "Mías"; compartida = Compartida("ABC234", "publica", "ana") }
            conf.colecciones.add(col)
            Catalogos.guardar(conf)
            // The upload happens in the background, so this runs the main looper until the new
            // code shows up, returning false after Anfitrion.PLAZO.
            assertTrue(hastaQue { Catalogos.leer().coleccion(col.id)?.compartida?.codigo == "XYZ234" })
            // single() also fails unless exactly one POST body reached the server.
            val cuerpo = JSONObject(s.cuerpos.single())
            assertEquals("ABC234", cuerpo.getString("codigo"))
            assertEquals("Mías", cuerpo.getJSONObject("definicion").getString("nombre"))
        }
    }

    /** Opening a profile's catalogues brings followed pieces up to date: a new version replaces the copy, a 404 marks it withdrawn. */
    @Test
    fun loSeguidoSePoneAlDia() {
        prepararPerfil("sigue")
        ServidorLocal().use { s ->
            s.rutas["/c/QWE234"] = { 200 to """{"codigo":"QWE234","tipo":"coleccion","nombre":"De Ana","creador":"ana",
                "visibilidad":"publica","version":3,"definicion":{"nombre":"De Ana v3","tipo":"pelicula","manual":["movie/603"]}}""" }
            // A 404 for this code is the withdrawn case checked through retirada.
            s.rutas["/c/GON234"] = { 404 to """{"error":"No hay"}""" }
            cuentaEn(s)
            val conf = Catalogos.leer()
            for (codigo in listOf("QWE234", "GON234"))
                // Both followed copies start at version 1, below the version 3 the server reports
                // for QWE234.
                conf.colecciones.add(Catalogos.nuevaColeccion().apply { nombre = codigo; seguida = Seguida(codigo, 1, "ana") })
            Catalogos.guardar(conf)
            // The update runs when a profile's catalogues are opened, so the data is cleared and
            // the profile switched away and back to trigger it.
            Datos.vaciar()
            Ajustes.cargar("otro"); Catalogos.leer()
            Ajustes.cargar("sigue"); Catalogos.leer()
            fun seguida(codigo: String) = Catalogos.leer().colecciones.first { it.seguida?.codigo == codigo }
            assertTrue(hastaQue { seguida("QWE234").nombre == "De Ana v3" && seguida("GON234").seguida!!.retirada })
            // The manual list comes from the server's definition, replacing the copy's.
            assertEquals(listOf("movie/603"), seguida("QWE234").manual)
        }
    }

    /** Codes are typed or pasted as links: read without the look-alike letters, shown as ABC-XYZ. */
    @Test
    fun codigos() {
        // Spaces are trimmed, letters upper-cased and the hyphen dropped.
        assertEquals("ABC234", Compartir.leerCodigo(" abc-234 "))
        assertEquals("ABC234", Compartir.leerCodigo(Compartir.enlace("ABC234") + "?x=1"))
        // Rejected because it contains look-alike characters.
        assertNull(Compartir.leerCodigo("ABC1O4"))
        // A link on another host gives no code.
        assertNull(Compartir.leerCodigo("https://otra.example/ABC234"))
        assertEquals("ABC-234", Compartir.mostrar("ABC234"))
    }
}
