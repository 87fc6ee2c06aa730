/*
 * Re-runs the current query for every result group and writes each repository result into that
 * group's PagingContent, which is stored under "pagingData".
 */
package viewmodel

import app.sbox.mobile.brabevik.viewmodel.SearchViewModel
import data.PagingContent

object SearchResultsRefresher {

    fun refresh(model: SearchViewModel) {
        for (content in model.results) {
            val pagingContent = content.get("pagingData") as PagingContent
            pagingContent.data.value = model.repository.search(content, model.query.value)
        }
    }
}
