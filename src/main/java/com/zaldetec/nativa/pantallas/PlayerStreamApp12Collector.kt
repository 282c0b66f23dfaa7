package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.tv.Tv
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class PlayerStreamApp12Collector(private val antes: Ref.ObjectRef<Any?>) :
    FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    // Solo avisa si cambió respecto del valor anterior; con el primero no.
    (antes.element as? Boolean)?.let {
        if (it != value) Tv.alJuntar()
    }
    // Stored after the check so the next emission compares against this one.
    antes.element = value
  }
}
