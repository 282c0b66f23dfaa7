/*
 * Marks the live search in v as complete, changing nothing else.
 */
package com.zaldetec.nativa.addons

fun pedirYa(v: Enlaces.EnVivo) { v.completa = true }
