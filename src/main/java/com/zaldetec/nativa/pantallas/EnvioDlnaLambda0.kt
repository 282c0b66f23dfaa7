/*
 * Many one-argument callbacks share one (Any?) -> Any? class. The classId is fixed at construction
 * and picks the target on each call. The argument is then cast to that target's type and passed,
 * with the stored app, to the target. A classId paired with an argument of the wrong type fails
 * the cast with an exception.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.datos.Perfil
import com.zaldetec.nativa.ui.App

// Despacha a una de varias lambdas según el id de clase.
class EnvioDlnaLambda0(private val classId: Int, private val app: App) : (Any?) -> Any? { override fun invoke(p1: Any?): Any? = when (classId) {
0 -> EnvioDlna.lambda0(app, p1 as String)
1 -> EnTeleEnviar1.lambda1(app, p1 as ListaTeles.Hallada)
2 -> PrincipalKtPlayerStreamApp81.lambda2(app, p1 as String)
3 -> PrincipalKtPlayerStreamApp81.lambda3(app, p1 as String)
// Only the Set itself is checked at runtime; its element type is not.
4 -> PrincipalKtPlayerStreamApp81.lambda4(app, p1 as Set<String>)
5 -> PrincipalKtPlayerStreamApp81.lambda5(app, p1 as String)
6 -> PrincipalKtPlayerStreamApp81.lambda6(app, p1 as String)
7 -> PrincipalKtPlayerStreamApp81.lambda7(app, p1 as String)
8 -> lambda8(p1 as Perfil, app)
9 -> lambda9(app, p1 as String)
10 -> EnTeleAirPlay.lambda10(app, p1 as String)
11 -> EnTeleBasica.lambda11(app, p1 as String)
12 -> EnvioDlna.lambda12(app, p1 as String)
13 -> lambda13(p1 as Perfil, app)
14 -> lambda14(app, p1 as String)
15 -> lambda15(app, p1 as String)
else -> ViaPorTele.lambda16(app, p1 as String)
} }
