/*
 * Drives the details screen against the local provider server. openDetails puts a movie from
 * client xt1's cached list into ContentDetailsViewModel.cachedDetails and only then navigates. The
 * tests check the texts on screen and the media requests the player makes. The search test runs
 * SearchResultsRefresher directly, with no UI.
 */
package app.details

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import app.sbox.mobile.brabevik.viewmodel.ContentDetailsViewModel
import app.sbox.mobile.brabevik.viewmodel.SearchViewModel
import app.vod.VodRepository
import data.PagingContent
import destinations.ContentDetailsDestination
import manager.ClientManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import paging.ContentRepository
import server.LocalProviderServer.requestsTo
import support.AppTest
import viewmodel.SearchResultsRefresher

class ContentDetailsTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Waits for the client's cache to load, because loadCachedList and the movie search read that
     * cache.
     */
    private fun client(): VodRepository {
        val client = ClientManager.getInstance().clients["xt1"]!!
        waitFor { client.cacheState.loaded }
        return client
    }

    /**
     * The bridge is routed to the local server before launch. The details are set before
     * navigating so the screen the route opens finds them.
     */
    private fun openDetails(id: String) {
        routeBridgeToLocalServer()
        val activity = launchMain()
        compose.waitForText("All")
        ContentDetailsViewModel.cachedDetails = client().loadCachedList("xtMovie_all").first { it.getString("id") == id }
        activity.navController!!.navigate(ContentDetailsDestination.route)
    }

    @Test
    fun detailsShowThePlotPlayTheTrailerAndListTheRecommendations() {
        openDetails("501")
        compose.waitForText("A hacker learns what the world is.")
        waitFor(compose) { requestsTo("/media/trailer-direct.mp4").isNotEmpty() }
        compose.waitForText("Recommendations")
        compose.onNodeWithText("inception").assertExists()
        compose.onNodeWithText("Speed").assertExists()
    }

    @Test
    fun aCipheredTrailerPlaysWithItsDecipheredSignature() {
        openDetails("502")
        waitFor(compose) { requestsTo("/media/trailer-cipher.mp4").isNotEmpty() }
        val query = requestsTo("/media/trailer-cipher.mp4").first().query
        // The server records the query of each request. "sig" must match the value the local
        // server's fixture expects.
        assertEquals("FEACBD", query["sig"])
        assertEquals("7", query["id"])
    }

    @Test
    fun refreshFillsEachSearchRowWithItsClientsMatches() {
        client()
        val search = SearchViewModel(ContentRepository())
        val row = JSONObject().put("xtKey", "xt1").put("pagingData", PagingContent())
        search.results.add(row)
        // The mixed-case query "sPEED" still matches "Speed", so matching ignores case.
        search.query.value = "sPEED"
        SearchResultsRefresher.refresh(search)
        assertEquals(listOf("Speed"), (row.get("pagingData") as PagingContent).data.value.map { it.getString("name") })
    }
}
