/*
 * Captures an index, a list, a string and a Navegador. When invoked with no arguments, it passes
 * the four to one of four functions in AjustesKt picked by tipo.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.nav.Navegador

class AjustesLambda180 : Function0<Any?> {
    // Indica a qué función se delega la llamada
    val tipo: Int
    val idx: Int
    val redes: List<*>?
    val app: String?
    val navegador: Navegador?

    constructor(idx: Int, redes: List<*>?, app: String?, navegador: Navegador?, tipo: Int) {
        this.tipo = tipo
        this.idx = idx
        this.redes = redes
        this.app = app
        this.navegador = navegador
    }

    /**
     * The branches differ only in their target. Any tipo other than 0, 1 or 2 reaches the last
     * one.
     */
    override fun invoke(): Any? {
        return when (tipo) {
            0 -> AjustesKt.`$r8$lambda$zdWMrZPKksfKwKXn0cG95qf0Qkc`(idx, redes, app, navegador)
            1 -> AjustesKt.`$r8$lambda$2EJcveLeqaF4_jwlNFOFIG6_6vc`(idx, redes, app, navegador)
            2 -> AjustesKt.`$r8$lambda$yM4wz5wTJSMKEkB1MI_pnetrf5c`(idx, redes, app, navegador)
            else -> AjustesKt.`$r8$lambda$mgtdFeIROjpc4gSphXq9w_tSe8s`(idx, redes, app, navegador)
        }
    }

    /**
     * Fills the same fields as the other constructor, but with idx and redes swapped in the
     * parameter list. Both constructors take tipo from the caller.
     */
    constructor(redes: List<*>?, idx: Int, app: String?, navegador: Navegador?, tipo: Int) {
        this.tipo = tipo
        this.redes = redes
        this.idx = idx
        this.app = app
        this.navegador = navegador
    }
}
