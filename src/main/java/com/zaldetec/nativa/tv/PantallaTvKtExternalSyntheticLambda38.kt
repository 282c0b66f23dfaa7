/*
 * Captures a list and the app object for seven no-argument handlers, each called with the list
 * first and the app second.
 */
package com.zaldetec.nativa.tv

import com.zaldetec.nativa.ui.App

class PantallaTvKtExternalSyntheticLambda38(
    private val lista: MiLista,
    private val app: App,
    // Picks which lambda body this instance runs.
    private val classId: Int,
) : () -> Any? {
    /**
     * Only the order of the first two arguments differs from the primary constructor; the stored
     * fields and dispatch are the same.
     */
    constructor(app: App, lista: MiLista, classId: Int) : this(lista, app, classId)

    /**
     * classId 0 to 5 choose the first six handlers; any other value, including negatives, runs the
     * seventh.
     */
    override fun invoke(): Any? {
        return when (classId) {
            0 -> lambda_UCR1IEMaXd84w0Qa9ak9wwmeuIg(lista, app)
            1 -> lambda_jwC6Uscae6TvZnf1x_ejciQA18o(lista, app)
            2 -> lambda_kH_EgWPwWXyq8OZBlw4LzcI__s8(lista, app)
            3 -> lambda_g_lWuCyDdcE3NbJDqRYpkSNvol4(lista, app)
            4 -> lambda_TWSrBx5TKHIPwtJxnWPvw33W_oo(lista, app)
            5 -> lambda_OLYe2woW6V7yetScwYbO2ZRKA5g(lista, app)
            else -> lambda_4sNBd_MhyxfElrukstFyxAQn1vg(lista, app)
        }
    }
}
