package com.zaldetec.nativa.datos

import java.security.SecureRandom
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.util.encoders.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Los planes: solo vale lo firmado con la llave oficial, y las pruebas y el reloj no se saltan. */
@RunWith(RobolectricTestRunner::class)
class PlanesTest {
    /** Un plan firmado, pero con una llave que no es la oficial. */
    private fun firmadoPorOtro(cuerpo: String): JSONObject {
        val llave = Ed25519PrivateKeyParameters(SecureRandom())
        val bytes = cuerpo.toByteArray()
        val firma = Ed25519Signer().run { init(true, llave); update(bytes, 0, bytes.size); generateSignature() }
        return JSONObject().put("datos", cuerpo).put("firma", Base64.toBase64String(firma))
    }

    /** Planes.alDia: sin firma queda «de antes»; un plan firmado por otra llave se ignora; con otro servidor de cuentas, Lite. */
    @Test fun soloValeElPlanFirmadoConLaLlaveOficial() {
        Banco.almacenLimpio()
        var respuesta = JSONObject()
        Banco.Servidor { 200 to respuesta }.use { s ->
            Banco.cuenta(s.url)
            Banco.correr { Planes.alDia() }
            assertEquals("/plan", s.pedidos.single().ruta)
            assertTrue(Planes.sabidoDe(Cuenta.guardada()!!)); assertNull(Planes.sabido()?.plan)
            respuesta = JSONObject().put("plan_firmado", firmadoPorOtro("""{"v":1,"tipo":"plan","cuenta":7,"plan":"ultimate","emitido":1}"""))
            Banco.correr { Planes.alDia() }
            assertFalse(Datos.leer("plan").has("firmado"))
            assertEquals("lite", Planes.ahora().plan)
        }
    }

    /** La prueba acabada (más la gracia) cae a su plan de después; con el reloj atrasado, el plan se pausa. */
    @Test fun laPruebaYElRelojNoSeSaltan() {
        val finMs = 1_000_000_000L
        val enPrueba = PlanSabido("premium", planHasta = finMs / 1000, enPrueba = true, despues = "lite")
        assertEquals("premium", ReglasPlan.limites(true, false, enPrueba, null, finMs + ReglasPlan.GRACIA).plan)
        assertEquals("lite", ReglasPlan.limites(true, false, enPrueba, null, finMs + ReglasPlan.GRACIA + 1).plan)
        val deVerdad = PlanSabido("premium", planHasta = 10 * finMs)
        assertEquals(ReglasPlan.EN_PAUSA, ReglasPlan.limites(true, false, deVerdad, null, finMs, horaServidor = 2 * finMs).plan)
        assertEquals(ReglasPlan.LITE, ReglasPlan.limites(true, false, null, null, finMs, horaServidor = finMs))
    }
}
