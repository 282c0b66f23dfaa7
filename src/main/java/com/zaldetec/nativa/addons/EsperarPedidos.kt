/*
 * Awaits the map's requests one by one; a failure rethrows and stops.
 */
package com.zaldetec.nativa.addons

import kotlinx.coroutines.Deferred

internal suspend fun Map<String, Deferred<*>>.esperarPedidos() {
  values.forEach { pedido: Deferred<*> -> pedido.await() }
}
