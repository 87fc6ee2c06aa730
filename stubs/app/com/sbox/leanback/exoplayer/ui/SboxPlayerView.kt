/* STAND-IN for the maker's player view: ExoPlayer's StyledPlayerView under the maker's name. */
package com.sbox.leanback.exoplayer.ui

import android.content.Context
import android.util.AttributeSet
import com.google.android.exoplayer2.ui.StyledPlayerView

class SboxPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : StyledPlayerView(context, attrs, defStyleAttr)
