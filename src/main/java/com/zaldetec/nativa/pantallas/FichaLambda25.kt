/*
 * Holds a kind and five untyped slots, and each no-argument call casts the slots back and calls
 * one of fourteen functions chosen by kind. Each typed constructor fixes kind and stores its
 * arguments in its own slot order, and the matching branch of invoke reads them back in the order
 * its target expects, so a constructor and its branch must change together. The generic
 * constructors let the caller pick kind and slot contents, and a wrong combination only shows up
 * as a ClassCastException when invoked.
 */
package com.zaldetec.nativa.pantallas

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.catalogo.OfertaCatalogos
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.datos.Mantenimiento
import com.zaldetec.nativa.datos.Perfil
import com.zaldetec.nativa.datos.Traslado
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class FichaLambda25 : Function0<Any?> {
    /**
     * These are vars only so the private constructor body can assign them; nothing in this class
     * writes them afterwards.
     */
    private var kind: Int = 0
    /**
     * Despite its name, app is not always an App: kinds 6, 9 and 12 read a MutableState from it
     * and kind 4 reads a Medidas.
     */
    private var app: Any? = null
    private var first: Any? = null
    private var second: Any? = null
    private var third: Any? = null
    private var fourth: Any? = null

    /**
     * Every other constructor delegates here, making this the single place where kind and the
     * slots are filled.
     */
    private constructor(
        kind: Int,
        app: Any?,
        first: Any?,
        second: Any?,
        third: Any?,
        fourth: Any?,
    ) {
        this.kind = kind
        this.app = app
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    /**
     * For kind 11, conf goes to first, extra to second, text to third and label to fourth, and
     * invoke calls ColeccionDentroKt with conf, text, app, label, extra.
     */
    constructor(
        conf: ColeccionConf,
        text: String,
        app: App,
        label: String,
        extra: String,
    ) : this(11, app, conf, extra, text, label)

    /**
     * Casting app to Any? makes only the private constructor applicable, so this delegates there
     * rather than to itself; the caller chooses kind and must supply slots whose types match that
     * branch.
     */
    constructor(
        kind: Int,
        app: App,
        first: Any?,
        second: Any?,
        third: Any?,
        fourth: Any?,
    ) : this(
        kind = kind,
        app = app as Any?,
        first = first,
        second = second,
        third = third,
        fourth = fourth,
    )

    /**
     * For kind 5, catalogos, item, text and label fill first to fourth in order, and invoke passes
     * them with app placed between text and label.
     */
    constructor(
        catalogos: ConfCatalogos,
        item: OfertaCatalogos.Item,
        text: String,
        app: App,
        label: String,
    ) : this(5, app, catalogos, item, text, label)

    /**
     * For kind 2, callback is stored in second and function in third, the reverse of their
     * parameter order, and invoke swaps them back when calling EnTeleEnviarCanal3.
     */
    constructor(
        app: App,
        tele: EnTele.Tele,
        function: Function1<*, *>,
        payload: JSONObject,
        callback: Function0<*>,
    ) : this(2, app, tele, callback, function, payload)

    /**
     * For kind 1, extra and payload go to first and second, text and label to third and fourth,
     * and invoke passes app, text, label, extra, payload.
     */
    constructor(
        app: App,
        text: String,
        label: String,
        extra: String,
        payload: JSONObject,
    ) : this(1, app, extra, payload, text, label)

    /**
     * Caller-chosen kind with app typed as App and second typed as MutableState; the other slots
     * stay unchecked until invoke casts them.
     */
    constructor(
        first: Any?,
        app: App,
        second: MutableState<*>,
        third: Any?,
        fourth: Any?,
        kind: Int,
    ) : this(kind, app, first, second, third, fourth)

    /**
     * Fully untyped form, where app can hold any value such as the Medidas or MutableState that
     * kinds 4, 6 and 9 read there.
     */
    constructor(
        first: Any?,
        second: Any?,
        app: Any?,
        third: Any?,
        fourth: Any?,
        kind: Int,
    ) : this(kind, app, first, second, third, fourth)

    /**
     * For kind 12, the MutableState passed as app lands in the app slot and context in first, and
     * invoke passes text, label, context, second, app in that order.
     */
    constructor(
        text: String,
        label: String,
        context: Context,
        second: MutableState<*>,
        app: MutableState<*>,
    ) : this(12, app, context, second, text, label)

    /**
     * Any kind above 12 or below 0 falls through to the PerfilesKt branch, which expects an App,
     * two Perfil values, a MutableState and a MutableIntState.
     */
    override fun invoke(): Any? =
        when (kind) {
            // Kind 0 is reached only through a generic constructor, with first a TrailerFondo and
            // second a Function0.
            0 ->
                FichaKt.lambdaTrailerFondo(
                    first as TrailerFondo,
                    second as Function0<*>,
                    app as App,
                    third as String,
                    fourth as String,
                )

            1 ->
                EnTeleAtender1Dicho1.lambdaFichasConLupa_igualQueBusqueda(
                    app as App,
                    third as String,
                    fourth as String,
                    first as String,
                    second as JSONObject,
                )

            2 ->
                EnTeleEnviarCanal3.lambdaTodos_Todas(
                    app as App,
                    first as EnTele.Tele,
                    third as Function1<*, *>,
                    fourth as JSONObject,
                    second as Function0<*>,
                )

            3 ->
                EnvioDlnaEnviarDeSiempre1.lambdaEviarDeSiempre_primerClic(
                    app as App,
                    first as EnTeleDlna.TeleDlna,
                    second as QueVer,
                    third as Enlace,
                    fourth as EnvioDlna.Envio,
                )

            4 ->
                ExplorarKt.lambdaControlesRapidos_ambasPresentes(
                    first as FiltrosExplorar,
                    second as EstadoExplorar,
                    app as Medidas,
                    third as CoroutineScope,
                    fourth as MutableState<*>,
                )

            5 ->
                AjustesCatalogosKt.lambdaBloqueInventario_ponleMuchosDentroDelFormulario(
                    first as ConfCatalogos,
                    second as OfertaCatalogos.Item,
                    third as String,
                    app as App,
                    fourth as String,
                )

            6 ->
                AjustesKt.lambdaFnPantallasActualizador_Composable(
                    first as Cuenta,
                    second as LinkedHashMap<*, *>,
                    app as MutableState<*>,
                    third as MutableState<*>,
                    fourth as MutableState<*>,
                )

            7 ->
                AjustesKt.lambdaFn6Llaves0orPestañaOcultaNoCrashea(
                    app as App,
                    first as MutableState<*>,
                    second as Mantenimiento,
                    third as String,
                    fourth as MutableState<*>,
                )

            // fourth must be a Ref.BooleanRef, a mutable Boolean holder, so the called function
            // and whoever kept that reference see the same flag.
            8 ->
                AjustesKt.lambdaFn7EscuchadoAhora_ConAutomaticoElControlEnRojo(
                    first as MutableState<*>,
                    app as App,
                    second as MutableState<*>,
                    third as Traslado,
                    fourth as Ref.BooleanRef,
                )

            // Here all five slots, app included, must hold MutableState values, or the casts
            // throw.
            9 ->
                AjustesUsenetKt.lambdaReintentar_runBlocking(
                    first as MutableState<*>,
                    second as MutableState<*>,
                    app as MutableState<*>,
                    third as MutableState<*>,
                    fourth as MutableState<*>,
                )

            10 ->
                AjustesUsenetKt.lambdaGuardar11_grupos(
                    first as ClavePendiente,
                    app as App,
                    second as MutableState<*>,
                    third as MutableState<*>,
                    fourth as MutableState<*>,
                )

            11 ->
                ColeccionDentroKt.lambdaVerLibre_avanzaAlSiguienteSiHayCola(
                    first as ColeccionConf,
                    third as String,
                    app as App,
                    fourth as String,
                    second as String,
                )

            12 ->
                EditorAvatarKt.lambdaProbador_cropsBoxInicialValeIgualParaNoSaltar(
                    third as String,
                    fourth as String,
                    first as Context,
                    second as MutableState<*>,
                    app as MutableState<*>,
                )

            else ->
                PerfilesKt.lambdaElegirPerfil_preferirBordegas(
                    app as App,
                    first as Perfil,
                    second as Perfil,
                    third as MutableState<*>,
                    fourth as MutableIntState,
                )
        }
}
