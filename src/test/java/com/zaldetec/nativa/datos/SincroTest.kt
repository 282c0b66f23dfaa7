package com.zaldetec.nativa.datos

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Una pasada de sincronización (Sincro.vuelta, la que lanza el vigilante) contra un servidor en 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class SincroTest {
    @Before fun limpio() = Banco.almacenLimpio()

    private val perfil = JSONObject().put("id", "p1").put("nombre", "Ana")

    /** Una cuenta ya sincronizada hasta [rev], con [progreso] en su copia y el perfil p1 aquí. */
    private fun sincronizada(url: String, rev: Int, progreso: JSONObject = JSONObject()) {
        Banco.cuenta(url)
        Datos.guardarYa("perfiles", JSONObject().put("perfiles", JSONArray().put(perfil)), true)
        val copia = JSONObject().put("perfiles", JSONObject()).put("progreso", progreso)
            .put("guardados", JSONObject()).put("ajustes", JSONObject()).put("preferencias", JSONObject())
        Datos.guardarYa("sincro", JSONObject().put("servidor", url).put("usuario", "ana").put("rev", rev)
            .put("copia", copia).put("epoca", "e1"), true)
    }

    private fun subidas(s: Banco.Servidor) =
        s.pedidos.filter { it.metodo == "POST" }.joinToString { it.cuerpo!!.getJSONArray("entradas").toString() }

    /** Baja lo nuevo desde su revisión y lo pone aquí; sube lo de aquí; lo rechazado no pasa a la copia. */
    @Test fun bajaSubeYDejaFueraLoRechazado() {
        Banco.Servidor { p ->
            200 to if (p.metodo == "GET") JSONObject().put("hasta", 4)
                .put("entradas", JSONArray().put(JSONArray("""["progreso","p1|tt2",{"pos":20,"cuando":60},60]""")))
            else JSONObject().put("rechazadas", JSONArray().put(JSONArray().put("progreso").put("p1|tt1")))
        }.use { s ->
            sincronizada(s.url, 3)
            Datos.guardarYa("progreso_p1", JSONObject().put("tt1", JSONObject().put("pos", 10).put("cuando", 50)), true)
            assertTrue(Banco.correr { Sincro.vuelta() })
            assertEquals("/datos?desde=3", s.pedidos.first().ruta)
            assertEquals(20, Datos.leer("progreso_p1").getJSONObject("tt2").getInt("pos"))
            assertTrue(subidas(s).contains("\"p1|tt1\""))
            val sincro = Datos.leer("sincro")
            assertEquals(4, sincro.getInt("rev"))
            val copia = sincro.getJSONObject("copia").getJSONObject("progreso")
            assertTrue(copia.has("p1|tt2")); assertFalse(copia.has("p1|tt1"))
            assertTrue(copia.toString(), sincro.getJSONObject("copia").getJSONObject("perfiles").has("p1"))
        }
    }

    /** Lo borrado aquí (con lápida) se borra en la cuenta; lo que falta aquí sin lápida se recupera. */
    @Test fun loBorradoAquiSeBorraYLoPerdidoVuelve() {
        Banco.Servidor { 200 to JSONObject().put("hasta", 5) }.use { s ->
            val fila = JSONObject().put("pos", 10).put("cuando", 50)
            sincronizada(s.url, 5, JSONObject().put("p1|tt0", fila).put("p1|tt9", fila))
            Datos.guardarYa("progreso_p1", JSONObject().put("tt0", fila), true)
            Datos.guardarYa("progreso_p1", JSONObject())  // se quita tt0: queda su lápida
            assertTrue(Lapidas.leer().containsKey("progreso|p1|tt0"))
            assertTrue(Banco.correr { Sincro.vuelta() })
            assertTrue(subidas(s), subidas(s).contains("""["progreso","p1|tt0",null"""))
            assertTrue(Datos.leer("progreso_p1").has("tt9"))
            assertFalse(Lapidas.leer().containsKey("progreso|p1|tt0"))
        }
    }

    /** El servidor dice 401: la cuenta queda caducada y se avisa. */
    @Test fun sesionCaducada() {
        var avisado = false
        Sincro.alCaducar = { avisado = true }
        Banco.Servidor { 401 to JSONObject().put("error", "token") }.use { s ->
            sincronizada(s.url, 3)
            Cuenta.caducada = false
            assertFalse(Banco.correr { Sincro.vuelta() })
            assertTrue(Cuenta.caducada); assertTrue(avisado)
        } 
        Sincro.alCaducar = null; Cuenta.caducada = false
    }

    /** Época nueva en el servidor: se aparta la copia y se vuelve a pedir todo desde 0. */
    @Test fun epocaNuevaEmpiezaDeCero() {
        Banco.Servidor { p -> 200 to JSONObject().put("hasta", 9).put("epoca", "e2") }.use { s ->
            sincronizada(s.url, 3)
            assertTrue(Banco.correr { Sincro.vuelta() })
            assertEquals(listOf("/datos?desde=3", "/datos?desde=0"), s.pedidos.filter { it.metodo == "GET" }.map { it.ruta })
            val sincro = Datos.leer("sincro")
            assertEquals("e2", sincro.getString("epoca")); assertEquals(9, sincro.getInt("rev"))
            assertNull(sincro.opt("entera"))
        }
    }
}
