/*
 * Asks the client registered under a content item's xtKey for recommendations. When any come back,
 * they are wrapped as one extra "folder" entry and appended to the details model's seasons on the
 * main thread.
 */
package viewmodel

import app.sbox.mobile.brabevik.SboxApplication
import app.sbox.mobile.brabevik.viewmodel.ContentDetailsViewModel
import app.sbox.mobile.maxontv.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import manager.ClientManager
import org.json.JSONObject

object RecommendationsLoader {

    fun load(scope: CoroutineScope, content: JSONObject, model: ContentDetailsViewModel) {
        try {
            // A missing, null or unreadable xtKey becomes an empty string, and that string is
            // still used as the lookup key.
            val xtKey = try {
                if (!content.isNull("xtKey")) content.getString("xtKey") else ""
            } catch (e: Exception) {
                ""
            }

            // If no client is found for the key, or it returns null, the method ends without
            // changing anything.
            val recommendations = ClientManager.getInstance().clients
                .get(xtKey)
                ?.getRecommendations(content) ?: return

            if (recommendations.size > 0) {
                val recommendationsSeason = JSONObject().apply {
                    put("type", "folder")
                    put("name", SboxApplication.instance.getString(R.string.recommendations))
                    put("list", recommendations)
                }

                scope.launch(Dispatchers.Main) {
                    model.seasons.add(recommendationsSeason)
                }
            }

        } catch (e: Exception) {
        }
    }
}
