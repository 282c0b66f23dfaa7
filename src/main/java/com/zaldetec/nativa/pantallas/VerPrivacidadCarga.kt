package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Cuenta

/** Trae el aviso de privacidad del servidor de cuentas y lo pone en el
 *  cuadro. Si el servidor no tiene aviso se dice así; si falla, se
 *  muestra el mensaje del error. */
internal suspend fun verPrivacidadCarga(servidor: String, texto: MutableState<String?>) {
        texto.value = try {
            // Null means the server has no notice. Only a thrown exception is treated as a
            // failure.
            Cuenta.privacidad(servidor)
                ?: "Este servidor de cuentas aún no tiene aviso de privacidad: pregúntaselo a quien lo lleva."
        } catch (e: Exception) {
            e.message ?: "No se ha podido traer."
        }
    }
