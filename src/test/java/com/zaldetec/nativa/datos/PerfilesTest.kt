/*
 * Checks profile handling: with an empty store, Perfiles.cargar yields a single profile called
 * Principal. After a second profile and its ajustes_p2 record are written, entering that profile
 * loads the record into Ajustes and marks it as this device's profile.
 */
package com.zaldetec.nativa.datos

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Los perfiles: sin ninguno se crea el principal; entrar en uno trae sus ajustes y lo apunta en el aparato. */
@RunWith(RobolectricTestRunner::class)
class PerfilesTest {
    @Test fun sinPerfilesSeCreaElPrincipalYSeEntraEnOtro() {
        Banco.almacenLimpio()
        Perfiles.cargar()
        assertEquals(listOf("Principal"), Perfiles.lista.map { it.nombre })
        Datos.vaciar()
        // Reuses the stored Principal entry unchanged, so the rewritten list keeps it first and
        // the new profile last, which is what lista.last() picks.
        val principal = Datos.leer("perfiles").getJSONArray("perfiles").getJSONObject(0)
        Datos.guardarYa("perfiles", JSONObject().put("perfiles", JSONArray().put(principal)
            .put(JSONObject().put("id", "p2").put("nombre", "Niños").put("orden", 1))), true)
        Datos.guardarYa("ajustes_p2", JSONObject().put("velocidad", 1.5), true)
        Perfiles.cargar()
        Perfiles.entrar(Perfiles.lista.last())
        assertEquals(1.5, Ajustes.numero("velocidad", 1.0), 0.0)
        assertEquals("p2", Perfiles.elDeEsteAparato()?.id)
    }
}
