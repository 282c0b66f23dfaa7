package com.zaldetec.nativa.reproductor

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Si se han tocado los controles. */
@Stable internal class Toque { var si by mutableStateOf(false) }
