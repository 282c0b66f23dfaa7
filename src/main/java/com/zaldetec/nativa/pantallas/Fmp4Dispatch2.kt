/*
 * Turns a bare classId into a one-argument function with no captured values. Each invoke casts the
 * argument to the type the selected body takes and returns that body's result. Cases 0 and 8–18
 * write to a DataOutputStream through Fmp4, cases 1–4 take LayoutCoordinates, and cases 6–7 take a
 * JSONObject. Any classId above 28 or below 0 reaches the last ReglasPuente body. A null argument
 * fails in every case, because each cast is to a non-null type.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import com.zaldetec.nativa.datos.Avance
import com.zaldetec.nativa.reproductor.Pista
import java.io.DataOutputStream
import kotlin.Pair
import org.json.JSONObject

// Routes invoke to the capture-free lambda body selected by classId.
class Fmp4Dispatch2(val classId:Int): Function1<Any?, Any?> {override fun invoke(param1:Any?):Any?{return when(this.classId){0->Fmp4.`$r8$lambda$isOyAmzD8yT25Pz8bMclyTWnaq8`(param1 as DataOutputStream)
1->`$r8$lambda$UzrhE3ux6UaqL3NZQz7lOAiJdfw`(param1 as LayoutCoordinates)
2->`$r8$lambda$j0pqBd_3uA5IVAU61G_OmJdMR9A`(param1 as LayoutCoordinates)
3->`$r8$lambda$YuKfmd7GZITQGolY26rAzgoLGn8`(param1 as LayoutCoordinates)
4->`$r8$lambda$oGvGK_vuLapGgOXhPe6kIA00ym0`(param1 as LayoutCoordinates)
// Only the Pair class is checked here; its component types are not checked until the body uses
// them.
5->`$r8$lambda$XyXFsteQ1yAgYtjCKHI_eZkNGIQ`(param1 as Pair<*,*>)
6->`$r8$lambda$SaeVgconbu_4q0MPDv1Guc3QjDg`(param1 as JSONObject)
7->`$r8$lambda$U0MixJnLevwsTLdMRGdNupHZtec`(param1 as JSONObject)
8->Fmp4.`$r8$lambda$q_MzVDFtvM4q0CpuB43gnp7Y_qM`(param1 as DataOutputStream)
9->Fmp4.`$r8$lambda$hXm_ZN2s0MrKmw3b8_ElRukit50`(param1 as DataOutputStream)
10->Fmp4.`$r8$lambda$O1ytslsVf6hstfM8jqW3CgYOFZc`(param1 as DataOutputStream)
11->Fmp4.`$r8$lambda$T7GuFGqsZEbik_n7C5PavrvFafU`(param1 as DataOutputStream)
12->Fmp4.`$r8$lambda$r4G2a5ky1TVWDz4oxb5zMAvPOq4`(param1 as DataOutputStream)
13->Fmp4.`$r8$lambda$snhdhR1GTp4WSMtAMQkHwpoV_8w`(param1 as DataOutputStream)
14->Fmp4.`$r8$lambda$ltt_q85DcFkyVd3CJFkH_YwskBo`(param1 as DataOutputStream)
15->Fmp4.`$r8$lambda$VdJ_ojWcBg7nstg2FDrJun0oIHI`(param1 as DataOutputStream)
16->Fmp4.`$r8$lambda$HD1_4EMq9JNK2QuW46WPbVrPr0g`(param1 as DataOutputStream)
17->Fmp4.`$r8$lambda$cdDQF_aWSX4reyVc8ElTXhb8uOo`(param1 as DataOutputStream)
18->Fmp4.`$r8$lambda$teQKWleIqf49eNmPeUQpk8UPPRA`(param1 as DataOutputStream)
// Cases 19, 20, 23, 26, 27 and 28 and the default all take a String, so a non-String argument
// throws ClassCastException before any body runs.
19->Futuros.`$r8$lambda$EyMfgSiZE54KdIHp60IlSGhxanI`(param1 as String)
20->`$r8$lambda$Z3jhQnY_3pZFn8P0PruRiEVGBNA`(param1 as String)
21->ListaTeles.`$r8$lambda$y5kFknjBK4peY_cWdl6ptxeNc3g`(param1 as ListaTeles.Hallada)
22->`$r8$lambda$fr_vtrMntyPl0pORk6wnMaEQslM`(param1 as Avance)
23->`$r8$lambda$nD2RwUzFErb9xDwblNOXVTx3JZg`(param1 as String)
// Drawing callback; this is the only case that takes a DrawScope.
24->`$r8$lambda$bg9jQXx74k8ZZM1vtdJ8kePLNzo`(param1 as DrawScope)
25->PistasTele.`$r8$lambda$Kx70fpBdYU13Y6WT3mv_SnnFFWc`(param1 as Pista)
26->PuenteCanal.`$r8$lambda$F7egDxgnFdkJ77DhnQd8cFN2U_8`(param1 as String)
// Cases 27, 28 and the default all go to ReglasPuente with a String but reach three different
// bodies.
27->ReglasPuente.`$r8$lambda$5Y5J7HuVXsQkuDlX9ZPZsfvIY3g`(param1 as String)
28->ReglasPuente.`$r8$lambda$L_L8rzk56kFFeD7UEKD4_PbjApo`(param1 as String)
else->ReglasPuente.`$r8$lambda$DNS6WXURHyYdjRrfTGTAU2Os0rM`(param1 as String)}}}
