package http

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Url

interface HttpApi {
    // Any url with the given headers, answering the raw body
    @GET
    fun fetch(@Url url: String, @HeaderMap headers: Map<String, String>): Call<ResponseBody>
}
