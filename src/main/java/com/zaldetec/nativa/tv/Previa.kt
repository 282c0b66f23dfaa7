/*
 * Holds one app-wide observable flag; Compose readers recompose when viendose changes.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object Previa { var viendose by mutableStateOf(false) }
