/*
 * Declares Retrofit suspend endpoints for three board API families, each returning raw JSON for
 * the caller to parse. The endpoint is a @Url parameter, so the same interface can serve whichever
 * host its Retrofit instance targets.
 */
package com.example.safeboard.data

import com.google.gson.JsonElement
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface BooruApi {
    /**
     * The Gelbooru-style query is fixed at page=dapi, s=post, q=index, json=1; paging uses pid,
     * starting at 0.
     */
    @GET
    suspend fun getPosts(
        @Url endpoint: String = "index.php",
        @Query("page") page: String = "dapi",
        @Query("s") service: String = "post",
        @Query("q") query: String = "index",
        @Query("json") json: Int = 1,
        @Query("limit") limit: Int = 40,
        @Query("pid") pid: Int = 0,
        @Query("tags") tags: String,
        @Query("user_id") userId: String? = null,
        @Query("api_key") apiKey: String? = null,
    ): JsonElement

    /**
     * Danbooru sends the account name under the login parameter; paging here starts at 1.
     */
    @GET
    suspend fun getPostsDanbooru(
        @Url endpoint: String = "posts.json",
        @Query("limit") limit: Int = 40,
        @Query("page") page: Int = 1,
        @Query("tags") tags: String,
        @Query("login") userId: String? = null,
        @Query("api_key") apiKey: String? = null,
    ): JsonElement

    @GET
    suspend fun getPostsMoebooru(
        @Url endpoint: String = "post.json",
        @Query("limit") limit: Int = 40,
        @Query("page") page: Int = 1,
        @Query("tags") tags: String,
    ): JsonElement
}
