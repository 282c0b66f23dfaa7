/*
 * Packs many two-argument callbacks from different screens into one class that holds two untyped
 * values. The classId chosen at construction decides how invoke casts those values and its two
 * arguments, and which screen function it calls. If the id and the stored values do not match, the
 * error only appears as a ClassCastException when invoke runs. Most ids treat the arguments as a
 * Composer and an Int, while ids 3, 15 and 16 read them as plain data.
 */
package com.zaldetec.nativa.pantallas

import android.app.Activity
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.ClipboardManager
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.Compartida
import com.zaldetec.nativa.catalogo.Filtros
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas
import java.util.ArrayList
import kotlin.Triple
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

// classId selects which lambda body, possibly from another screen, this instance runs.
class FichaLambda30(private val classId: Int, private val first: Any?, private val second: Any?) : Function2<Any, Any, Any?> {
  // The Boolean only tells this overload apart; the two values are stored swapped.
  constructor(second: Any?, marker: Boolean, first: Any?, classId: Int) : this(classId, first, second)

  override fun invoke(arg1: Any, arg2: Any): Any? = when (classId) {
    0 -> fichaListContent(first as List<*>, second as App, arg1 as Composer, arg2 as Int)
    1 -> explorarFiltrosContent(first as FiltrosExplorar, second as EstadoExplorar, arg1 as Composer, arg2 as Int)
    2 -> ajustesCatalogosFiltrosContent(first as Filtros, second as Function1<*, *>, arg1 as Composer, arg2 as Int)
    // Here arg1 is a Boolean and arg2 a String, not a Composer and its Int.
    3 -> ajustesCatalogosOnChange(first as Catalogo, second as Function1<*, *>, arg1 as Boolean, arg2 as String)
    4 -> ajustesActivityContent(first as MutableState<*>, second as Activity, arg1 as Composer, arg2 as Int)
    // For ids 5, 11 and 12 the values are passed with second ahead of first, so the App, or the
    // ArrayList, must sit in second.
    5 -> ajustesTripleContent(second as App, first as Triple<*, *, *>, arg1 as Composer, arg2 as Int)
    6 -> ajustesClipboardContent(first as ClipboardManager, second as App, arg1 as Composer, arg2 as Int)
    7 -> ajustesUsenetListsContent(first as SnapshotStateList<*>, second as SnapshotStateList<*>, arg1 as Composer, arg2 as Int)
    8 -> avisosTorrentContent(first as Medidas, second as App, arg1 as Composer, arg2 as Int)
    9 -> buscarBibliotecaAddonRowContent(first as FilaDeAddon, second as App, arg1 as Composer, arg2 as Int)
    10 -> coleccionesListContent(first as SnapshotStateList<*>, second as App, arg1 as Composer, arg2 as Int)
    11 -> compartirUiContent(second as App, first as Compartida, arg1 as Composer, arg2 as Int)
    12 -> ajustesSingletonListContent(second as ArrayList<*>, first as List<*>, arg1 as Composer, arg2 as Int)
    13 -> desdeMovilAbiertoContent(first as DesdeMovil.Abierto, second as App, arg1 as Composer, arg2 as Int)
    14 -> editorAvatarContent(first as Medidas, second as MutableState<*>, arg1 as Composer, arg2 as Int)
    // Ids 15 and 16 receive two Ints as arguments; every id above 15 runs seguirFuturosAction.
    15 -> marcasSerieSegunAction(first as String, second as SerieSegun, arg1 as Int, arg2 as Int)
    else -> seguirFuturosAction(first as Futuros, second as String, arg1 as Int, arg2 as Int)
  }
}
