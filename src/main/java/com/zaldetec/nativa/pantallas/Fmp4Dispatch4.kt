/*
 * Builds a function that writes to a DataOutputStream from two lists, an Int and either a
 * LongArray or an Fmp4. The public constructor that is called fixes which Fmp4 body runs.
 */
package com.zaldetec.nativa.pantallas

import java.io.DataOutputStream

// capture2 holds a LongArray for classId 0 and the owning Fmp4 otherwise.
class Fmp4Dispatch4 private constructor(val classId:Int,val capture0:List<*>,val capture1:Int,val capture2:Any,val capture3:List<*>): Function1<Any?, Any?> {constructor(fmp:Fmp4,i:Int,list:List<*>,list1:List<*>):this(1,list,i,fmp,list1)
/**
 * Selects classId 0; the other public constructor selects 1.
 */
constructor(list:List<*>,i:Int,ls:LongArray,list1:List<*>):this(0,list,i,ls,list1)
/**
 * Body 0 takes the LongArray before capture3, and body 1 takes capture3 before the Fmp4.
 */
override fun invoke(param1:Any?):Any?{return when(this.classId){0->Fmp4.`$r8$lambda$sDp7ck1cYm8IWGDjD8k0AkL9Ivo`(capture0, capture1, capture2 as LongArray, capture3, param1 as DataOutputStream)
else->Fmp4.`$r8$lambda$TrOcxahc6DVrVi5IvjU9v_I5m1c`(capture0, capture1, capture3, capture2 as Fmp4, param1 as DataOutputStream)}}}
