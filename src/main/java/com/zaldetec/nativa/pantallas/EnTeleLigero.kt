package com.zaldetec.nativa.pantallas

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.pruebasPermitidas
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Dialogo
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto

/** El plan B: convertir el vídeo en el móvil a uno que pese menos antes de mandarlo a la tele. */
object EnTeleLigero {
    /** Pregunta si se convierte el vídeo. [yaLlegado] indica que la tele no ha podido con el
     *  vídeo original. Solo cuenta la primera decisión: convertir, cancelar o cerrar la capa. */
    fun preguntar(app: App, yaLlegado: Boolean, convertir: () -> Unit, quedarse: () -> Unit = { }) {
        // A one-element array acts as a mutable flag shared by the close handler and both buttons,
        // so only the first decision runs.
        val decidido = booleanArrayOf(false)
        val decidir = {
            if (!decidido[0]) {
                decidido[0] = true
                quedarse()
            }
        }
        app.encima("Convertir", decidir) {
            Dialogo(if (yaLlegado) "La tele no puede con este vídeo" else "Enviar convertido", 520f) {
                Texto(
                    if (yaLlegado) "Este móvil puede convertirlo a uno que pese menos. Gasta mucha batería, calienta el móvil y se ve con menos calidad."
                    else "El vídeo se convierte en este móvil a uno que pesa menos y va mejor por la wifi. Gasta mucha batería, calienta el móvil y se ve con menos calidad.",
                    15f,
                    Piel.TEXTO,
                )
                NavFila(nombre = "ligero", espacio = 12.dp) {
                    // The flag is set before closing, so if closing the layer runs decidir, it
                    // finds the flag set and does not also call quedarse.
                    Boton("Convertir", { if (!decidido[0]) { decidido[0] = true; app.cerrarEncima(); convertir() } }, Icons.Rounded.Tv, Estilo.BLANCO)
                    Boton("Cancelar", { if (!decidido[0]) { decidido[0] = true; app.cerrarEncima(); quedarse() } }, Icons.Rounded.Close, Estilo.CONTORNO)
                }
            }
        }
    }

    /** Fuerza el plan B cuando se permiten pruebas y la propiedad del sistema
     *  debug.playerstream.planb vale "1". */
    fun forzado(): Boolean = pruebasPermitidas() && try {
        // Read by reflection. Any failure, such as a missing class or method, counts as not
        // forced. This only runs when pruebasPermitidas() is true.
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, "debug.playerstream.planb") == "1"
    } catch (_: Throwable) { false }
}
