/*
 * Wraps one captured Boolean and a classId into a one-argument function that casts its argument
 * and forwards it with the flag. Any classId other than 0–3 reaches EnvioDlna, which takes the
 * String before the flag.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Tmdb
import java.io.DataOutputStream

// Routes invoke to the lambda body selected by classId, passing the captured flag.
class Fmp4Dispatch19(val classId:Int,val capture0:Boolean): Function1<Any?, Any?> {override fun invoke(param1:Any?):Any?{return when(this.classId){0->Fmp4.`$r8$lambda$_WlD2W3zxQbsJxTQY5Z9zDZvOPA`(capture0, param1 as DataOutputStream)
1->Catalogos.`$r8$lambda$jTavAloZSS8l7gYYdt4OwO0sCts`(capture0, param1 as Obra)
2->Tmdb.Destacadas.`$r8$lambda$ShN2Y1i3ijUtFRd7T_OwpO_j6H8`(capture0, param1 as Obra)
// The argument must arrive as a boxed Byte; an Int value fails this cast.
3->Conversor.Companion.`$r8$lambda$9CcLRWlS5ETAL9VYLr9lFgDc9M4`(capture0, param1 as Byte)
else->EnvioDlna.`$r8$lambda$CQk9_C9qHRTL9HnDXcoBi9ZEmhQ`(param1 as String, capture0)}}}
