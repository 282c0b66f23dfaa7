/*
 * Forwards a received string to one of three query handlers, with the BuscarConIa instance and
 * query fixed at construction and the handler picked by classId.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.BuscarConIa

class AjustesLambda390(
    private val ia: BuscarConIa,
    private val query: String,
    private val classId: Int
) : Function1<String, Unit> {
    override operator fun invoke(p1: String) {
        // Every classId other than 0 and 1 goes to ajustesQueryC.
        when (classId) {
            0 -> ajustesQueryA(ia, query, p1)
            
            1 -> ajustesQueryB(ia, query, p1)
            
            
            else -> ajustesQueryC(ia, query, p1)
            
        }
    }
}
