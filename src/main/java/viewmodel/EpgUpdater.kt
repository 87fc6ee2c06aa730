/*
 * Replaces a channel's EPG list by reading the PagingChannel stored under "pagingChannel" and
 * setting its epgs value from the repository; any failure is silently ignored.
 */
package viewmodel

import app.sbox.mobile.brabevik.viewmodel.LiveTvPlayerViewModel
import data.PagingChannel
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

object EpgUpdater {

    fun update(scope: CoroutineScope, channel: JSONObject, model: LiveTvPlayerViewModel) {
        try {
            val pagingChannel = channel.get("pagingChannel") as PagingChannel
            pagingChannel.epgs.value = model.repository.getEpgs(channel)
        } catch (e: Exception) {
        }
    }
}
