package app.sbox.mobile.brabevik.viewmodel

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import org.json.JSONObject
import paging.ContentRepository

// The search screen's state: the query and its result rows, each with its PagingContent.
class SearchViewModel(val repository: ContentRepository) : ViewModel() {
    val query = mutableStateOf("")
    val results = mutableStateListOf<JSONObject>()
}
