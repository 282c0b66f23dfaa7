/*
 * Packs one of four composable contents into a single Function2 object. Each public constructor
 * fixes variante and spreads its arguments over the generic slots primero to quinto plus estado,
 * and invoke casts the slots back and calls the matching drawing function with the composer and
 * change flags it received. Each constructor and its invoke branch must agree on which slot holds
 * what. A mismatch shows up as a ClassCastException only when the content is composed, and casts
 * to generic types check only the raw class.
 */
package com.zaldetec.nativa.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.pantallas.ClavePendiente
import com.zaldetec.nativa.pantallas.ajustesCuentaContenido
import com.zaldetec.nativa.pantallas.seguimientoClaveContenido
import com.zaldetec.nativa.pantallas.telegramContenido
import org.json.JSONObject

/** Contenido composable con sus valores capturados; `variante` elige la función que lo dibuja. */
@Suppress("UNCHECKED_CAST")
class PiezasLambda5 private constructor(
    private val variante: Int,
    private val primero: Any?,
    private val segundo: Any?,
    private val app: App,
    private val marca: Boolean,
    private val tercero: Any?,
    private val cuarto: Any?,
    private val estado: MutableState<*>,
    private val quinto: Any?,
) : Function2<Composer, Int, Unit> {

    /**
     * Variant 1, account settings: cuenta goes to primero, alTerminar to segundo, estado2 to
     * tercero and estado3 to cuarto, while estado stays in estado and estado1 moves to quinto.
     */
    constructor(
        app: App,
        estado: MutableState<Boolean>,
        estado1: MutableState<Boolean>,
        estado2: MutableState<Boolean>,
        estado3: MutableState<*>,
        cuenta: Cuenta,
        marca: Boolean,
        alTerminar: () -> Unit,
    ) : this(1, cuenta, alTerminar, app, marca, estado2, estado3, estado, estado1)

    /**
     * Variant 0, the text field: etiqueta, dictado, coordenadas and activo fill primero to cuarto
     * in order, and estado1 is kept in quinto.
     */
    constructor(
        etiqueta: String,
        dictado: ManagedActivityResultLauncher<Intent, ActivityResult>,
        app: App,
        marca: Boolean,
        coordenadas: Array<LayoutCoordinates?>,
        activo: CampoActivoImpl,
        estado: MutableState<*>,
        estado1: MutableState<*>,
    ) : this(0, etiqueta, dictado, app, marca, coordenadas, activo, estado, estado1)

    /**
     * Variant 2 stores pendiente1 in tercero and texto1 in cuarto, which leaves quinto for
     * alTerminar.
     */
    constructor(
        texto: String,
        pendiente: ClavePendiente?,
        pendiente1: ClavePendiente?,
        texto1: String,
        app: App,
        alTerminar: () -> Unit,
        marca: Boolean,
        estado: MutableState<*>,
    ) : this(2, texto, pendiente, app, marca, pendiente1, texto1, estado, alTerminar)

    /**
     * Variant 3: datos, context and lista take segundo to cuarto, and lista1 goes to quinto after
     * estado.
     */
    constructor(
        texto: String,
        app: App,
        marca: Boolean,
        datos: JSONObject,
        context: Context,
        lista: List<*>,
        lista1: List<*>,
        estado: MutableState<*>,
    ) : this(3, texto, datos, app, marca, context, lista, estado, lista1)

    override fun invoke(composer: Composer, cambios: Int) {
        // Any variante other than 0, 1 or 2 falls to the telegram branch, and the public
        // constructors produce only 0 to 3.
        when (variante) {
            0 -> campoContenido(
                primero as String,
                segundo as ManagedActivityResultLauncher<Intent, ActivityResult>,
                app,
                marca,
                tercero as Array<LayoutCoordinates?>,
                cuarto as CampoActivoImpl,
                estado,
                quinto as MutableState<*>,
                composer,
                cambios,
            )
            // The arguments come back in the constructor's own order: estado, quinto, tercero and
            // cuarto restore estado, estado1, estado2 and estado3.
            1 -> ajustesCuentaContenido(
                app,
                primero as Cuenta,
                marca,
                segundo as () -> Unit,
                estado as MutableState<Boolean>,
                quinto as MutableState<Boolean>,
                tercero as MutableState<Boolean>,
                cuarto as MutableState<*>,
                composer,
                cambios,
            )
            2 -> seguimientoClaveContenido(
                primero as String,
                segundo as ClavePendiente?,
                tercero as ClavePendiente?,
                cuarto as String,
                app,
                quinto as () -> Unit,
                marca,
                estado,
                composer,
                cambios,
            )
            else -> telegramContenido(
                primero as String,
                app,
                marca,
                segundo as JSONObject,
                tercero as Context,
                cuarto as List<*>,
                quinto as List<*>,
                estado,
                composer,
                cambios,
            )
        }
    }
}
