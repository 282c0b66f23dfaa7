/*
 * A one-argument function that carries a Long valor next to adapterMethodId and pairs that number
 * with the argument. Most ids cast p1 and pass both to a static member elsewhere. Ids 1 and 2 work
 * inline with Compose: 1 draws a selection handle tinted with a color, and 2 records cursor handle
 * data in a semantics configuration. Ids 1 and 2 read valor as a packed value.
 */
package com.zaldetec.nativa.addons

import androidx.compose.foundation.gestures.`UpdatableAnimationState$$ExternalSyntheticLambda0`
import androidx.compose.foundation.text.Handle
import androidx.compose.foundation.text.selection.SelectionHandleAnchor
import androidx.compose.foundation.text.selection.SelectionHandleInfo
import androidx.compose.foundation.text.selection.SelectionHandleInfoKey
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlendModeColorFilter
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.unit.createHandleImage

import com.zaldetec.nativa.addons.app.estrenos.CacheEstrenos
import com.zaldetec.nativa.addons.app.estrenos.CompartidoEstrenos
import com.zaldetec.nativa.datos.Planificador
import com.zaldetec.nativa.pantallas.EnTeleBasica
import com.zaldetec.nativa.pantallas.`$r8$lambda$UlfjgplL49Y5gQ6XZ_tq1Ro1FCk`

/**
 * What valor means depends on the id: the packed bits of a Color in case 1, a packed Offset in
 * case 2, and whatever the target member expects elsewhere.
 */
public class EnlacesSyntheticLambda13(
  public val  /* synthetic */ valor: Long,
  public val  /* synthetic */ adapterMethodId: Int,
) : Function1<Any?, Any?> {
  public override fun invoke(p1: Any?): Any? {
    when (adapterMethodId) {
      0 -> return Enlaces.`$r8$lambda$01RJGyhYf_C9LtDP_j80ZsWivv4`(valor, p1 as Map.Entry<*, *>)
      1 -> {
        val scope = p1 as CacheDrawScope
        // The handle takes half the cache width; a width of 48 gives a size of 24.
        val selectionHandleSize: Float = scope.size.width / 2f
        val handleImageBitmap: ImageBitmap = scope.createHandleImage(selectionHandleSize)
        // toULong keeps the Long's bits as Color's packed value, and SrcIn paints that color only
        // where the handle image has pixels.
        val colorFilter: BlendModeColorFilter = BlendModeColorFilter(Color(valor.toULong()), BlendMode.SrcIn)
        // The drawing callback built from the size, bitmap and filter goes to onDrawWithContent,
        // and that call's result is returned.
        return scope.onDrawWithContent(`UpdatableAnimationState$$ExternalSyntheticLambda0`(selectionHandleSize, handleImageBitmap, colorFilter))
      }
      // Marks a visible cursor handle, anchored in the middle, at the position unpacked from
      // valor.
      2 -> {
        (p1 as SemanticsConfiguration).set(
          SelectionHandleInfoKey,
          SelectionHandleInfo(
            handle = Handle.Cursor,
            position = Offset(packedValue = valor),
            anchor = SelectionHandleAnchor.Middle,
            visible = true,
          ),
        )
        // set returns nothing useful, so Unit is returned explicitly to satisfy Function1.
        return Unit
      }
      3 -> return CacheEstrenos.`$r8$lambda$yFI0EyUqRMe0oALkh50iqpdZffw`(valor, p1 as Map.Entry<*, *>)
      4 -> return CompartidoEstrenos.`$r8$lambda$X589N4OUWb_afY9O12EJlGLaBNM`(valor, p1 as Map.Entry<*, *>)
      5 -> return Planificador.`$r8$lambda$X4tKeH_FRS_UWWWLFUXhUfI1wts`(valor, p1 as Map.Entry<*, *>)
      // Any id above 6, or any negative id, falls to the else branch, which expects a Size.
      6 -> return EnTeleBasica.`$r8$lambda$H1Sm_QuTPv3Zl_MLAvtzobYyDNQ`(valor, p1 as MatchResult)
      else -> return `$r8$lambda$UlfjgplL49Y5gQ6XZ_tq1Ro1FCk`(valor, p1 as Size)
    }
  }
}
