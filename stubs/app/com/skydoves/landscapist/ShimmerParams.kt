/* STAND-IN for landscapist 1.x's shimmer settings (landscapist 1.x is not served here). */
package com.skydoves.landscapist

import androidx.compose.ui.graphics.Color

data class ShimmerParams(val baseColor: Color, val highlightColor: Color)
