/*
 * Routes a text or switch change to one of thirty setter functions, each given the same captured
 * state and the new value. The id is fixed at construction. invoke casts the incoming argument to
 * the type that id's setter takes and forwards it together with the state.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState

/** Change callback writing into a captured state; [classId] picks which body runs. */
class AlCambiarEstado(
    private val classId: Int,
    private val state: MutableState<*>,
) : Function1<Any?, Any> {

    /**
     * Ids 0 to 28, except 27, expect a String. Id 27, every id from 29 up and any negative id
     * expect a Boolean, so passing the other kind throws ClassCastException inside invoke.
     */
    override fun invoke(arg: Any?): Any =
        when (classId) {
            // Example: an instance built with id 0 and called with "x" runs alCambiarNombre(state,
            // "x").
            0 -> alCambiarNombre(state, arg as String)

            1 -> alCambiarUsuario(state, arg as String)

            2 -> alCambiarClave(state, arg as String)

            3 -> alCambiarServidor(state, arg as String)

            // With id 4 the port text is forwarded as a String, such as "8080", without being
            // parsed to a number here.
            4 -> alCambiarPuerto(state, arg as String)

            5 -> alCambiarIdioma(state, arg as String)

            6 -> alCambiarRegion(state, arg as String)

            7 -> alCambiarCodigo(state, arg as String)

            8 -> alCambiarDireccion(state, arg as String)

            9 -> alCambiarBusqueda(state, arg as String)

            10 -> alCambiarUsuarioSeguimiento(state, arg as String)

            11 -> alCambiarClaveSeguimiento(state, arg as String)

            12 -> alCambiarIdTelegram(state, arg as String)

            13 -> alCambiarHashTelegram(state, arg as String)

            14 -> alCambiarTelefonoTelegram(state, arg as String)

            15 -> alCambiarCodigoTelegram(state, arg as String)

            16 -> alCambiarCanalTelegram(state, arg as String)

            17 -> alCambiarHostUsenet(state, arg as String)

            18 -> alCambiarPuertoUsenet(state, arg as String)

            19 -> alCambiarUsuarioUsenet(state, arg as String)

            20 -> alCambiarClaveUsenet(state, arg as String)

            21 -> alCambiarConexionesUsenet(state, arg as String)

            22 -> alCambiarIndexadorUsenet(state, arg as String)

            23 -> alCambiarApiUsenet(state, arg as String)

            24 -> alCambiarTituloCompartido(state, arg as String)

            25 -> alCambiarNotaCompartida(state, arg as String)

            26 -> alCambiarTextoDialogo(state, arg as String)

            // Id 27 is one of only two Boolean branches; the other is the final default.
            27 -> alCambiarMarcaDialogo(state, arg as Boolean)

            28 -> alCambiarFiltroDialogo(state, arg as String)

            else -> alCambiarInterruptorDialogo(state, arg as Boolean)
        }
}
