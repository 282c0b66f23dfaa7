/*
 * Holds six captured slots plus a classId and acts as a two-argument function taking a Composer
 * and the Int change flags. Invocation casts each slot to the type the chosen branch expects and
 * forwards the slots with the Composer. The typed constructor fixes classId to 1 and fills the
 * slots for the EnTele branch. The general constructor stores the slots in the order given.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import com.zaldetec.nativa.datos.Actualizaciones
import com.zaldetec.nativa.datos.Traslado
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.FilasArriba
import com.zaldetec.nativa.ui.Medidas
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class InicioLambda86 : Function2<Any?, Any?, Any?> {
    val classId: Int
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Any?
    val fifth: Any?
    val sixth: Any?

    constructor(json: JSONObject, text: String, app: App, secondText: String, thirdText: String,
            extraJson: JSONObject) {
        // Stores secondText in third and app in fourth, matching branch 1, which reads third as
        // String and fourth as App.
        this.classId = 1
        this.first = json
        this.second = text
        this.fourth = app
        this.third = secondText
        this.fifth = thirdText
        this.sixth = extraJson
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (classId) {
            0 -> cabeceraContent(first as ColumnScope, second as HuecoCabecera,
                third as FilasArriba, fourth as App, fifth as Ref.ObjectRef<*>, sixth as Cabecera, p1 as Composer, p2 as Int)
            // Passes fourth before third, so the helper receives the app before secondText even
            // though the fields hold them the other way round.
            1 -> EnTele.dichoContent(first as JSONObject, second as String,
                fourth as App, third as String, fifth as String, sixth as JSONObject, p1 as Composer, p2 as Int)
            2 -> actualizacionesContent(first as Actualizaciones, second as MutableState<*>,
                third as MutableState<*>, fourth as MutableState<*>, fifth as MutableState<*>, sixth as MutableState<*>, p1 as Composer,
                p2 as Int)
            3 -> trasladoPreguntaContent(first as Traslado.Pregunta, second as MutableState<*>,
                third as MutableState<*>, fourth as App, fifth as Traslado, sixth as Ref.BooleanRef, p1 as Composer, p2 as Int)
            else -> editorAvatarLayoutContent(first as Medidas, second as ComposableLambdaImpl,
                third as ComposableLambdaImpl, fourth as ComposableLambdaImpl, fifth as ScrollState,
                sixth as ComposableLambdaImpl, p1 as Composer, p2 as Int)
        }
    }

    /**
     * Slot types must match the branch for classId; for example, id 2 needs five MutableState
     * values in second through sixth.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, fifth: Any?, sixth: Any?, classId: Int) {
        this.classId = classId
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
        this.fifth = fifth
        this.sixth = sixth
    }
}
