/*
 * Stores a boolean and passes it to ajustesFlagA when classId is 0, otherwise to ajustesFlagB.
 */
package com.zaldetec.nativa.pantallas

class AjustesLambda43(
    private val classId: Int,
    private val flag: Boolean
) : Function0<Unit> {
    override operator fun invoke() {
        when (classId) {
            0 -> ajustesFlagA(flag)
            
            else -> ajustesFlagB(flag)
            
        }
    }
}
