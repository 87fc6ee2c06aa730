/*
 * Loads and queries the movie catalogue of one server account, built from a server-info JSON
 * object. The constructor derives the base URL and credentials and deletes that account's cache
 * folder under the app files directory. refreshCategories starts a background job on the IO
 * dispatcher, and loadCachedList blocks until cacheState.loaded is true before it reads a cached
 * JSON list from that folder. searchMovies and getRecommendations both filter the cached
 * "xtMovie_all" list, and getMovieInfo asks the native bridge for one item's details and reshapes
 * them into a "mediaInfo" object.
 */
package app.vod;

import android.content.Context;

import androidx.compose.runtime.snapshots.SnapshotStateList;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;

import app.sbox.mobile.brabevik.SboxApplication;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import com.sbox.leanback.utils.SboxNative;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import k1.NameOrder;

import http.HttpApi;
import http.HttpBridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.ResponseBody;

import retrofit2.Response;

import util.JsonUtils;

public final class VodRepository {
        public VodRepository(JSONObject serverInfo) {
            try {
                this.mServerInfo = new JSONObject(serverInfo.toString());
                this.mBaseUrl = this.mServerInfo.getString("protocol") + "://" + this.mServerInfo.getString("host") + "/";
                this.mUser = this.mServerInfo.getString("user");
                this.mPass = this.mServerInfo.getString("pass");
                this.mKey = this.mServerInfo.getString("key");
                // The cache directory is named after the key, and it is deleted here. A new
                // repository therefore finds no cached list files unless something writes them
                // again.
                String keyDir = SboxApplication.Companion.getInstance().getFilesDir().getAbsolutePath() + "/" + this.mKey;
                FilesKt.deleteRecursively(new File(keyDir));
            } catch (Exception e) {
                this.mBaseUrl = "";
                this.mUser = "";
                this.mPass = "";
                this.mKey = "";
            }
        }

        /**
         * Holds the category load flag and the running load job. Because it is a ViewModel,
         * refreshCategories can launch into its viewModelScope.
         */
        public final class CacheState extends ViewModel {
            /**
             * loadCachedList polls this flag, and refreshCategories checks it to skip reloading.
             */
            public boolean loaded;
            public Job loadJob;

            public CacheState() {
                super();
            }
        }

        /**
         * Field initialisers run before the constructor body, so the constructor's assignments
         * replace these defaults. With a bad serverInfo, the four strings end up empty either way.
         */
        public JSONObject mServerInfo = new JSONObject();
        public String mBaseUrl = "";
        public String mUser = "";
        public String mPass = "";
        public String mKey = "";
        public ArrayList<JSONObject> mMovies = new ArrayList<>();
        /**
         * This is an observable Compose list, and removeItem changes it in place.
         */
        public final SnapshotStateList<JSONObject> mMovieItems = new SnapshotStateList<>();
        public CacheState cacheState = new CacheState();

