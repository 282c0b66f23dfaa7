/*
 * Asks the TV to sync with the account for each non-null profile id emitted.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.tv.Tv
import kotlinx.coroutines.flow.FlowCollector

internal object PlayerStreamApp10Collector : FlowCollector<String?> {
  override suspend fun emit(value: String?) {
    if (value != null) Tv.alDiaConLaCuenta()
  }
}
