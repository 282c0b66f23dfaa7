/*
 * Zero-argument counterpart of EnvioDlnaLambda0: classId picks the target on each call. The stored
 * f1, f2 and flag f0 are cast to that target's types. Three public constructors feed the private
 * one.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.catalogo.Etiqueta
import com.zaldetec.nativa.ui.App

// Despacha a una de varias lambdas sin argumentos según el id de clase.
class EnvioDlnaLambda8 private constructor(private val classId: Int, private val f1: Any, private val f2: Any, private val f0: Boolean) : () -> Any? {
/**
 * Always builds case 5, with app as f1 and s as f2.
 */
constructor(app: App, s: String, f0: Boolean) : this(5, app, s, f0)
constructor(f1: Any, f0: Boolean, f2: Any, classId: Int) : this(classId, f1, f2, f0)
/**
 * Fills the same fields as the constructor above; only the parameter order differs.
 */
constructor(f0: Boolean, f1: Any, f2: Any, classId: Int) : this(classId, f1, f2, f0)
override fun invoke(): Any? = when (classId) {
0 -> EnvioDlna.lambda8_0(f0, f1 as App, f2 as EnvioDlna.Envio)
1 -> lambda8_1(f1 as (String, String) -> Unit, f0, f2 as String)
2 -> lambda8_2(f0, f1 as Triple<*, *, *>, f2 as MutableState<*>)
3 -> lambda8_3(f0, f1 as () -> Unit, f2 as MutableLongState)
4 -> lambda8_4(f1 as String, f2 as MutableState<String>, f0)
5 -> DesdeMovil.lambda8_5(f1 as App, f2 as String, f0)
else -> lambda8_6(f1 as List<*>, f0, f2 as Etiqueta)
} }
