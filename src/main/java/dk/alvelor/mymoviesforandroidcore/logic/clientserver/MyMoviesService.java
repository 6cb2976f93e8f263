/*
 * Retrofit declarations for the server page default.aspx, reached by GET with query parameters or
 * by POST with those plus a raw body; both return the unparsed response.
 */
package dk.alvelor.mymoviesforandroidcore.logic.clientserver;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface MyMoviesService {
    @POST("default.aspx")
    Call<ResponseBody> postRequest(@QueryMap Map<String, String> urlParameters, @Body RequestBody body);

    @GET("default.aspx")
    Call<ResponseBody> request(@QueryMap Map<String, String> urlParameters);
}
