/*
 * Wraps twelve composable calls in one two-argument function object. A constructor stores a
 * selector, an int and two captured values. Each invoke casts the caller's two arguments to a
 * Composer and an Int, casts the captured values to the types the chosen branch needs, and
 * forwards everything. The captured values sit in the untyped first and second fields, so whoever
 * builds the object must store types that match the branch classId picks. A mismatch shows up only
 * at invoke time, as a failed cast.
 */
package com.zaldetec.nativa.pantallas

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import com.zaldetec.nativa.addons.EnlaceSuelto
import com.zaldetec.nativa.catalogo.Compartir
import com.zaldetec.nativa.catalogo.Filtros
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Vista
import org.json.JSONObject

// Despacha a la recomposición elegida por classId.
class FichaLambda40 : (Any?, Any?) -> Any? {
    /**
     * Selects the branch in invoke: 0 to 10 each have their own call, and every other value,
     * negative ones included, falls through to seccionesTitulo.
     */
    val classId: Int
    val second: Any?
    val first: Any?
    val flags: Int

    /**
     * Arguments come in the order flags, selector, second, first. For example, FichaLambda40(0, 6,
     * leida, "x") stores classId 6, first "x" and second leida, so invoke calls
     * compartirLeida(leida, "x", 0, composer, int).
     */
    constructor(i: Int, i1: Int, o: Any?, s: String) {
        classId = i1
        second = o
        first = s
        flags = i
    }

    /**
     * Arguments come in the order first, second, flags, selector, so the captured values keep the
     * order given; either constructor leaves all four fields set.
     */
    constructor(o: Any?, o1: Any?, i: Int, i1: Int) {
        classId = i1
        first = o
        second = o1
        flags = i
    }

    /**
     * In every branch o must be a Composer and o1 an Int; a null or any other type makes the cast
     * throw before the target runs, and the target's result is returned as is.
     */
    override fun invoke(o: Any?, o1: Any?): Any? {
        return when (classId) {
            0 -> {
                val s = first as String
                val filter = second as ColorFilter
                val composer = o as Composer
                val intValue = o1 as Int
                fichaIconoConFiltro(s, filter, flags, composer, intValue)
            }
            1 -> {
                val function = second as Function2<*, *, *>
                val composer = o as Composer
                val intValue = o1 as Int
                // Only this branch passes first without a cast, so it is the one branch that
                // accepts any value in first, null included.
                ajustesSeccion(first, function, flags, composer, intValue)
            }
            2 -> {
                val app = first as App
                val context = second as Context
                val composer = o as Composer
                val intValue = o1 as Int
                ajustesConContexto(app, context, flags, composer, intValue)
            }
            3 -> {
                val app = first as App
                val addon = second as FilaDeAddon
                val composer = o as Composer
                val intValue = o1 as Int
                bibliotecaFilaAddon(app, addon, flags, composer, intValue)
            }
            4 -> {
                val app = first as App
                val json = second as JSONObject
                val composer = o as Composer
                val intValue = o1 as Int
                bibliotecaResultado(app, json, flags, composer, intValue)
            }
            5 -> {
                val app = first as App
                val suelto = second as EnlaceSuelto
                val composer = o as Composer
                val intValue = o1 as Int
                bibliotecaEnlaceSuelto(app, suelto, flags, composer, intValue)
            }
            6 -> {
                // Here and in branch 7, second is cast before first, which only changes which cast
                // fails first when both fields hold the wrong types.
                val leida = second as Compartir.Leida
                val s = first as String
                val composer = o as Composer
                val intValue = o1 as Int
                compartirLeida(leida, s, flags, composer, intValue)
            }
            7 -> {
                val filtros = second as Filtros
                val s = first as String
                val composer = o as Composer
                val intValue = o1 as Int
                compartirFiltros(filtros, s, flags, composer, intValue)
            }
            8 -> {
                val explorar = first as FiltrosExplorar
                val function = second as Function1<*, *>
                val composer = o as Composer
                val intValue = o1 as Int
                explorarFiltros(explorar, function, flags, composer, intValue)
            }
            9 -> {
                val obra = first as Obra
                val json = second as JSONObject
                val composer = o as Composer
                val intValue = o1 as Int
                inicioObra(obra, json, flags, composer, intValue)
            }
            10 -> {
                val app = first as App
                val vista = second as Vista
                val composer = o as Composer
                val intValue = o1 as Int
                principalVista(app, vista, flags, composer, intValue)
            }
            else -> {
                // Reached for classId 11 or any value outside 0 to 10, so a wrong selector still
                // runs here and fails only if first is not a String or second is not a Color.
                val s = first as String
                val color = second as Color
                val composer = o as Composer
                val intValue = o1 as Int
                seccionesTitulo(s, color, flags, composer, intValue)
            }
        }
    }
}
