/*
 * Fixed ARGB colours, all fully opaque, and the sans-serif font used for the app's Compose UI.
 */
package theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

val BackgroundColor = Color(0xFF101820)
val TextColor = Color(0xFFE8E8E8)
val SelectedColor = Color(0xFFFFA000)
val AccentColor = Color(0xFF2196F3)

val AppFontFamily = FontFamily.SansSerif