        /**
         * Sleeps the calling thread in 100 ms steps until loaded is set, and never returns if it
         * is never set. A missing file, a failed read or unparsable text all yield an empty list,
         * or the entries added so far. Entries that are not objects are skipped.
         */
        public final ArrayList<JSONObject> loadCachedList(String name) throws InterruptedException {
            ArrayList<JSONObject> list = new ArrayList<>();
            // 等待分类缓存加载完成
            while (!this.cacheState.loaded) {
                Thread.sleep(100L);
            }
            try {
                String absolutePath = SboxApplication.Companion.getInstance().getFilesDir().getAbsolutePath();
                // With key "k9" and name "xtMovie_all", the path is files/k9/xtMovie_all.json.
                // With an empty key, the file sits directly under the files directory.
                String path = (this.mKey.length() == 0 ? absolutePath : absolutePath + "/" + this.mKey) + "/" + name + ".json";
                byte[] bytes = FilesKt.readBytes(new File(path));
                String text;
                try {
                    // Decompression is tried first. Any exception from it falls back to reading
                    // the bytes as plain UTF-8 JSON.
                    text = ob.Decompressor.decompress(bytes);
                } catch (Exception e) {
                    // 未压缩的缓存文件
                    text = new String(bytes, Charsets.UTF_8);
                }
                JSONArray array = new JSONArray(text);
                int length = array.length();
                int i = 0;
                while (i < length) {
                    // The index is copied and advanced before the risky read, so a bad entry
                    // cannot stall the loop.
                    int j = i;
                    i++;
                    try {
                        list.add(array.getJSONObject(j));
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
            try {
                // Callers rely on this name order. If sorting throws, the list keeps its file
                // order.
                Collections.sort(list, NameOrder.CASE_INSENSITIVE);
            } catch (Exception ignored) {
            }
            return list;
        }

        /**
         * Returns the cached movies whose tmdbId appears in any page of the external
         * recommendations. Matching happens only after all pages are read, so a failed page, a
         * missing tmdbId or any parse error returns an empty list.
         */
        public final ArrayList<JSONObject> getRecommendations(JSONObject contents) {
            ArrayList<JSONObject> recommendations = new ArrayList<>();
            try {
                String tmdbId = contents.getString("tmdbId");
                HashMap<String, String> headerMap = new HashMap<>();
                HttpApi call = HttpBridge.Companion.get().getCall();
                // Used as a set keyed by id string, so an id repeated across pages is kept once.
                JSONObject recommendedIds = new JSONObject();
                int pg = 1;
                int pageTotal;
                do {
                    // The API key is asked of the native layer again for each page, not once per
                    // call.
                    String apiKey = null;
                    try {
                        JSONObject request = new JSONObject();
                        request.put("function", "system.tmdbApiKey");
                        apiKey = SboxNative.getInstance().sboxJniCall(request.toString());
                    } catch (JSONException e) {
                    }
                    String url = String.format("https://api.themoviedb.org/3/movie/%s/recommendations?api_key=%s&page=%d", tmdbId, apiKey, pg);

                    // execute() is synchronous, so every page blocks the calling thread.
                    Response<ResponseBody> response = call.fetch(url, headerMap).execute();
                    if (!response.isSuccessful()) {
                        return recommendations;
                    }
                    ResponseBody body = response.body();
                    String str = new String(body.bytes(), Charsets.UTF_8);
                    JSONObject json = new JSONObject(str);
                    int pgCurrent = json.getInt("page");
                    pageTotal = json.getInt("total_pages");
                    JSONArray results = json.getJSONArray("results");
                    int rl = results.length();
                    int i = 0;
                    while (i < rl) {
                        try {
                            JSONObject item = results.getJSONObject(i);
                            i++;
                            // The id is stored in string form so it can match the cached string
                            // tmdbId. For example, id 550 becomes key "550".
                            recommendedIds.put(item.get("id").toString(), true);
                        } catch (Exception e) {
                            i++;
                        }
                    }
                    // The next page is worked out from the page the server reports. The loop runs
                    // again while that number is not past total_pages, so a single-page result
                    // makes one request.
                    pg = pgCurrent + 1;
                } while (pg <= pageTotal);
                // With no ids, the cached list is never loaded, which avoids waiting on the
                // category load.
                if (recommendedIds.length() == 0) {
                    return recommendations;
                }
                // Blocks until the category cache is loaded. The result keeps the cached name
                // order.
                ArrayList<JSONObject> movies = loadCachedList("xtMovie_all");
                int len = movies.size();
                int index = 0;
                while (index < len) {
                    int i2 = index;
                    index++;
                    try {
                        JSONObject item2 = movies.get(i2);
                        if (recommendedIds.has(item2.getString("tmdbId"))) {
                            recommendations.add(movies.get(i2));
                        }
                    } catch (Exception ignored) {
                    }
                }
                return recommendations;
            } catch (Exception e2) {
                return recommendations;
            }
        }

        /**
         * Matches on a case-insensitive substring, so "ring" finds "The Lord of the Rings". An
         * empty query matches every item. A missing or null name counts as "", so that item
         * matches only an empty query.
         */
        public final ArrayList<JSONObject> searchMovies(String query) throws InterruptedException {
            ArrayList<JSONObject> result = new ArrayList<>();
            ArrayList<JSONObject> movies = loadCachedList("xtMovie_all");
            int len = movies.size();
            int index = 0;
            while (index < len) {
                int i = index;
                index++;
                JSONObject item = movies.get(i);
                String name = "";
                try {
                    if (!item.isNull("name")) {
                        name = item.getString("name");
                    }
                } catch (Exception ignored) {
                }
                // indexOf is called with ignoreCase true and returns -1 when the query is not
                // found.
                if (StringsKt.indexOf(name, query, 0, true) != -1) {
                    result.add(movies.get(i));
                }
            }
            return result;
        }

        /**
         * Returns an empty object when the id is empty, the reply has no usable info, or no field
         * could be read. Otherwise it returns {"mediaInfo": {...}} holding only the fields that
         * were found.
         */
        public final JSONObject getMovieInfo(JSONObject item) throws JSONException {
            JSONObject mediaItems = new JSONObject();
            String id = JsonUtils.Companion.getString(item, "id", "");
            if (id.length() == 0) {
                return mediaItems;
            }

            JSONObject json = new JSONObject();
            json.put("function", "xt.getVodInfo");
            json.put("bu", this.mBaseUrl);
            json.put("i", this.mUser);
            json.put("p", this.mPass);
            json.put("id", id);

            // The native call receives the base URL and credentials under the short keys "bu", "i"
            // and "p".
            String str = SboxNative.Companion.getInstance().sboxJniCall(json.toString());
            try {
                JSONObject jsonObject2 = new JSONObject(str);
                JSONObject res = JsonUtils.Companion.getInfo(jsonObject2);
                if (res != null) {
                    if (res.length() == 0) {
                        return mediaItems;
                    }

                    JSONObject info = new JSONObject();
                    String text = "";

                    // 描述
                    text = JsonUtils.Companion.getString(res, "description", "");
                    if (text.length() == 0) {
                        text = JsonUtils.Companion.getString(res, "plot", "");
                    }
                    // "description" wins over "plot", and the text is trimmed before storing.
                    if (text.length() != 0) {
                         info.put("plot", StringsKt.trim(text).toString());
                    }

                    // 海报
                    JSONArray array = JsonUtils.Companion.getImageArray(res);
                    // Only the first non-empty image entry is used, because of the break below.
                    // Its size segment is rewritten, so ".../w185/x.jpg" becomes ".../w780/x.jpg".
                    if (array != null && array.length() > 0) {
                        int l = array.length();
                        int i = 0;
                        while (i < l) {
                            int j = i;
                            i++;
                            try {
                                String title = array.getString(j);
                                if (!(title.length() == 0)) {
                                    //w600_and_h900
                                    //to
                                    //w780
                                    String a = title;
                                    a = StringsKt.replace(a, "/w600_and_h900_bestv2/", "/w780/", false);
                                    a = StringsKt.replace(a, "/w220_and_h330_face/", "/w780/", false);
                                    a = StringsKt.replace(a, "/w1280/", "/w780/", false);
                                    a = StringsKt.replace(a, "/w300/", "/w780/", false);
                                    a = StringsKt.replace(a, "/w185/", "/w780/", false);
                                    info.put("fanArt", StringsKt.trim(a).toString());
                                    break;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    // 预告片
                    text = JsonUtils.Companion.getString(res, "youtube_trailer", "");
                    if (text.length() != 0) {
                        info.put("trailer", StringsKt.trim(text).toString());
                    }

                    // 导演
                    text = JsonUtils.Companion.getString(res, "director", "");
                    if (text.length() != 0) {
                        info.put("director", StringsKt.trim(text).toString());
                    }

                    // 演员
                    text = JsonUtils.Companion.getString(res, "actors", "");
                    if (text.length() == 0) {
                        text = JsonUtils.Companion.getString(res, "cast", "");
                    }
                    if (text.length() != 0) {
                        info.put("actor", StringsKt.trim(text).toString());
                    }

                    // 类型
                    text = JsonUtils.Companion.getString(res, "genre", "");
                    if (text.length() != 0) {
                        info.put("genres", StringsKt.trim(text).toString());
                    }

                    // 年份
                    text = JsonUtils.Companion.getString(res, "releasedate", "");
                    if (text.length() != 0) {
                        try {
                            // The year is the part before the first "-", so "2019-05-01" gives
                            // 2019. A value that is not numeric leaves the year out.
                            info.put("year", Integer.parseInt(StringsKt.split(text, new String[]{"-"}, false, 0).get(0)));
                        } catch (Exception ignored) {
                        }
                    }

                    // 年龄
                    text = "";
                    try {
                        text = res.isNull("age") ? "" : res.getString("age");
                    } catch (Exception ignored) {
                    }
                    if (!(text.length() == 0)) {
                        try {
                            // Every non-digit is stripped before parsing, so "16+" gives 16. A
                            // value with no digits fails to parse and leaves the age out.
                            info.put("age", Integer.parseInt(new Regex("[^0-9]").replace(text, "")));
                        } catch (Exception ignored) {
                        }
                    }

                    // 时长
                    int mins = 0;
                    try {
                        text = "0";
                        try {
                            text = res.isNull("duration") ? "0" : res.getString("duration");
                        } catch (Exception ignored) {
                        }
                        // "duration" is parsed as whole minutes. A value like "1:30:00" fails,
                        // leaves mins at 0 and triggers the seconds fallback.
                        mins = Integer.parseInt(text);
                    } catch (Exception ignored) {
                    }
                    try {
                        if (mins == 0) {
                            int secs = 0;
                            try {
                                secs = res.getInt("duration_secs");
                            } catch (Exception ignored) {
                            }
                            // Integer division rounds down, so 5400 seconds gives 90 and 59
                            // seconds gives 0. Only a positive result is stored.
                            mins = secs / 60;
                        }
                        if (mins > 0) {
                            info.put("duration", mins);
                        }
                    } catch (Exception ignored) {
                    }
                    // An empty info object is not wrapped, so the caller gets {} rather than an
                    // empty mediaInfo.
                    if (info.length() > 0) {
                        mediaItems.put("mediaInfo", info);
                    }
                }
            } catch (Exception ignored) {
            }
            return mediaItems;
        }

        /**
         * Any earlier job is cancelled first, even when the method then returns early because
         * loading has already finished.
         */
        public final void refreshCategories() {
            CacheState state = this.cacheState;
            Job job = state.loadJob;
            if (job != null) {
                job.cancel(null);
            }
            if (state.loaded) {
                return;
            }
            Context ctx = SboxApplication.Companion.getInstance();
            String cacheFolderPath = ctx.getFilesDir().getAbsolutePath();
            // The key's folder is used, matching the path rule in loadCachedList.
            String baseDirPath = this.mKey.length() == 0 ? cacheFolderPath : cacheFolderPath + "/" + this.mKey;
            // The File is wrapped in a Ref so the coroutine body can share the same reference.
            Ref.ObjectRef<File> xtMovie_cate = new Ref.ObjectRef<>();
            xtMovie_cate.element = new File(baseDirPath + "/xtMovieCate.json");
            try {
                // The category file is deleted before the job starts, so an older copy is not left
                // in place.
                xtMovie_cate.element.delete();
            } catch (Exception ignored) {
            }
            // The job is stored so that the next call can cancel it.
            state.loadJob = BuildersKt.launch(ViewModelKt.getViewModelScope(state), Dispatchers.getIO(), CoroutineStart.DEFAULT, new CategoriesLoader(this, ctx, xtMovie_cate, state, null));
        }

        /**
         * Removes at most the first item whose "id" string equals the one in contents, matching
         * case-sensitively. If contents has no id, both sides can be null, and the first item
         * without an id is removed.
         */
        public final void removeItem(JSONObject contents) {
            String id = null;
            try {
                if (!contents.isNull("id")) {
                    id = contents.getString("id");
                }
            } catch (Exception ignored) {
                id = null;
            }
            try {
                int l = this.mMovieItems.size();
                int i = 0;
                while (i < l) {
                    int idx = i;
                    i++;
                    JSONObject item = this.mMovieItems.get(idx);
                    String testName = null;
                    try {
                        if (!item.isNull("id")) {
                            testName = item.getString("id");
                        }
                    } catch (Exception ignored) {
                    }
                    // The comparison is null-safe: two nulls count as equal, and one null does not
                    // equal a string.
                    if (StringsKt.equals(id, testName, false)) {
                        // The method returns right after removing, so the shifted indexes and the
                        // stale size l are never used.
                        this.mMovieItems.remove(idx);
                        return;
                    }
                }
            } catch (Exception ignored) {
            }
        }
}
