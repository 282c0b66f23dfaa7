/*
 * Packages a channel row, a name, a flag and the app object into a no-argument callable whose
 * invoke hands all four, in the same order, to one of two functions chosen at construction.
 */
package com.zaldetec.nativa.tv

import com.zaldetec.nativa.ui.App

class PantallaTvKtExternalSyntheticLambda0 private constructor(
    // Picks which lambda body this instance runs.
    private val classId: Int,
    private val canal: FilaCanal,
    private val name: String,
    private val enabled: Boolean,
    private val app: App,
) : () -> Any? {
    /**
     * Putting the channel first selects 0, the first function.
     */
    constructor(canal: FilaCanal, name: String, enabled: Boolean, app: App) : this(0, canal, name, enabled, app)

    /**
     * Putting the app first selects 1, so invoke takes the else branch.
     */
    constructor(app: App, canal: FilaCanal, name: String, enabled: Boolean) : this(1, canal, name, enabled, app)

    override fun invoke(): Any? {
        return when (classId) {
            0 -> lambda_OvjDOifDt3Y6AA4ihQznpEQlxGE(canal, name, enabled, app)
            else -> lambda_dcY_7Sd_qxB0FSPnvImbnfTxuM4(canal, name, enabled, app)
        }
    }
}
