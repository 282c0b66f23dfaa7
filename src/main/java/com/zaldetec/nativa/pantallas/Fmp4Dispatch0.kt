/*
 * Makes a one-argument function whose behaviour is fixed at construction by classId. Each invoke
 * casts the two captured values and the argument to the types the chosen body takes, forwards
 * them, and returns that body's result. Cases 0, 13 and 14 hand a DataOutputStream to Fmp4 bodies.
 * Any classId outside 0–15 goes to the SerieSegun body. A capture of the wrong runtime type, or a
 * null in any slot, fails only when invoke runs, because every cast is to a non-null type.
 */
package com.zaldetec.nativa.pantallas

import android.app.Activity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import com.zaldetec.nativa.catalogo.BuscarConIa
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.datos.Perfil
import com.zaldetec.nativa.ui.App
import java.io.DataOutputStream
import java.util.HashMap
import java.util.HashSet
import kotlinx.coroutines.CompletableDeferred

// Routes invoke to the lambda body selected by classId, passing both captured values.
class Fmp4Dispatch0(val classId:Int,val capture0:Any?,val capture1:Any?): Function1<Any?, Any?> {override fun invoke(param1:Any?):Any?{return when(this.classId){0->Fmp4.`$r8$lambda$JN_xgFwNEu51Gitl3VVDsONue28`(capture0 as Fmp4.Sps, capture1 as Fmp4, param1 as DataOutputStream)
// Casts to HashMap<*,*> and the other star-projected types check only the raw class, so wrong key
// or element types pass here and fail later inside the body.
1->AirPlay.Vuelta.`$r8$lambda$S1jwGFIzJInctCXUc49sULgPedk`(capture0 as HashMap<*,*>, capture1 as AirPlay.Vuelta, param1 as String)
2->EnTeleAirPlayEnviar2.`$r8$lambda$SdGaMALitVc4GT6YhPzoyQURrts`(capture0 as App, capture1 as Activity, param1 as Double)
3->EnTeleBasicaPreguntarSiSeOye1.`$r8$lambda$fFxgSVLcRr_b2Fu4fL_ud6nJHOQ`(capture0 as App, capture1 as String, param1 as Int)
4->VerSueltoElegirVideo2.`$r8$lambda$w_hhZDjWmmdHIj2559P0FvHc8tM`(capture0 as CompletableDeferred<*>, capture1 as List<*>, param1 as Int)
5->AirPlay.`$r8$lambda$bFgPKHuPDjlfs5SL1ISjY2irUWg`(capture0 as HashSet<*>, capture1 as Function1<*,*>, param1 as com.zaldetec.nativa.pantallas.Mdns.Aparato)
6->AirPlay.`$r8$lambda$RMa6E8_Z1c5DC_eZMGze_0PMtf0`(capture0 as Function1<*,*>, capture1 as String, param1 as String)
7->`$r8$lambda$QEqn1LsreiG8HCfsNd3tUVDgdwo`(capture0 as MutableIntState, capture1 as App, param1 as String)
8->`$r8$lambda$IARNncM7X1WlxSdYKcel_59e824`(capture0 as Catalogo, capture1 as Function1<*,*>, param1 as String)
9->`$r8$lambda$7jK74C8HRMZ_hvgp3nLkcsqLlWk`(capture0 as List<*>, capture1 as MutableState<*>, param1 as Int)
10->`$r8$lambda$uyk_ZqWm70RfIhtSlXaWvPfvlQc`(capture0 as BuscarConIa, capture1 as MutableState<*>, param1 as Int)
// Case 11 is the only case that passes the argument first and the two captures after it.
11->ComposableSingletonsAjustes.`$r8$lambda$ELnxPpYkknO2fvaKcTYZmDCqnWw`(param1 as Int, capture0 as List<*>, capture1 as List<*>)
12->`$r8$lambda$4xFFSqwm1rY6C1Df2QOG3vkZoI4`(capture0 as ColeccionConf, capture1 as App, param1 as Int)
// Cases 13 and 14 write through the DataOutputStream. Unlike cases 0 and 13, case 14 captures a
// List and a ByteArray and no Fmp4.
13->Fmp4.`$r8$lambda$Y8dIbcRWPcpHR5LBGQF1sf1_h2M`(capture0 as ByteArray, capture1 as Fmp4, param1 as DataOutputStream)
14->Fmp4.`$r8$lambda$e4NL_CHnxpePiXcQX1SrqU2HStw`(capture0 as List<*>, capture1 as ByteArray, param1 as DataOutputStream)
15->`$r8$lambda$_57ry_yopQx9xSIYX8Oz180SJSA`(capture0 as HashMap<*,*>, capture1 as Perfil, param1 as LayoutCoordinates)
else->SerieSegun.`$r8$lambda$yd5tV0t75FItMEKLu9qcUp5EB4g`(capture0 as SerieSegun, capture1 as Function2<*,*,*>, param1 as Int)}}}
