/*
 * Retrofit declaration of the post endpoints; each method is asynchronous and passes the response
 * body as a string to its Callback. Form-encoded methods send their @Field values in the request
 * body, while getPost and deletePost carry values in the path or the query string.
 */
package com.teldaria.writeas.remote;

import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface WriteApi
{
    @FormUrlEncoded
    @POST("/")
    void publish(@Field("w") String content,
                 @Field("font") String font,
                 @Field("lang") String language,
                 @Field("rtl") boolean isRTL,
                 Callback<String> callback);

    /**
     * t carries the post's modify token, as RemoteStore.unpublish passes it.
     */
    @FormUrlEncoded
    @POST("/{id}/unpublish")
    void unpublish(@Path("id") String id,
                   @Field("t") String t,
                   Callback<String> callback);

    @GET("/{id}")
    void getPost(@Path("id") String id, Callback<String> callback);

    /**
     * Shares POST / with publish but adds the id and t fields.
     */
    @FormUrlEncoded
    @POST("/")
    void update(@Field("id") String id,
                @Field("t") String t,
                @Field("w") String content,
                @Field("lang") String language,
                @Field("rtl") boolean isRTL,
                Callback<String> callback);

    @DELETE("/")
    void deletePost(@Query("id") String id,
                    @Query("t") String t,
                    Callback<String> callback);

    /**
     * Sends the same id and token as deletePost, but as a form POST with delete=true in the query.
     */
    @FormUrlEncoded
    @POST("/?delete=true")
    void deletePostHidden(@Field("id") String id,
                    @Field("t") String t,
                    Callback<String> callback);
}
