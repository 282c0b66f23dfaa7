/*
 * Holds the header state for the work on screen as Compose state, and filters every read and write
 * of obra through Parental.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.catalogo.Logo
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.datos.Parental
import org.json.JSONObject

class Cabecera {
    private var suya by mutableStateOf<Obra?>(null)

    var coleccion by mutableStateOf<Pair<String, String>?>(null)
    var ficha by mutableStateOf<JSONObject?>(null)
    var logo by mutableStateOf<Logo?>(null)
    var trailer by mutableStateOf<String?>(null)
    var volver = false

    // obra que se mira ahora; si Parental no la permite, vale null
    var obra: Obra?
        get() = suya?.takeIf { Parental.permitida(it) }
        set(v) {
            // A work that Parental rejects is ignored, keeping the previous one and its coleccion.
            // Null is still accepted, and every accepted value clears coleccion.
            if (v != null && !Parental.permitida(v)) return
            suya = v
            coleccion = null
        }
}
