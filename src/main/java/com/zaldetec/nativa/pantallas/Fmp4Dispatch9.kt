package com.zaldetec.nativa.pantallas

import java.io.DataOutputStream

// The constructor's argument order selects the lambda body; both receive (capture0, capture2, capture1).
class Fmp4Dispatch9 private constructor(val classId:Int,val capture0:Int,val capture1:Fmp4,val capture2:Int): Function1<Any?, Any?> {constructor(i:Int,i1:Int,fmp:Fmp4):this(1,i,fmp,i1)
/**
 * The position of the Fmp4 argument alone picks the id: (Int, Fmp4, Int) gives 0, and (Int, Int,
 * Fmp4) gives 1.
 */
constructor(i:Int,fmp:Fmp4,i1:Int):this(0,i,fmp,i1)
override fun invoke(param1:Any?):Any?{return when(this.classId){0->Fmp4.`$r8$lambda$hHGyxquYSTjUqa0gpNyQbDhymLA`(capture0, capture2, capture1, param1 as DataOutputStream)
else->Fmp4.`$r8$lambda$p9K_KEYHrwOjckBdSjBewm0Eh_U`(capture0, capture2, capture1, param1 as DataOutputStream)}}}
