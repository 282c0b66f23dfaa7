/*
 * Holds a channel row and the app object as a no-argument callable; the constructor's argument
 * order fixes which of two functions invoke calls with them.
 */
package com.zaldetec.nativa.tv

import com.zaldetec.nativa.ui.App

class PantallaTvKtExternalSyntheticLambda11 private constructor(
    // Picks which lambda body this instance runs.
    private val classId: Int,
    private val canal: FilaCanal,
    private val app: App,
) : () -> Any? {
    /**
     * Channel first selects 0; app first selects 1.
     */
    constructor(canal: FilaCanal, app: App) : this(0, canal, app)

    constructor(app: App, canal: FilaCanal) : this(1, canal, app)

    override fun invoke(): Any? {
        return when (classId) {
            0 -> lambda__agnjQYfqW3px61RaCCAtnTALNY(canal, app)
            else -> lambda__pJAelRbo9DgDfdFwgQ3py0Df5Q(canal, app)
        }
    }
}
