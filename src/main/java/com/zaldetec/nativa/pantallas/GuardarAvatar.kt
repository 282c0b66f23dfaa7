package com.zaldetec.nativa.pantallas

import android.content.Context
import android.graphics.Bitmap
import com.zaldetec.nativa.ui.AvataresPropios

/** Guarda la imagen como avatar del texto. */
private fun guardarAvatar(ctx: Context, t: String, b: Bitmap) { AvataresPropios.guardar(ctx, t, b) }
