/*
 * Draws a QR code for a text in Compose. The zxing QRCodeWriter turns the text into a bit matrix,
 * which is kept until the text changes. A Canvas then paints each dark module as a black square on
 * a white rounded box. The optional caption goes under the code, and the optional content sits in
 * a column to its right.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto

/**
 * El QR de [texto], en negro sobre blanco, con [pie] debajo si lo hay; [contenido], si lo hay, va
 * a su lado.
 */
@Composable
fun Qr(texto: String, pie: String? = null, contenido: (@Composable () -> Unit)? = null) {
    val matriz = remember(texto) {
        // A width and height of 0 let the writer use the code's own size. MARGIN 1 keeps a quiet
        // zone one module wide inside the matrix.
        QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.background(Color.White, RoundedCornerShape(8.dp)).padding(8.dp)) {
                Canvas(Modifier.size(200.dp)) {
                    // Each module's side is the canvas's shorter side over the matrix width. For
                    // example, 200 dp over 25 modules gives 8 dp each.
                    val lado = size.minDimension / matriz.width
                    for (y in 0 until matriz.height) for (x in 0 until matriz.width) {
                        // Only set bits are drawn; the white comes from the Box background and its
                        // 8 dp padding.
                        if (matriz.get(x, y)) drawRect(Color.Black, Offset(x * lado, y * lado), Size(lado, lado))
                    }
                }
            }
            if (pie != null) Texto(pie, 13f, Piel.TENUE)
        }
        if (contenido != null) Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { contenido() }
    }
}
