/*
 * Wraps the Retrofit interface that uploads a profile image as multipart, with the Authorization
 * header passed in on each call.
 */
package it.ralsalor.cesenafc.upload;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public class APIs {

    /**
     * Each call returns a Call that runs only on execute or enqueue; a ResponseBody result leaves
     * the reply unparsed.
     */
    public interface UploadAPIs {
        /**
         * POST https://api.club.example/v2.1/profiles/Me/Image, multipart: "file" (the image) and
         * "description". The reply body is not read.
         */
        @Multipart
        @POST("profiles/Me/Image")
        Call<ResponseBody> uploadImage(@Part MultipartBody.Part file,
                                       @Part("description") RequestBody description,
                                       @Header("Authorization") String authorization);
    }
}
