/*
 * Suspending extension on Enlaces that only forwards the service and link to Debrid.avisarDe.
 */
package com.zaldetec.nativa.addons

public suspend fun Enlaces.apuntarSegunCoroutine(servicio: String, e: Enlace) {
  Debrid.avisarDe(servicio, e)
}
