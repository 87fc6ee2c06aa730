package storage

import com.google.android.exoplayer2.upstream.cache.SimpleCache

// The one media cache of the app (a folder may have one SimpleCache only)
object CacheHolder {
    var cache: SimpleCache? = null
}
