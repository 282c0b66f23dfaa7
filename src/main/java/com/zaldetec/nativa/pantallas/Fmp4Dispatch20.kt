package com.zaldetec.nativa.pantallas

import java.io.DataOutputStream

// Routes invoke to the lambda body selected by classId, passing the captured Fmp4.
class Fmp4Dispatch20(val capture0:Fmp4,val classId:Int): Function1<Any?, Any?> {override fun invoke(param1:Any?):Any?{return when(this.classId){0->Fmp4.`$r8$lambda$e1hVyLIGbxPXlavFWKtYlnpIVvg`(capture0, param1 as DataOutputStream)
else->Fmp4.`$r8$lambda$wAlyx0ofPrYDlSnLw9AUk1nAW8s`(capture0, param1 as DataOutputStream)}}}
