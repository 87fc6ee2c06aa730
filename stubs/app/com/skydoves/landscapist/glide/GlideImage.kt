/*
 * STAND-IN for landscapist 1.x's GlideImage (not served here): hands the image on to coil's
 * AsyncImage, with the shimmer's base colour shown until it has loaded.
 */
package com.skydoves.landscapist.glide

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.skydoves.landscapist.ShimmerParams

@Composable
fun GlideImage(
    imageModel: Any?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    contentDescription: String? = null,
    shimmerParams: ShimmerParams? = null
) {
    AsyncImage(
        model = imageModel,
        contentDescription = contentDescription,
        modifier = modifier,
        placeholder = shimmerParams?.let { ColorPainter(it.baseColor) },
        contentScale = contentScale
    )
}
