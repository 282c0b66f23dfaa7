package com.zaldetec.nativa.pantallas

import java.io.DataOutputStream

// Routes invoke to the lambda body selected by classId, passing the captured list.
class Fmp4Dispatch3(val capture0:List<*>,val classId:Int): Function1<Any?, Any?> {override fun invoke(param1:Any?):Any?{return when(this.classId){0->Fmp4.`$r8$lambda$vcMp03zVL_zERekXZ4n8Oul3GFc`(capture0, param1 as DataOutputStream)
else->Fmp4.`$r8$lambda$3GmspsSTlRABzXPvbP5v7JflN2o`(capture0, param1 as DataOutputStream)}}}
