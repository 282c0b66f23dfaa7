/*
 * Pairs a classId with one captured value of any type to form a one-argument function. invoke
 * casts the capture and the argument to the selected body's types and returns its result. The
 * capture type changes from case to case: an Fmp4.SecAv1 with a DataOutputStream in case 0, a
 * MediaRouteSelector, an Animatable, a BitMatrix, arrays, or a Placeable in the default. Each
 * instance must therefore be built with the capture its classId expects, and a mismatch shows up
 * only when invoke runs.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.Placeable
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.zxing.common.BitMatrix
import com.zaldetec.nativa.catalogo.Proveedores
import com.zaldetec.nativa.nav.ElementoUi
import com.zaldetec.nativa.ui.Cristal
import java.io.DataOutputStream

// Routes invoke to the lambda body selected by classId, passing the single captured value.
class Fmp4Dispatch28(val classId:Int,val capture0:Any?): Function1<Any?, Any?> {override fun invoke(param1:Any?):Any?{return when(this.classId){0->Fmp4.`$r8$lambda$_hygMQKFYYozKcoji7FCDyMLMeI`(capture0 as Fmp4.SecAv1, param1 as DataOutputStream)
1->PruebaLigeroProbar3.`$r8$lambda$ce3yB2KvS7u1tKEVbbSRW6iDThY`(capture0 as MediaRouteSelector, param1 as MediaRouter.RouteInfo)
2->`$r8$lambda$Z2xWWixhIfHpG4RlacdMg1TjGTo`(capture0 as Animatable<*,*>, param1 as GraphicsLayerScope)
3->`$r8$lambda$UBcRgQr8B9RYYp6uKxxzCAyItgo`(capture0 as BitMatrix, param1 as DrawScope)
// Cases 4 and 8 run as disposable-effect callbacks and receive the DisposableEffectScope.
4->`$r8$lambda$TIHKQ5AwcokTlK_GH_rnVlyLJKM`(capture0 as ClavePendiente, param1 as DisposableEffectScope)
5->ComposableSingletonsAjustes.`$r8$lambda$qtd3QzbLNRw0tY6chquU1tknwb8`(capture0 as Cristal, param1 as Int)
6->ComposableSingletonsAjustesMetadatos.`$r8$lambda$m9FFJEJMkwK9VSCIxyTDY2gQnh8`(capture0 as Proveedores.Fuente, param1 as Boolean)
// The argument is cast to a boxed Int and the capture must be a ByteArray.
7->Conversor.Companion.`$r8$lambda$PL5QXfsa1aP_7Ied_wJ3Is5oe1o`(capture0 as ByteArray, param1 as Int)
8->`$r8$lambda$kRaWJ_G1vrYJwUiSicB1CLKzC9A`(capture0 as DesdeMovil.Abierto, param1 as DisposableEffectScope)
// The array cast checks the array's runtime class, so an Array<Any?> holding Rects fails here; the
// same holds for Array<ElementoUi> in case 11.
9->`$r8$lambda$VU4UHyn3RLX_fQXN5J8RIQKJkoU`(capture0 as Array<Rect>, param1 as LayoutCoordinates)
10->`$r8$lambda$AaadlpgtApyed0j2PgW39G6q8MM`(capture0 as SerieSegun, param1 as String)
11->`$r8$lambda$1ny7yeHCs6BRPpzQ7_6XTUqDBk0`(capture0 as Array<ElementoUi>, param1 as ElementoUi)
else->`$r8$lambda$MU3Ei7Na_t7uXlLCJQOzypE6_KM`(capture0 as Placeable, param1 as Placeable.PlacementScope)}}}
