/*
 * Sends one argument to one of three lambdas chosen by classId, casting it to the type each one
 * expects.
 */
package com.zaldetec.nativa.addons.app.estrenos

private class LambdaDispatch(private val classId: Int) : Function1<Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? = when (classId) {
        0 -> Estrenos.estrenosLambda(p1 as FuenteEstrenos)
        1 -> FuenteMotn.motnLambda(p1 as Estreno)
        else -> FuenteWikidata.wikidataLambda(p1 as String)
    }
}
