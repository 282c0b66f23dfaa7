package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Servidor
import com.zaldetec.nativa.datos.Cuenta
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class PlayerStreamApp13Collector(private val antes: Ref.ObjectRef<Any?>) :
    FlowCollector<Int> {
  override suspend fun emit(value: Int) {
    // The version is only a trigger; what is compared is whether an account is saved.
    val conCuenta: Boolean = Cuenta.guardada() != null
    // Solo avisa si cambió respecto del valor anterior; con el primero no.
    (antes.element as? Boolean)?.let({
        if (it != conCuenta) Servidor.alCambiarLaCuenta()
    })
    antes.element = conCuenta
  }
}
