package com.zaldetec.nativa.addons

/**
 * Only flags completion; availability records are never touched here.
 */
fun marcarCompletaPedir5(v: Enlaces.EnVivo) { v.completa = true }
