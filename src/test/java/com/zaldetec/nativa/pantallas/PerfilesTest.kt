package com.zaldetec.nativa.pantallas

import android.view.KeyEvent
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Perfil
import com.zaldetec.nativa.datos.Perfiles
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class PerfilesTest {
    @After fun fin() = AppEnMarcha.olvidar()

    /**
     * «¿Quién va a ver?» with three profiles on the free plan (two allowed): the third is blocked, the
     * second asks for the PIN and enters only with the right one.
     */
    @Test
    fun quienVeConBloqueadoYPin() {
        val a = AppEnMarcha()
        val perfiles = listOf(Perfil("pa", "Ana", orden = 0), Perfil("pb", "Bea", orden = 1, pinEntrar = true), Perfil("pc", "Carla", orden = 2))
        Datos.guardarYa("perfiles", JSONObject().put("perfiles", JSONArray(perfiles.map { it.json() })))
        Perfiles.cargar()
        Comunes.poner("pin_parental", "4321")
        seguirAlArrancar(a.app)
        a.esperar { assertEquals("quien", a.app.suelta) }

        a.pulsar("Carla")
        a.esperar { assertEquals("Este perfil está bloqueado: disponible con Lite+.", a.app.aviso?.first) }
        assertEquals("quien", a.app.suelta)

        a.pulsar("Bea")
        a.esperar { assertEquals(1, a.app.capas.size) }
        escribir(a, "1111")
        a.esperar { assertEquals("PIN incorrecto.", a.app.aviso?.first) }
        assertEquals("quien", a.app.suelta)
        // The field stops taking keys after ENTER; OK on it opens it again.
        a.tecla(KeyEvent.KEYCODE_DPAD_CENTER)
        escribir(a, "4321")
        a.esperar { assertNull(a.app.suelta); assertEquals("pb", Perfiles.actual?.id); assertEquals(0, a.app.capas.size) }
    }

    /** The profile in the side bar opens the profiles menu; choosing another profile enters it. */
    @Test
    fun cambiarDePerfilDesdeElMenu() {
        val a = AppEnMarcha()
        Datos.guardarYa("perfiles", JSONObject().put("perfiles", JSONArray(listOf(Perfil("pa", "Ana", orden = 0), Perfil("pb", "Bea", orden = 1)).map { it.json() })))
        Perfiles.cargar()
        a.pulsar("Continuar en este dispositivo sin cuenta")
        a.pulsar("Ana")
        a.esperar { assertNull(a.app.suelta) }
        assertEquals("pa", Perfiles.actual?.id)
        a.pulsar("Perfil")
        a.esperar { assertEquals(1, a.app.capas.size) }
        a.pulsar("Bea")
        a.esperar { assertEquals("pb", Perfiles.actual?.id); assertEquals(0, a.app.capas.size) }
    }

    /** A new parental PIN: fewer than 4 digits is refused (and stay in the field); 4 digits are kept and the action goes on. */
    @Test
    fun pinNuevo() {
        val a = AppEnMarcha(sinCuenta = true)
        var creado = false
        a.app.pedirPinNuevo { creado = true }
        escribir(a, "12")
        a.esperar { assertEquals("El PIN va con 4 cifras o más.", a.app.aviso?.first) }
        assertNull(Comunes.clave("pin_parental"))
        // What was typed stays in the field: two more digits make four.
        a.tecla(KeyEvent.KEYCODE_DPAD_CENTER)
        escribir(a, "34")
        a.esperar { assertEquals("1234", Comunes.clave("pin_parental")); assertEquals(true, creado); assertEquals(0, a.app.capas.size) }
    }

    /** Types [pin] into the PIN field, once it takes keys, and ends with ENTER. */
    private fun escribir(a: AppEnMarcha, pin: String) {
        a.esperar { check(a.escribiendo()) }
        a.teclear(pin)
        a.tecla(KeyEvent.KEYCODE_ENTER)
    }
}
