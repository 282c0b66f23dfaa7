/*
 * Wraps one captured Int and a classId into a one-argument function, and each call casts the
 * argument and forwards it with the Int. Cases 0 and 2–4 write to a DataOutputStream, case 1 takes
 * a String, and any other classId takes an Int.
 */
package com.zaldetec.nativa.pantallas

import java.io.DataOutputStream

// Routes invoke to the lambda body selected by classId, passing the captured Int.
class Fmp4Dispatch1(val capture0:Int,val classId:Int): Function1<Any?, Any?> {override fun invoke(param1:Any?):Any?{return when(this.classId){0->Fmp4.`$r8$lambda$hHySwmaIvP3qOu3p87gAV1HVFxE`(capture0, param1 as DataOutputStream)
1->BuscarBibliotecaBuscarYaR1.`$r8$lambda$zlqK3ohOy_DKzyWFDTGHoCDgDiI`(capture0, param1 as String)
2->Fmp4.`$r8$lambda$hTBOTpV56eB60bloLxA3f8O5j4Q`(capture0, param1 as DataOutputStream)
3->Fmp4.`$r8$lambda$PrVZZOtaqPbGHejQIVGCS1itXbE`(capture0, param1 as DataOutputStream)
4->Fmp4.`$r8$lambda$c4XBAAlqPZk9NBIb3sFb9sBUn3I`(capture0, param1 as DataOutputStream)
else->`$r8$lambda$d4LfQJf1_0bcbDPezTyPTkzBukI`(capture0, param1 as Int)}}}
