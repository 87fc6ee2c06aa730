package data

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import org.json.JSONObject

// A channel's EPG; programInfo is the entry airing now.
class PagingChannel {
    val epgs = mutableStateOf<List<JSONObject>>(emptyList())
    val programInfo = derivedStateOf {
        val now = System.currentTimeMillis()
        epgs.value.firstOrNull { now >= it.optLong("start") && now < it.optLong("end") } ?: JSONObject()
    }
}

// A folder's or search row's content: its paged items, or a plain list of results.
class PagingContent {
    val pagingData = mutableStateOf<Flow<PagingData<JSONObject>>?>(null)
    val data = mutableStateOf<List<JSONObject>>(emptyList())
}
