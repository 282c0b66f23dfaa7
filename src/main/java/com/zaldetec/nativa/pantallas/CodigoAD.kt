/*
 * Holds codigo, web, hasta and dice as observable Compose state in one singleton; vez is plain and
 * triggers no recomposition.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal object CodigoAD {
    var codigo by mutableStateOf<String?>(null)
    var web by mutableStateOf("")
    var hasta by mutableStateOf(0L)
    var dice by mutableStateOf("")
    var vez = 0
}
