/*
 * Sends the chat image endpoints' HTTP calls: uploading a JPEG for a user and fetching an image's
 * details by id. A single shared instance wraps a client derived from ApiProvider's base client,
 * plus an interceptor that adds identification, language and optional token headers. The token is
 * fixed inside each built client, so setToken replaces the whole client. Both requests run
 * asynchronously; an HTTP error becomes an ApiError with status, message and body text, and a
 * success is parsed into an ImageRef. Either way the result is handed to ApiCallbacks.deliver.
 */
package com.ralmevan.geappkit.webchatkit.api;

import android.os.Build;
import android.text.TextUtils;

import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ApiCallbacks;
import com.ralmevan.geappkit.json.JsonConverter;
import com.ralmevan.geappkit.webchatkit.models.ImageRef;
import com.ralmevan.geappkit.webchatkit.providers.ApiProvider;
import com.ralmevan.geappkit.webchatkit.providers.ResourceProvider;
import com.ralmevan.geappkit.webchatkit.providers.UserProvider;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ImageApiClient
{
    /**
     * Content type of the uploaded image part.
     */
    private static final MediaType JPEG_MEDIA_TYPE = MediaType.parse("image/jpeg");

    /**
     * Created lazily on first getInstance call; guarded by LOCK.
     */
    private static ImageApiClient instance;
    private static final Object LOCK = new Object();
    /**
     * Replaced as a whole by rebuildClient; calls already created keep the client and token they
     * were made with.
     */
    private OkHttpClient client;

    /**
     * The whole check-and-create runs under LOCK so concurrent first callers get one instance.
     */
    public static ImageApiClient getInstance()
    {
        synchronized(LOCK)
        {
            if(instance == null)
            {
                instance = new ImageApiClient();
            }

            return instance;
        }
    }

    private ImageApiClient()
    {
        // The first client takes its token from UserProvider.getAuthToken(). Later changes arrive
        // only through setToken.
        String token = UserProvider.getInstance().getAuthToken();
        rebuildClient(token);
    }

    /**
     * Always starts from the base client rather than the current one, so repeated setToken calls
     * never stack several auth interceptors. newBuilder keeps the base client's settings and adds
     * this interceptor after its existing ones.
     */
    private void rebuildClient(String token)
    {
        OkHttpClient baseClient = ApiProvider.getInstance().getClient();
        OkHttpClient.Builder builder = baseClient.newBuilder();
        builder.addInterceptor(new AuthInterceptor(token));
        this.client = builder.build();
    }

    public void setToken(String token)
    {
        rebuildClient(token);
    }

    /**
     * toUserId is sent as the form field to_user_id, and imageData as a JPEG part named image.jpg.
     * The callback receives either the parsed ImageRef or an ApiError.
     */
    public void uploadImage(final int toUserId, byte[] imageData, final ApiCallback<ImageRef> callback)
    {
        // A form-type multipart body, so fields arrive as named form parts.
        MultipartBody.Builder multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        multipartBody.addFormDataPart("to_user_id", Integer.toString(toUserId));
        multipartBody.addFormDataPart("image", "image.jpg",
                RequestBody.create(JPEG_MEDIA_TYPE, imageData));

        // POSTs to the chat server's base URL followed by /api/v2/images/.
        Request request = new Request.Builder()
                .url(ResourceProvider.getInstance().getChatHttpUrl() + "/api/v2/images/")
                .post(multipartBody.build())
                .build();
        // Both outcomes go through ApiCallbacks.deliver. A transport failure carries only the
        // exception's message.
        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                ApiCallbacks.deliver(callback, ApiError.fromMessage(
                        e.getLocalizedMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // try-with-resources closes the body on every branch; body.string() is read
                // exactly once per branch.
                try(ResponseBody body = response.body())
                {
                    if (!response.isSuccessful()) {
                        ApiCallbacks.deliver(callback, ApiError.fromResponse(
                                response.code(), response.message(), body.string()));
                    } else {
                        ImageRef imageRef = JsonConverter.getInstance().fromJson(
                                body.string(), ImageRef.class);
                        ApiCallbacks.deliver(callback, imageRef);
                    }
                }
            }
        });
    }

    /**
     * Sends a GET, the builder's default, for one image's details.
     */
    public void fetchImage(final int imageId, final ApiCallback<ImageRef> callback)
    {
        // Locale.US keeps the id in ASCII digits: id 42 gives /api/v2/images/42/ after the chat
        // base URL.
        Request request = new Request.Builder()
                .url(ResourceProvider.getInstance().getChatHttpUrl() +
                        String.format(Locale.US, "/api/v2/images/%d/", imageId)).build();
        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                ApiCallbacks.deliver(callback, ApiError.fromMessage(
                        e.getLocalizedMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                try(ResponseBody body = response.body())
                {
                    if(!response.isSuccessful())
                    {
                        ApiCallbacks.deliver(callback, ApiError.fromResponse(
                                response.code(), response.message(), body.string()));
                    }
                    else
                    {
                        ImageRef imageRef = JsonConverter.getInstance().fromJson(
                                body.string(), ImageRef.class);
                        ApiCallbacks.deliver(callback, imageRef);
                    }
                }
            }
        });
    }

    /**
     * Stamps every request from this client with app identification headers and, when present, the
     * token captured at construction.
     */
    private class AuthInterceptor implements Interceptor
    {
        private String token;

        public AuthInterceptor(String token)
        {
            this.token = token;
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException
        {
            Request.Builder requestBuilder = chain.request().newBuilder();
            // header() replaces any existing User-Agent, while the later headers use addHeader and
            // append. The value is the app name, a slash, the version name, then the Android
            // release in parentheses.
            requestBuilder.header("User-Agent",
                    String.format("%s/%s (Android %s)",
                            AppContextHolder.getInstance().getAppName(),
                            AppContextHolder.getInstance().getVersionName(),
                            Build.VERSION.RELEASE));
            requestBuilder.addHeader("Accept-Language",
                    ResourceProvider.getInstance().getLanguageTag());
            // A null or empty token sends no Authorization header at all.
            if (!TextUtils.isEmpty(token)) {
                requestBuilder.addHeader("Authorization",
                        String.format("Token %s", token));
            }
            requestBuilder.addHeader("X-Client-Version",
                    AppContextHolder.getInstance().getVersionName());

            return chain.proceed(requestBuilder.build());
        }
    }
}
