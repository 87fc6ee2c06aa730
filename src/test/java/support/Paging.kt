/*
 * Collects a paged flow into a presenter on a background coroutine. It polls with waitFor until
 * the presenter holds at least one item, then cancels the collection and returns a snapshot of the
 * items loaded so far.
 */
package support

import androidx.paging.PagingData
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.json.JSONObject

// The items of a paged flow's first load, as a list shows them
fun AppTest.firstPage(flow: Flow<PagingData<JSONObject>>): List<JSONObject> {
    val presenter = object : PagingDataPresenter<JSONObject>() {
        // The presenter only has to hold the items, so list update events are dropped.
        override suspend fun presentPagingDataEvent(event: PagingDataEvent<JSONObject>) {}
    }
    val job = CoroutineScope(Dispatchers.Default).launch { flow.collectLatest { presenter.collectFrom(it) } }
    waitFor { presenter.size > 0 }
    job.cancel()
    return presenter.snapshot().items
}
