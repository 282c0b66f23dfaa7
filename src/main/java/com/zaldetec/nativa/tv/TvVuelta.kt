package com.zaldetec.nativa.tv

/**
 * Pone al día los addons de la tele.
 */
internal suspend fun vueltaAddons() {
    // Returns when `alDia` returns. Its exceptions reach the caller.
    AddonsTv.alDia(true)
}
