/*
 * Wraps one shared OkHttpClient and exposes one asynchronous method per server endpoint for
 * accounts, listings, reviews, notifications and the community forum. Each method builds a URL
 * from CountryManager's API base plus a versioned path, adds form, multipart or query data, and
 * enqueues the call. The OkHttp callback then turns a 2xx JSON body into model objects through
 * JsonConverter, a non-2xx response into ApiError.fromResponse, and a transport failure into
 * ApiError.fromMessage, passing the outcome on through ApiCallbacks.deliver. The only shared state
 * is the singleton and its client field, which initClient replaces whenever rebuildClient is
 * called with a new token.
 */
package com.ralmevan.geclassifiedkit.api;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.ralmevan.geappkit.ads.model.FeaturedBanner;
import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiCallbacks;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.json.JsonConverter;
import com.ralmevan.geappkit.community.model.CommunityNotification;
import com.ralmevan.geappkit.community.model.Node;
import com.ralmevan.geappkit.community.model.NodeCategory;
import com.ralmevan.geappkit.community.model.Reply;
import com.ralmevan.geappkit.community.model.ReplyWithTopic;
import com.ralmevan.geappkit.community.model.SimpleTopic;
import com.ralmevan.geappkit.community.model.Topic;
import com.ralmevan.geappkit.util.ChatTimeFormatter;
import com.ralmevan.geappkit.hash.ImageHasher;
import com.ralmevan.geappkit.listingkit.model.Attribute;
import com.ralmevan.geappkit.listingkit.model.AttributeFormFieldType;
import com.ralmevan.geappkit.listingkit.model.AttributeGroup;
import com.ralmevan.geappkit.listingkit.model.AttributeType;
import com.ralmevan.geappkit.listingkit.model.ListingForm;
import com.ralmevan.geappkit.listingkit.model.Location;
import com.ralmevan.geappkit.listingkit.model.Option;
import com.ralmevan.geappkit.listingkit.media.ListingPhoto;
import com.ralmevan.geappkit.util.NumberUtils;
import com.ralmevan.geclassifiedkit.api.response.ApiResponse;
import com.ralmevan.geclassifiedkit.api.response.FacebookLoginResult;
import com.ralmevan.geclassifiedkit.api.model.CommunityProfile;
import com.ralmevan.geclassifiedkit.network.HttpClientManager;
import com.ralmevan.geclassifiedkit.image.ImageBytes;
import com.ralmevan.geclassifiedkit.image.ImageUtils;
import com.ralmevan.geclassifiedkit.session.AccountManager;
import com.ralmevan.geclassifiedkit.session.CountryManager;
import com.ralmevan.geclassifiedkit.session.PushTokenManager;
import com.ralmevan.geclassifiedkit.model.Account;
import com.ralmevan.geclassifiedkit.model.Banner;
import com.ralmevan.geclassifiedkit.model.Category;
import com.ralmevan.geclassifiedkit.model.Classified;
import com.ralmevan.geclassifiedkit.model.DetailedUser;
import com.ralmevan.geclassifiedkit.model.FeatureFlags;
import com.ralmevan.geclassifiedkit.model.Listing;
import com.ralmevan.geclassifiedkit.model.Notification;
import com.ralmevan.geclassifiedkit.model.NotificationSettings;
import com.ralmevan.geclassifiedkit.model.Region;
import com.ralmevan.geclassifiedkit.model.Review;
import com.ralmevan.geclassifiedkit.model.SearchResult;
import com.ralmevan.geclassifiedkit.model.User;
import com.ralmevan.geclassifiedkit.entity.ImagePair;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ApiClient {
	/**
	 * Monitor for getInstance only; it guards the lazy creation of the singleton and nothing else
	 * in the class.
	 */
	private static final Object lock = new Object();
	/**
	 * Created on the first getInstance call and never reset, so the app keeps one ApiClient; only
	 * its inner OkHttpClient is swapped by rebuildClient.
	 */
	private static ApiClient instance;
	/**
	 * Content type given to every image part in the multipart uploads below: avatars and listing
	 * photos alike are sent as image/jpeg.
	 */
	private static final MediaType jpegMediaType = MediaType.parse("image/jpeg");
	/**
	 * Replaced as a whole by initClient. Each request method reads it once when it calls newCall,
	 * so a call that has already started keeps the client, and so the token, it started with.
	 */
	private OkHttpClient client;

	// Adds client identification and the auth token to every request.
	private class AuthHeaderInterceptor implements Interceptor {
		/**
		 * Captured when the interceptor is built and never changed, so a new token only takes
		 * effect through a new interceptor, which rebuildClient supplies by building a whole new
		 * client.
		 */
		private String token;

		/**
		 * A null or empty token is allowed and means requests go out with no Authorization header.
		 */
		public AuthHeaderInterceptor(String token) {
			super();
			this.token = token;
		}

		/**
		 * Runs for every request made through this client. Because addInterceptor appends it after
		 * the interceptors already on the base client, those earlier interceptors see the request
		 * before these headers are added.
		 */
		@Override
		public Response intercept(Interceptor.Chain chain) throws IOException {
			Request.Builder requestBuilder = chain.request().newBuilder();
			// header replaces any User-Agent already set, while the addHeader calls below append.
			// The value takes the shape "<app name>/<version name> (Android <release>)", filled
			// from AppContextHolder and the device's OS release string.
			requestBuilder.header("User-Agent", String.format("%s/%s (Android %s)",
					AppContextHolder.getInstance().getAppName(), AppContextHolder.getInstance().getVersionName(), Build.VERSION.RELEASE));
			// Fixed preference list, the same on every device: Simplified Chinese first, then
			// English at quality weight 0.9, independent of the phone's locale.
			requestBuilder.addHeader("Accept-Language", "zh-Hans;q=1, en;q=0.9");
			// TextUtils.isEmpty is true for both null and "", so a logged-out client sends no
			// Authorization header at all rather than an empty one. With a token the header reads
			// "Token " followed by the token text.
			if (!TextUtils.isEmpty(this.token)) {
				requestBuilder.addHeader("Authorization", String.format("Token %s", this.token));
			}
			// The same version name that sits inside the User-Agent is also sent on its own, so
			// the server can read it without parsing the agent string.
			requestBuilder.addHeader("X-Client-Version", AppContextHolder.getInstance().getVersionName());
			// The rebuilt request is passed down the chain and the response comes back unchanged;
			// this interceptor only touches outgoing headers.
			return chain.proceed(requestBuilder.build());
		}
	}

	/**
	 * Every call takes the lock, not only the first, so two threads racing on first use still end
	 * up with a single instance and a single client.
	 */
	public static ApiClient getInstance() {
		synchronized (lock) {
			if (instance == null) {
				// The constructor reads the stored auth token at this moment; later token changes
				// reach the client only through rebuildClient.
				instance = new ApiClient();
			}
			return instance;
		}
	}

	/**
	 * Private so that getInstance is the only way in; the first client is built with whatever
	 * token AccountManager holds at that time.
	 */
	private ApiClient() {
		initClient(AccountManager.getInstance().getAuthToken());
	}

	/**
	 * Builds a fresh OkHttpClient from HttpClientManager's base client, with a persistent cookie
	 * jar and an auth interceptor holding the given token.
	 */
	private void initClient(String token) {
		// A new jar object is made on each rebuild, but its cookies are kept through
		// SharedPrefsCookiePersistor in the app's shared preferences, so a rebuilt client still
		// has the cookies the earlier client stored.
		PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(AppContextHolder.getInstance().getContext()));
		// The builder starts from the client that HttpClientManager supplies. The cookie jar and
		// the auth interceptor below are added on top of what that client already carries.
		OkHttpClient.Builder clientBuilder = HttpClientManager.getInstance().getClient().newBuilder();
		// cookieJar replaces whatever jar the base builder carried; only the persistent jar is
		// used by the built client.
		clientBuilder.cookieJar(cookieJar);
		clientBuilder.addInterceptor(new AuthHeaderInterceptor(token));
		// The field is assigned only after the build finishes, so other threads see either the old
		// client or the complete new one.
		this.client = clientBuilder.build();
	}

	/**
	 * Must be called when the stored token changes, for example after login, registration or
	 * logout: those methods do not touch the interceptor, and until this runs every request keeps
	 * sending the old Authorization header.
	 */
	public void rebuildClient(String token) {
		initClient(token);
	}

	/**
	 * GETs the feature flags for the given country code and platform, delivering a FeatureFlags
	 * object parsed from the whole body.
	 */
	public void fetchConfig(String countryCode, final ApiCallback<FeatureFlags> callback) {
		// Every endpoint URL is CountryManager's API URL followed by an absolute path. That
		// value therefore has to be a scheme and host with no trailing slash, or the result gets a
		// double slash such as host//api/v2/config/.
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v2/config/").newBuilder();
		// The country code comes from the caller, not from CountryManager, so the config can be
		// asked for a country other than the one whose API URL is used.
		urlBuilder.addQueryParameter("country_code", countryCode);
		urlBuilder.addQueryParameter("platform", "android");
		Request request = new Request.Builder().url(urlBuilder.build()).build();
		// enqueue returns at once; the response is handled later on one of OkHttp's background
		// threads, and which thread the ApiCallback finally runs on is decided by
		// ApiCallbacks.deliver.
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Reached when no HTTP response exists at all, such as a timeout, an unreachable
				// host or a cancelled call; with no status code, the error carries only the
				// exception's message.
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The try-with-resources closes the body on every path, which releases the
				// connection. A body can be read only once, so each branch below calls
				// body.string() exactly once.
				try (ResponseBody body = response.body()) {
					// isSuccessful is true for codes 200 through 299, so 201 or 204 count as
					// success while 304 or any 4xx and 5xx go to the error branch.
					if (response.isSuccessful()) {
						FeatureFlags result = JsonConverter.getInstance().fromJson(body.string(), FeatureFlags.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						// The error body is read and handed over with the status code and reason
						// phrase, so a server's validation message, such as a 400 with a JSON list
						// of field errors, reaches the caller.
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * GETs the banner list with no parameters. It is the first of the list endpoints, all of which
	 * follow the same steps: parse the body as a JSON tree, check it is an array, and convert each
	 * element on its own.
	 */
	public void fetchBanners(final ApiCallback<List<Banner>> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v2/banners/").newBuilder();
		Request request = new Request.Builder().url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						// The whole body is parsed into a tree before any conversion; text that is
						// not JSON makes the parser throw out of onResponse.
						JsonElement jsonElement = new JsonParser().parse(body.string());
						// Only an array leads to a delivery. A body that parses to an object or to
						// JSON null reaches neither deliver call, so the callback is not invoked
						// for it.
						if (jsonElement.isJsonArray()) {
							JsonArray jsonArray = jsonElement.getAsJsonArray();
							// Elements are collected in a raw ArrayList and converted one at a
							// time, so a single element that does not fit Banner fails the whole
							// list.
							ArrayList result = new ArrayList();
							Iterator iterator = jsonArray.iterator();

							while (iterator.hasNext()) {
								JsonElement element = (JsonElement) iterator.next();
								// getAsJsonObject throws IllegalStateException when an element is
								// not an object; a body such as [1, 2] is an array and passes the
								// check above but fails here.
								result.add(JsonConverter.getInstance().fromJson(element.getAsJsonObject(), Banner.class));
							}

							// An empty array [] gives an empty list, delivered as a success and
							// not as an error.
							ApiCallbacks.deliver(callback, result);
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * GETs a per-banner path and ignores the body. Locale.US keeps the digits ASCII in every
	 * device locale, so id 42 always gives /api/v2/access-banner/42/.
	 */
	public void accessBanner(int bannerId, final ApiCallback<String> callback) {
		Request request = new Request.Builder().url(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v2/access-banner/%d/", bannerId)).build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						// On success the body is never read, only closed, and "" is delivered just
						// as a marker that the request succeeded.
						ApiCallbacks.deliver(callback, "");
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * Same steps as fetchBanners, but each element becomes a FeaturedBanner, a model type from the
	 * appkit ads package and not the classified Banner.
	 */
	public void fetchAds(final ApiCallback<List<FeaturedBanner>> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v2/ads/").newBuilder();
		Request request = new Request.Builder().url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						JsonElement jsonElement = new JsonParser().parse(body.string());
						if (jsonElement.isJsonArray()) {
							JsonArray jsonArray = jsonElement.getAsJsonArray();
							ArrayList result = new ArrayList();
							Iterator iterator = jsonArray.iterator();

							while (iterator.hasNext()) {
								JsonElement element = (JsonElement) iterator.next();
								result.add(JsonConverter.getInstance().fromJson(element.getAsJsonObject(), FeaturedBanner.class));
							}

							ApiCallbacks.deliver(callback, result);
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * Like accessBanner, success carries no payload and delivers "".
	 */
	public void accessAd(int adId, final ApiCallback<String> callback) {
		// Built through HttpUrl.Builder although no query parameters are added; the result is the
		// same URL the plain string would give.
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v2/access-ad/%d/", adId)).newBuilder();
		Request request = new Request.Builder().url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						ApiCallbacks.deliver(callback, "");
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * GETs the regions list and delivers one Region per array element.
	 */
	public void fetchStatesCities(final ApiCallback<List<Region>> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v2/states-cities/").newBuilder();
		// The country_id sent is a fixed 1, whatever country CountryManager's URL points at; the
		// country code used by other methods plays no part here.
		urlBuilder.addQueryParameter("country_id", Integer.toString(1));
		Request request = new Request.Builder().url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						JsonElement jsonElement = new JsonParser().parse(body.string());
						if (jsonElement.isJsonArray()) {
							JsonArray jsonArray = jsonElement.getAsJsonArray();
							ArrayList result = new ArrayList();
							Iterator iterator = jsonArray.iterator();
							while (iterator.hasNext()) {
								JsonElement element = (JsonElement) iterator.next();
								// Each element goes through JsonConverter on its own; a failing
								// element throws and nothing is delivered for the whole response.
								result.add(JsonConverter.getInstance().fromJson(element.getAsJsonObject(), Region.class));
							}
							ApiCallbacks.deliver(callback, result);
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * Creates an account with a URL-encoded POST and delivers the parsed ApiResponse. The password
	 * is sent twice, as password1 and password2, so both fields always match; agreement is always
	 * "true"; and device_id is read from PushTokenManager when the body is built.
	 */
	public void register(String email, String username, String password, int cityId, final ApiCallback<ApiResponse> callback) {
		FormBody requestBody = new FormBody.Builder()
				.add("email", email)
				.add("username", username)
				.add("password1", password)
				.add("password2", password)
				.add("agreement", Boolean.toString(true))
				.add("city_id", Integer.toString(cityId))
				.add("client", "android")
				.add("device_id", PushTokenManager.getInstance().getDeviceId())
				.build();
		// The client is not rebuilt here, so even if the response carries a token, later requests
		// keep the old Authorization header until the caller runs rebuildClient.
		Request request = new Request.Builder().url(CountryManager.getInstance().getApiUrl() + "/api/v2/register/").post(requestBody).build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						// The whole success body is parsed as one ApiResponse; which fields it
						// holds is up to that model class.
						ApiResponse result = JsonConverter.getInstance().fromJson(body.string(), ApiResponse.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * Logs in with username and password as form fields, plus the client name and push device id,
	 * and delivers the parsed ApiResponse. Like register, it leaves the interceptor's token alone.
	 */
	public void login(String username, String password, final ApiCallback<ApiResponse> callback) {
		FormBody requestBody = new FormBody.Builder()
				.add("username", username)
				.add("password", password)
				.add("client", "android")
				.add("device_id", PushTokenManager.getInstance().getDeviceId())
				.build();
		// POST with a URL-encoded body; FormBody percent-encodes each value, so symbols in a
		// password reach the server unchanged.
		Request request = new Request.Builder().url(CountryManager.getInstance().getApiUrl() + "/api/v2/login/").post(requestBody).build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						ApiResponse result = JsonConverter.getInstance().fromJson(body.string(), ApiResponse.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * A plain GET with no body. Success delivers "" and nothing else is cleared: stored cookies
	 * and the interceptor's token stay as they are until rebuildClient runs.
	 */
	public void logout(final ApiCallback<String> callback) {
		Request request = new Request.Builder().url(CountryManager.getInstance().getApiUrl() + "/api/v2/logout/").build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						ApiCallbacks.deliver(callback, "");
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * Registers through a Facebook access token with a multipart form, so an avatar image can go
	 * in the same request as the text fields. City and device id are sent as for register.
	 */
	public void registerWithFacebook(String email, String username, int cityId, ImagePair avatar, String accessToken, final ApiCallback<ApiResponse> callback) {
		MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		bodyBuilder.addFormDataPart("email", email);
		bodyBuilder.addFormDataPart("username", username);
		bodyBuilder.addFormDataPart("access_token", accessToken);
		bodyBuilder.addFormDataPart("city_id", Integer.toString(cityId));
		bodyBuilder.addFormDataPart("client", "android");
		bodyBuilder.addFormDataPart("device_id", PushTokenManager.getInstance().getDeviceId());
		// avatar itself must not be null, since its getters are called at once. The thumbnail wins
		// when present and is compressed with compressThumbnail; only without it is the preview
		// sent through compressPreview; with neither the request goes out with no avatar part.
		if (avatar.getThumbnail() != null) {
			bodyBuilder.addFormDataPart("avatar", "avatar.jpg", RequestBody.create(jpegMediaType, ImageUtils.compressThumbnail(avatar.getThumbnail())));
		} else if (avatar.getPreview() != null) {
			bodyBuilder.addFormDataPart("avatar", "avatar.jpg", RequestBody.create(jpegMediaType, ImageUtils.compressPreview(avatar.getPreview())));
		}

		// Success delivers the ApiResponse; as with register, the client's token is not updated
		// here.
		Request request = new Request.Builder().url(CountryManager.getInstance().getApiUrl() + "/api/v2/facebook-auth-register/").post(bodyBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						ApiResponse result = JsonConverter.getInstance().fromJson(body.string(), ApiResponse.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * Posts a Facebook access token and delivers a FacebookLoginResult that says whether the
	 * server wants a sign-up first; only when no sign-up is required does the result also carry
	 * the ApiResponse.
	 */
	public void loginWithFacebook(String accessToken, final ApiCallback<FacebookLoginResult> callback) {
		FormBody requestBody = new FormBody.Builder()
				.add("access_token", accessToken)
				.add("client", "android")
				.add("device_id", PushTokenManager.getInstance().getDeviceId())
				.build();
		Request request = new Request.Builder().url(CountryManager.getInstance().getApiUrl() + "/api/v2/facebook-auth-login/").post(requestBody).build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						// The body is stored as a string because it is needed twice, first as a
						// tree to read the flag and then as an ApiResponse, and an OkHttp body can
						// be read only once.
						String responseBody = body.string();
						JsonElement jsonElement = new JsonParser().parse(responseBody);
						if (jsonElement.isJsonObject()) {
							// The body is expected to hold signup_required as a primitive;
							// getAsBoolean also accepts the string "true", so both true and "true"
							// set the flag.
							JsonPrimitive signupRequired = jsonElement.getAsJsonObject().getAsJsonPrimitive("signup_required");
							FacebookLoginResult result = new FacebookLoginResult();
							result.setSignupRequired(signupRequired.getAsBoolean());
							// For a body such as {"signup_required": true} the result goes out
							// with the flag set and no ApiResponse, so callers must check
							// isSignupRequired before reading the response.
							if (result.isSignupRequired()) {
								ApiCallbacks.deliver(callback, result);
							} else {
								// When the flag is false the same stored string is parsed again as
								// an ApiResponse and attached to the result before delivery.
								result.setResponse(JsonConverter.getInstance().fromJson(responseBody, ApiResponse.class));
								ApiCallbacks.deliver(callback, result);
							}
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * Sends the device token as a form POST and returns at once. There is no callback parameter
	 * and both handlers are empty, so the caller never learns whether it worked.
	 */
	public void registerPushToken(String deviceToken) {
		FormBody requestBody = new FormBody.Builder().add("device_token", deviceToken).build();
		Request request = new Request.Builder().url(CountryManager.getInstance().getApiUrl() + "/api/v2/gcm-device-token/").post(requestBody).build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {

			}
		});
	}

	/**
	 * GETs /me/ and delivers the Account. No user id is sent; the account is whichever one the
	 * request's Authorization header and cookies identify.
	 */
	public void fetchMyProfile(final ApiCallback<Account> callback) {
		Request request = new Request.Builder().url(CountryManager.getInstance().getApiUrl() + "/api/v2/me/").build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						Account result = JsonConverter.getInstance().fromJson(body.string(), Account.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * Updates the profile with a multipart POST to the v4 path and delivers the Account the server
	 * returns. Email, username, city and phone are always sent; the avatar part is added only for
	 * a non-null bitmap.
	 */
	public void updateProfile(Bitmap avatar, String email, String username, int cityId, String phoneNumber, final ApiCallback<Account> callback) {
		MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		bodyBuilder.addFormDataPart("email", email);
		bodyBuilder.addFormDataPart("username", username);
		bodyBuilder.addFormDataPart("city_id", Integer.toString(cityId));
		bodyBuilder.addFormDataPart("phone_number", phoneNumber);
		if (avatar != null) {
			// Avatars here are always compressed with compressThumbnail, the same encoder
			// registerWithFacebook uses when it has a thumbnail.
			bodyBuilder.addFormDataPart("avatar", "avatar.jpg", RequestBody.create(jpegMediaType, ImageUtils.compressThumbnail(avatar)));
		}
		Request request = new Request.Builder().url(CountryManager.getInstance().getApiUrl() + "/api/v4/me/").post(bodyBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						Account result = JsonConverter.getInstance().fromJson(body.string(), Account.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * Searches users with paging. The city comes from the stored account and not from an argument,
	 * so results follow the user's saved city.
	 */
	public void searchUsers(String query, int offset, int limit, final ApiCallback<List<User>> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v2/users/").newBuilder();
		urlBuilder.addQueryParameter("city_id", Integer.toString(AccountManager.getInstance().getCityId()));
		urlBuilder.addQueryParameter("offset", Integer.toString(offset));
		urlBuilder.addQueryParameter("limit", Integer.toString(limit));
		// A null query leaves the parameter out, while an empty string still adds it as query=
		// with no value, so callers wanting no filter must pass null.
		if (query != null) {
			urlBuilder.addQueryParameter("query", query);
		}
		Request request = new Request.Builder().url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						JsonElement jsonElement = new JsonParser().parse(body.string());
						if (jsonElement.isJsonArray()) {
							JsonArray jsonArray = jsonElement.getAsJsonArray();
							ArrayList result = new ArrayList();
							Iterator iterator = jsonArray.iterator();
							while (iterator.hasNext()) {
								JsonElement element = (JsonElement) iterator.next();
								result.add(JsonConverter.getInstance().fromJson(element.getAsJsonObject(), User.class));
							}
							ApiCallbacks.deliver(callback, result);
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * GETs one user by id; the %d path with Locale.US gives plain ASCII digits, e.g. userId 7
	 * becomes /api/v2/user/7/.
	 */
	public void fetchUser(int userId, final ApiCallback<DetailedUser> callback) {
		Request request = new Request.Builder().url(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v2/user/%d/", userId)).build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						DetailedUser result = JsonConverter.getInstance().fromJson(body.string(), DetailedUser.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * POSTs the emailed code as form field code and delivers the updated Account parsed from the
	 * success body.
	 */
	public void verifyEmail(final String code, final ApiCallback<Account> callback) {
		FormBody requestBody = new FormBody.Builder().add("code", code).build();
		Request request = new Request.Builder().url(CountryManager.getInstance().getApiUrl() + "/api/v2/email-verify/").post(requestBody).build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						Account result = JsonConverter.getInstance().fromJson(body.string(), Account.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * A GET that asks the server to send an email code; nothing is read from the body, and success
	 * is marked by "".
	 */
	public void requestEmailVerifyCode(final ApiCallback<String> callback) {
		Request request = new Request.Builder().url(CountryManager.getInstance().getApiUrl() + "/api/v2/email-verify-code/").build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						ApiCallbacks.deliver(callback, "");
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * POSTs the code to the v5 phone-number-verify path and delivers the Account from the body,
	 * unlike verifyPhone below, which sends the same field to a v2 path and delivers only "".
	 */
	public void verifyPhoneNumber(String code, final ApiCallback<Account> callback) {
		FormBody requestBody = new FormBody.Builder().add("code", code).build();
		Request request = new Request.Builder().url(CountryManager.getInstance().getApiUrl() + "/api/v5/phone-number-verify/").post(requestBody).build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						Account result = JsonConverter.getInstance().fromJson(body.string(), Account.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * The v2 phone check: same code field as verifyPhoneNumber, but the body is ignored on success
	 * and "" is delivered.
	 */
	public void verifyPhone(String code, final ApiCallback<String> callback) {
		FormBody requestBody = new FormBody.Builder().add("code", code).build();
		Request request = new Request.Builder().url(CountryManager.getInstance().getApiUrl() + "/api/v2/phone-verify/").post(requestBody).build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						ApiCallbacks.deliver(callback, "");
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * Sends the phone number in the form body, not the URL, and delivers "" once the server
	 * accepts the request.
	 */
	public void requestPhoneVerifyCode(String phoneNumber, final ApiCallback<String> callback) {
		FormBody requestBody = new FormBody.Builder().add("phone_number", phoneNumber).build();
		Request request = new Request.Builder().url(CountryManager.getInstance().getApiUrl() + "/api/v2/phone-verify-code/").post(requestBody).build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						ApiCallbacks.deliver(callback, "");
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * GETs the push notification settings; updatePushSettings POSTs to the same path, so only the
	 * HTTP method tells reading from writing.
	 */
	public void fetchPushSettings(final ApiCallback<NotificationSettings> callback) {
		Request request = new Request.Builder().url(CountryManager.getInstance().getApiUrl() + "/api/v2/push-notifications/").build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						NotificationSettings result = JsonConverter.getInstance().fromJson(body.string(), NotificationSettings.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * Sends all seven notification switches as a multipart form and delivers "" on success.
	 */
	public void updatePushSettings(NotificationSettings settings, final ApiCallback<String> callback) {
		MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		// Every flag is sent on each call as "true" or "false", so a caller changing one switch
		// must fill the other six from current values, e.g. from fetchPushSettings, or the server
		// gets whatever the settings object holds.
		bodyBuilder.addFormDataPart("is_chat_on", Boolean.toString(settings.getChatOn()));
		bodyBuilder.addFormDataPart("is_announcement_on", Boolean.toString(settings.getAnnouncementOn()));
		bodyBuilder.addFormDataPart("is_favorite_change_on", Boolean.toString(settings.getFavoriteChangeOn()));
		bodyBuilder.addFormDataPart("is_new_follower_on", Boolean.toString(settings.getNewFollowerOn()));
		bodyBuilder.addFormDataPart("is_new_review_on", Boolean.toString(settings.getNewReviewOn()));
		bodyBuilder.addFormDataPart("is_new_reply_on", Boolean.toString(settings.getNewReplyOn()));
		bodyBuilder.addFormDataPart("is_new_like_on", Boolean.toString(settings.getNewLikeOn()));
		Request request = new Request.Builder().url(CountryManager.getInstance().getApiUrl() + "/api/v2/push-notifications/").post(bodyBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						ApiCallbacks.deliver(callback, "");
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * POSTs the user id to the blockships path and delivers the blocked field from the reply
	 * object.
	 */
	public void blockUser(int userId, final ApiCallback<Boolean> callback) {
		FormBody requestBody = new FormBody.Builder().add("user_id", String.valueOf(userId)).build();
		Request request = new Request.Builder().url(CountryManager.getInstance().getApiUrl() + "/api/v2/blockships/").post(requestBody).build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						JsonElement jsonElement = new JsonParser().parse(body.string());
						if (jsonElement.isJsonObject()) {
							// The delivered Boolean is the block state the server reports after
							// this call, e.g. {"blocked": true} delivers true; a reply that is not
							// an object delivers nothing.
							JsonPrimitive blocked = jsonElement.getAsJsonObject().getAsJsonPrimitive("blocked");
							ApiCallbacks.deliver(callback, blocked.getAsBoolean());
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * GETs the categories for a country code on the v6 path, one Category per array element.
	 */
	public void fetchCategories(String countryCode, final ApiCallback<List<Category>> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v6/categories/").newBuilder();
		urlBuilder.addQueryParameter("country_code", countryCode);
		Request request = new Request.Builder().url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						JsonElement jsonElement = new JsonParser().parse(body.string());
						if (jsonElement.isJsonArray()) {
							JsonArray jsonArray = jsonElement.getAsJsonArray();
							ArrayList result = new ArrayList();
							Iterator iterator = jsonArray.iterator();

							while (iterator.hasNext()) {
								JsonElement element = (JsonElement) iterator.next();
								result.add(JsonConverter.getInstance().fromJson(element.getAsJsonObject(), Category.class));
							}

							ApiCallbacks.deliver(callback, result);
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * GETs the attribute form for a category and delivers it as one ListingForm.
	 */
	public void fetchCategoryAttributes(int categoryId, String formType, int cityId, final ApiCallback<ListingForm> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v6/category/%d/attributes/", categoryId)).newBuilder();
		// isEmpty covers null and "", so either one leaves form_type out and the server's default
		// form applies.
		if (!TextUtils.isEmpty(formType)) {
			urlBuilder.addQueryParameter("form_type", formType);
		}
		// The city is always sent, even 0, which goes out as city_id=0.
		urlBuilder.addQueryParameter("city_id", Integer.toString(cityId));
		Request request = new Request.Builder().url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						ListingForm result = JsonConverter.getInstance().fromJson(body.string(), ListingForm.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				}
			}
		});
	}

	/**
	 * Searches listings with paging, optional text, category, price bounds and attribute filters,
	 * all sent as query parameters, and delivers a list of Listing.
	 */
	public void searchClassifieds(String query, int categoryId, int minPrice, int maxPrice, List<AttributeGroup> attributeGroups, int offset, int limit, final ApiCallback<List<Listing>> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v5/classifieds/").newBuilder();
		// The city comes from the account's stored city id, not from an argument. Changing the
		// user's location changes every search made after that.
		urlBuilder.addQueryParameter("city_id", Integer.toString(AccountManager.getInstance().getCityId()));
		// offset and limit are always sent as given; no bounds are checked here.
		urlBuilder.addQueryParameter("offset", Integer.toString(offset));
		urlBuilder.addQueryParameter("limit", Integer.toString(limit));
		if (query != null) {
			urlBuilder.addQueryParameter("query", query);
		}
		// A value of zero or below means no filter for category and both prices. With minPrice 0
		// and maxPrice 500 only max_price=500 is sent, so a minimum of exactly 0 cannot be told
		// apart from no minimum.
		if (categoryId > 0) {
			urlBuilder.addQueryParameter("category_id", Integer.toString(categoryId));
		}
		if (minPrice > 0) {
			urlBuilder.addQueryParameter("min_price", Integer.toString(minPrice));
		}
		if (maxPrice > 0) {
			urlBuilder.addQueryParameter("max_price", Integer.toString(maxPrice));
		}
		// option and key are declared once and reused for every attribute below; each assignment
		// overwrites the previous one.
		Option option;

		String key;
		// With null groups only the base filters above go out; an empty list has the same effect.
		if (attributeGroups != null) {
			Iterator groupIterator = attributeGroups.iterator();

			while (groupIterator.hasNext()) {
				AttributeGroup attributeGroup = (AttributeGroup) groupIterator.next();
				Iterator attributeIterator = attributeGroup.getAttributes().iterator();

				while (attributeIterator.hasNext()) {
					Attribute attribute = (Attribute) attributeIterator.next();
					// Only attributes whose type equals AttributeTypeDefault's value are sent;
					// every other type is skipped without adding a parameter.
					if (attribute.getType() != AttributeType.AttributeTypeDefault.getValue()) {
						continue;
					}

					// Each attribute becomes its own parameter name, e.g. id 7 gives attribute_7.
					key = String.format(Locale.US, "attribute_%d", attribute.getId());
					short fieldType = attribute.getFieldType();
					// For single choice the option list wins: options 3 and 5 add
					// attribute_7=3&attribute_7=5, since addQueryParameter appends repeated names.
					// Only when the list is null is the single default option used, and with
					// neither nothing is sent.
					if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeSingleChoice.getValue()) {
						if (attribute.getDefaultOptions() != null) {
							Iterator optionIterator = attribute.getDefaultOptions().iterator();

							while (optionIterator.hasNext()) {
								option = (Option) optionIterator.next();
								urlBuilder.addQueryParameter(key, Integer.toString(option.getId()));
							}
						} else if (attribute.getDefaultOption() != null) {
							urlBuilder.addQueryParameter(key, Integer.toString(attribute.getDefaultOption().getId()));
						}
					} else if (fieldType != AttributeFormFieldType.AttributeFormFieldTypeMultipleChoice.getValue() && fieldType != AttributeFormFieldType.AttributeFormFieldTypeMultipleGridChoice.getValue()) {
						// Booleans are always sent, false included, so an unticked switch still
						// filters the search as attribute_N=false.
						if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeBoolean.getValue()) {
							urlBuilder.addQueryParameter(key, Boolean.toString(attribute.isEnabled()));
						} else if (!TextUtils.isEmpty(attribute.getHint())) {
							// Other single-value fields, date pickers among them here, are sent
							// only when the hint text is not empty. Integer fields go through
							// NumberUtils.cleanNumber first; all others send the hint as it
							// stands.
							if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeInteger.getValue()) {
								urlBuilder.addQueryParameter(key, NumberUtils.cleanNumber(attribute.getHint()));
							} else {
								urlBuilder.addQueryParameter(key, attribute.getHint());
							}
						}
					} else if (attribute.getDefaultOptions() != null) {
						// Multiple and grid choices add one attribute_N per option in the list.
						// Unlike single choice, there is no fallback to a single default option,
						// so a null list sends nothing.
						Iterator optionIterator = attribute.getDefaultOptions().iterator();

						while (optionIterator.hasNext()) {
							option = (Option) optionIterator.next();
							urlBuilder.addQueryParameter(key, Integer.toString(option.getId()));
						}
					}
				}
			}
		}

		// The URL is complete only here, after all filters; HttpUrl encodes every parameter value,
		// so spaces and symbols in the query are escaped.
		Request request = new Request.Builder().url(urlBuilder.build()).build();
		// From here the callbacks close the body by hand instead of using try-with-resources; the
		// outcome is the same as the earlier methods.
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			// Same parsing as the list fetches above: an array delivers a list of Listing, any
			// other JSON value delivers nothing.
			public void onResponse(Call call, Response response) throws IOException {
				// The body may in principle be null, so it is checked before closing, just as
				// try-with-resources skips closing a null resource.
				ResponseBody body = response.body();
				// Holds the exception thrown by the try block, if any, so that a later failure in
				// close is attached to it and does not replace it.
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonArray()) {
							JsonArray jsonArray = jsonElement.getAsJsonArray();
							ArrayList result = new ArrayList();
							Iterator iterator = jsonArray.iterator();

							while (iterator.hasNext()) {
								JsonElement element = (JsonElement) iterator.next();
								result.add(JsonConverter.getInstance().fromJson(element.getAsJsonObject(), Listing.class));
							}

							ApiCallbacks.deliver(callback, result);
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					// Rethrowing a Throwable compiles here because Java's precise rethrow lets t
					// carry only what the try block can throw: IOException or unchecked
					// exceptions.
					primaryError = t;
					throw t;
				} finally {
					// Without a pending error, an exception from close propagates on its own; with
					// one, it is added as suppressed to the first error.
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							// Normal path: the body is closed once the callback has been
							// delivered, which hands the connection back to OkHttp.
							body.close();
						}
					}
				}

			}
		});
	}

	/**
	 * GETs recommended listings for an explicit city id, unlike searchClassifieds, which reads the
	 * stored account city; paging works the same way.
	 */
	public void fetchRecommendedClassifieds(int cityId, int offset, int limit, final ApiCallback<List<Listing>> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v5/recommend-classifieds/").newBuilder();
		urlBuilder.addQueryParameter("city_id", Integer.toString(cityId));
		urlBuilder.addQueryParameter("offset", Integer.toString(offset));
		urlBuilder.addQueryParameter("limit", Integer.toString(limit));
		Request request = (new Request.Builder()).url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonArray()) {
							JsonArray jsonArray = jsonElement.getAsJsonArray();
							ArrayList result = new ArrayList();
							Iterator iterator = jsonArray.iterator();

							while (iterator.hasNext()) {
								JsonElement element = (JsonElement) iterator.next();
								result.add(JsonConverter.getInstance().fromJson(element.getAsJsonObject(), Listing.class));
							}

							ApiCallbacks.deliver(callback, result);
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Creates a listing with one multipart POST holding the basic fields, the location, the
	 * attribute values and every photo with its hash, and delivers the Classified the server
	 * returns.
	 */
	public void createClassified(int categoryId, String title, int price, String description, Location location, String postalCode, String phoneNumber, List<Bitmap> photos, List<AttributeGroup> attributeGroups, final ApiCallback<Classified> callback) {
		MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		bodyBuilder.addFormDataPart("category", Integer.toString(categoryId));
		bodyBuilder.addFormDataPart("title", title);
		bodyBuilder.addFormDataPart("price_value", Integer.toString(price));
		bodyBuilder.addFormDataPart("description", description);
		// The address is always sent; location must not be null, since its getters are called
		// without a check.
		bodyBuilder.addFormDataPart("address", location.getAddress());
		// Place name, latitude and longitude go out together and only when the name is non-empty,
		// so a location with coordinates but no name sends just the address.
		if (!TextUtils.isEmpty(location.getName())) {
			bodyBuilder.addFormDataPart("place_name", location.getName());
			bodyBuilder.addFormDataPart("latitude", Double.toString(location.getLatitude()));
			bodyBuilder.addFormDataPart("longitude", Double.toString(location.getLongitude()));
		}

		// Empty or null postal codes are left out entirely instead of being sent as empty fields.
		if (!TextUtils.isEmpty(postalCode)) {
			bodyBuilder.addFormDataPart("postal_code", postalCode);
		}

		bodyBuilder.addFormDataPart("phone_number", phoneNumber);
		Iterator groupIterator;
		Attribute attribute;
		String key;
		Option option;
		if (attributeGroups != null) {
			groupIterator = attributeGroups.iterator();

			// The labelled loop amounts to a for-each over groups: the inner while restarts after
			// each group's attributes, and break groupLoop leaves both loops once no group is
			// left.
			groupLoop:
			while (true) {
				while (true) {
					if (!groupIterator.hasNext()) {
						break groupLoop;
					}

					AttributeGroup attributeGroup = (AttributeGroup) groupIterator.next();
					Iterator attributeIterator = attributeGroup.getAttributes().iterator();

					while (attributeIterator.hasNext()) {
						attribute = (Attribute) attributeIterator.next();
						// Only default-type attributes are sent, as in searchClassifieds; each
						// becomes an attribute_N form part.
						if (attribute.getType() == AttributeType.AttributeTypeDefault.getValue()) {
							key = String.format(Locale.US, "attribute_%d", attribute.getId());
							short fieldType = attribute.getFieldType();
							Iterator optionIterator;
							// Single choice here sends only the single default option, unlike
							// searchClassifieds, which sends every entry of the options list
							// first.
							if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeSingleChoice.getValue()) {
								option = attribute.getDefaultOption();
								if (option != null) {
									bodyBuilder.addFormDataPart(key, Integer.toString(option.getId()));
								}
							} else if (fieldType != AttributeFormFieldType.AttributeFormFieldTypeMultipleChoice.getValue() && fieldType != AttributeFormFieldType.AttributeFormFieldTypeMultipleGridChoice.getValue()) {
								if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeBoolean.getValue()) {
									bodyBuilder.addFormDataPart(key, Boolean.toString(attribute.isEnabled()));
								} else if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeDatePicker.getValue()) {
									// Date pickers send ChatTimeFormatter's rendering of the
									// attribute's updated date, even when the hint is empty,
									// whereas searchClassifieds treats them as text.
									bodyBuilder.addFormDataPart(key, ChatTimeFormatter.format(attribute.getUpdatedDate()));
								} else if (!TextUtils.isEmpty(attribute.getHint())) {
									// Integer hints pass through NumberUtils.cleanNumber; other
									// text is sent as is, and empty text sends no part.
									if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeInteger.getValue()) {
										bodyBuilder.addFormDataPart(key, NumberUtils.cleanNumber(attribute.getHint()));
									} else {
										bodyBuilder.addFormDataPart(key, attribute.getHint());
									}
								}
							} else if (attribute.getDefaultOptions() != null) {
								// Each option in a multiple or grid choice adds one more part
								// under the same name; multipart forms allow repeated names.
								optionIterator = attribute.getDefaultOptions().iterator();

								while (optionIterator.hasNext()) {
									option = (Option) optionIterator.next();
									bodyBuilder.addFormDataPart(key, Integer.toString(option.getId()));
								}
							}
						}
					}
				}
			}
		}

		// photos must not be null. Photo i becomes part photo_i with file name photo_i.jpg,
		// followed by photo_i_hash, so two photos give photo_0, photo_0_hash, photo_1,
		// photo_1_hash.
		for (int index = 0; index < photos.size(); ++index) {
			// Each bitmap is compressed once and the same bytes are both uploaded and hashed, so
			// the hash describes exactly the JPEG that is sent.
			byte[] bytes = ImageUtils.compressToBytes(photos.get(index));
			bodyBuilder.addFormDataPart(String.format(Locale.US, "photo_%d", index), String.format(Locale.US, "photo_%d.jpg", index), RequestBody.create(jpegMediaType, bytes));
			String hash = ImageHasher.computeHash(bytes);
			// When ImageHasher returns null the hash part is left out, but the photo itself is
			// still uploaded.
			if (hash != null) {
				bodyBuilder.addFormDataPart(String.format(Locale.US, "photo_%d_hash", index), hash);
			}
		}

		// POST to the v6 collection path; the new listing comes back as a Classified in the
		// success body.
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + "/api/v6/classifieds/").post(bodyBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						Classified result = JsonConverter.getInstance().fromJson(body.string(), Classified.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * GETs one listing on the v9 path; each endpoint pins its own API version, so create, fetch
	 * and delete use different version numbers.
	 */
	public void fetchClassified(int classifiedId, final ApiCallback<Classified> callback) {
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v9/classifieds/%d/", classifiedId)).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						Classified result = JsonConverter.getInstance().fromJson(body.string(), Classified.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Sends the full edited listing to the v6 item path with POST; the fields, location rule and
	 * attribute handling match createClassified, and only the photo step differs.
	 */
	public void updateClassified(int classifiedId, int categoryId, String title, int price, String description, Location location, String postalCode, String phoneNumber, List<ListingPhoto> photos, List<AttributeGroup> attributeGroups, final ApiCallback<Classified> callback) {
		MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		bodyBuilder.addFormDataPart("category", Integer.toString(categoryId));
		bodyBuilder.addFormDataPart("title", title);
		bodyBuilder.addFormDataPart("price_value", Integer.toString(price));
		bodyBuilder.addFormDataPart("description", description);
		bodyBuilder.addFormDataPart("address", location.getAddress());
		if (!TextUtils.isEmpty(location.getName())) {
			bodyBuilder.addFormDataPart("place_name", location.getName());
			bodyBuilder.addFormDataPart("latitude", Double.toString(location.getLatitude()));
			bodyBuilder.addFormDataPart("longitude", Double.toString(location.getLongitude()));
		}

		if (!TextUtils.isEmpty(postalCode)) {
			bodyBuilder.addFormDataPart("postal_code", postalCode);
		}

		bodyBuilder.addFormDataPart("phone_number", phoneNumber);
		Iterator groupIterator;
		Attribute attribute;
		String key;
		Option option;
		if (attributeGroups != null) {
			groupIterator = attributeGroups.iterator();

			groupLoop:
			while (true) {
				while (true) {
					if (!groupIterator.hasNext()) {
						break groupLoop;
					}

					AttributeGroup attributeGroup = (AttributeGroup) groupIterator.next();
					Iterator attributeIterator = attributeGroup.getAttributes().iterator();

					while (attributeIterator.hasNext()) {
						attribute = (Attribute) attributeIterator.next();
						if (attribute.getType() == AttributeType.AttributeTypeDefault.getValue()) {
							key = String.format(Locale.US, "attribute_%d", attribute.getId());
							short fieldType = attribute.getFieldType();
							Iterator optionIterator;
							if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeSingleChoice.getValue()) {
								option = attribute.getDefaultOption();
								if (option != null) {
									bodyBuilder.addFormDataPart(key, Integer.toString(option.getId()));
								}
							} else if (fieldType != AttributeFormFieldType.AttributeFormFieldTypeMultipleChoice.getValue() && fieldType != AttributeFormFieldType.AttributeFormFieldTypeMultipleGridChoice.getValue()) {
								if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeBoolean.getValue()) {
									bodyBuilder.addFormDataPart(key, Boolean.toString(attribute.isEnabled()));
								} else if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeDatePicker.getValue()) {
									bodyBuilder.addFormDataPart(key, ChatTimeFormatter.format(attribute.getUpdatedDate()));
								} else if (!TextUtils.isEmpty(attribute.getHint())) {
									if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeInteger.getValue()) {
										bodyBuilder.addFormDataPart(key, NumberUtils.cleanNumber(attribute.getHint()));
									} else {
										bodyBuilder.addFormDataPart(key, attribute.getHint());
									}
								}
							} else if (attribute.getDefaultOptions() != null) {
								optionIterator = attribute.getDefaultOptions().iterator();

								while (optionIterator.hasNext()) {
									option = (Option) optionIterator.next();
									bodyBuilder.addFormDataPart(key, Integer.toString(option.getId()));
								}
							}
						}
					}
				}
			}
		}

		// Photos picked locally are compressed; already uploaded ones are re-read as bytes.
		for (int index = 0; index < photos.size(); index++) {
			// Each ListingPhoto is either a newly picked bitmap or an existing image reached
			// through its listing's image URL.
			ListingPhoto photo = photos.get(index);
			if (photo.getPhoto() != null) {
				byte[] bytes = ImageUtils.compressToBytes(photo.getPhoto());
				bodyBuilder.addFormDataPart(String.format(Locale.US, "photo_%d", index), String.format(Locale.US, "photo_%d.jpg", index), RequestBody.create(jpegMediaType, bytes));
				String hash = ImageHasher.computeHash(bytes);
				if (hash != null) {
					bodyBuilder.addFormDataPart(String.format(Locale.US, "photo_%d_hash", index), hash);
				}
			} else if (photo.getListing().getImageUrl() != null) {
				// This conversion runs on the calling thread, before the request is enqueued, so
				// its cost lands on whoever calls updateClassified.
				byte[] bytes = ImageBytes.toBytes(photo.getListing().getImageUrl());
				// Null or empty bytes skip that index, leaving a gap: photos [local, failed
				// remote, local] give photo_0 and photo_2 with no photo_1. A photo with neither
				// bitmap nor URL is skipped the same way.
				if (bytes != null && bytes.length > 0) {
					bodyBuilder.addFormDataPart(String.format(Locale.US, "photo_%d", index), String.format(Locale.US, "photo_%d.jpg", index), RequestBody.create(jpegMediaType, bytes));
					String hash = ImageHasher.computeHash(bytes);
					if (hash != null) {
						bodyBuilder.addFormDataPart(String.format(Locale.US, "photo_%d_hash", index), hash);
					}
				}
			}
		}

		// The id goes into the path, e.g. classifiedId 15 gives /api/v6/classifieds/15/; the
		// method is POST and not PUT.
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v6/classifieds/%d/", classifiedId)).post(bodyBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						Classified result = JsonConverter.getInstance().fromJson(body.string(), Classified.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Deletes a listing on the v5 item path and delivers "" on success, without reading the body.
	 */
	public void deleteClassified(int classifiedId, final ApiCallback<String> callback) {
		// delete() with no argument sends a DELETE with an empty body.
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v5/classifieds/%d/", classifiedId)).delete().build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						ApiCallbacks.deliver(callback, "");
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Toggles the favourite state of a listing; the delivered Boolean is the favorited field the
	 * server returns after the toggle.
	 */
	public void toggleFavoriteClassified(int classifiedId, final ApiCallback<Boolean> callback) {
		// An empty form body is built because OkHttp requires a body for a POST; no fields are
		// sent.
		FormBody requestBody = (new FormBody.Builder()).build();
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v5/classified/%d/favorites/", classifiedId)).post(requestBody).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonObject()) {
							// favorited is the state after the call, e.g. false once a favourite
							// has been removed.
							JsonPrimitive favorited = jsonElement.getAsJsonObject().getAsJsonPrimitive("favorited");
							ApiCallbacks.deliver(callback, favorited.getAsBoolean());
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Marks a listing finished with an empty POST and delivers the updated Classified from the
	 * body.
	 */
	public void markClassifiedAsFinished(int classifiedId, final ApiCallback<Classified> callback) {
		FormBody requestBody = (new FormBody.Builder()).build();
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v5/classified/%d/mark-as-finish/", classifiedId)).post(requestBody).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						Classified result = JsonConverter.getInstance().fromJson(body.string(), Classified.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Moves a listing to another category; the field name here is category_id, while create and
	 * update send the category as category.
	 */
	public void changeClassifiedCategory(int classifiedId, int categoryId, final ApiCallback<Classified> callback) {
		FormBody requestBody = (new FormBody.Builder()).add("category_id", Integer.toString(categoryId)).build();
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v5/classified/%d/change-category/", classifiedId)).post(requestBody).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						Classified result = JsonConverter.getInstance().fromJson(body.string(), Classified.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Empty POST to mark-as-pending; the updated listing comes back and is delivered as a
	 * Classified.
	 */
	public void markClassifiedAsPending(int classifiedId, final ApiCallback<Classified> callback) {
		FormBody requestBody = (new FormBody.Builder()).build();
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v5/classified/%d/mark-as-pending/", classifiedId)).post(requestBody).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						Classified result = JsonConverter.getInstance().fromJson(body.string(), Classified.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Empty POST to mark-as-active, the counterpart of the two status changes above; the updated
	 * Classified is delivered.
	 */
	public void markClassifiedAsActive(int classifiedId, final ApiCallback<Classified> callback) {
		FormBody requestBody = (new FormBody.Builder()).build();
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v5/classified/%d/mark-as-active/", classifiedId)).post(requestBody).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						Classified result = JsonConverter.getInstance().fromJson(body.string(), Classified.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Pages through the current account's favourite listings; no user id or city is sent, so the
	 * request's credentials pick the account.
	 */
	public void fetchFavoriteClassifieds(int offset, int limit, final ApiCallback<List<Listing>> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v5/classified-user-favorites/").newBuilder();
		urlBuilder.addQueryParameter("offset", Integer.toString(offset));
		urlBuilder.addQueryParameter("limit", Integer.toString(limit));
		Request request = (new Request.Builder()).url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonArray()) {
							JsonArray jsonArray = jsonElement.getAsJsonArray();
							ArrayList result = new ArrayList();
							Iterator iterator = jsonArray.iterator();

							while (iterator.hasNext()) {
								JsonElement element = (JsonElement) iterator.next();
								result.add(JsonConverter.getInstance().fromJson(element.getAsJsonObject(), Listing.class));
							}

							ApiCallbacks.deliver(callback, result);
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Pages through listings from users the account follows, parsed like every other Listing list.
	 */
	public void fetchFollowingClassifieds(int offset, int limit, final ApiCallback<List<Listing>> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v5/following-classifieds/").newBuilder();
		urlBuilder.addQueryParameter("offset", Integer.toString(offset));
		urlBuilder.addQueryParameter("limit", Integer.toString(limit));
		Request request = (new Request.Builder()).url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonArray()) {
							JsonArray jsonArray = jsonElement.getAsJsonArray();
							ArrayList result = new ArrayList();
							Iterator iterator = jsonArray.iterator();

							while (iterator.hasNext()) {
								JsonElement element = (JsonElement) iterator.next();
								result.add(JsonConverter.getInstance().fromJson(element.getAsJsonObject(), Listing.class));
							}

							ApiCallbacks.deliver(callback, result);
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Pages through one user's listings; the user id sits in the path and only offset and limit go
	 * in the query.
	 */
	public void fetchUserClassifieds(int userId, int offset, int limit, final ApiCallback<List<Listing>> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v5/user/%d/classifieds/", userId)).newBuilder();
		urlBuilder.addQueryParameter("offset", Integer.toString(offset));
		urlBuilder.addQueryParameter("limit", Integer.toString(limit));
		Request request = (new Request.Builder()).url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonArray()) {
							JsonArray jsonArray = jsonElement.getAsJsonArray();
							ArrayList result = new ArrayList();
							Iterator iterator = jsonArray.iterator();

							while (iterator.hasNext()) {
								JsonElement element = (JsonElement) iterator.next();
								result.add(JsonConverter.getInstance().fromJson(element.getAsJsonObject(), Listing.class));
							}

							ApiCallbacks.deliver(callback, result);
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * GETs suggestions for a query, always adding the query parameter and the stored city, plus
	 * category_id only when it is above zero, and delivers one SearchResult.
	 */
	public void fetchSearchSuggestions(String query, int categoryId, final ApiCallback<SearchResult> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v6/search-suggestions/").newBuilder();
		urlBuilder.addQueryParameter("city_id", Integer.toString(AccountManager.getInstance().getCityId()));
		urlBuilder.addQueryParameter("query", query);
		if (categoryId > 0) {
			urlBuilder.addQueryParameter("category_id", Integer.toString(categoryId));
		}

		Request request = (new Request.Builder()).url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						SearchResult result = JsonConverter.getInstance().fromJson(body.string(), SearchResult.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Toggles following a user by POSTing user_id to followships and delivers the followed field,
	 * the follow state after the call.
	 */
	public void toggleFollow(int userId, final ApiCallback<Boolean> callback) {
		FormBody requestBody = (new FormBody.Builder()).add("user_id", Integer.toString(userId)).build();
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + "/api/v2/followships/").post(requestBody).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonObject()) {
							JsonPrimitive followed = jsonElement.getAsJsonObject().getAsJsonPrimitive("followed");
							ApiCallbacks.deliver(callback, followed.getAsBoolean());
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Uses from_user_id on the followships path; fetchFollowing uses the same path with
	 * to_user_id, and only that parameter name separates the two lists.
	 */
	public void fetchFollowers(int userId, int offset, int limit, final ApiCallback<List<User>> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v2/followships/").newBuilder();
		urlBuilder.addQueryParameter("from_user_id", Integer.toString(userId));
		urlBuilder.addQueryParameter("offset", Integer.toString(offset));
		urlBuilder.addQueryParameter("limit", Integer.toString(limit));
		Request request = (new Request.Builder()).url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonArray()) {
							JsonArray jsonArray = jsonElement.getAsJsonArray();
							ArrayList result = new ArrayList();
							Iterator iterator = jsonArray.iterator();

							while (iterator.hasNext()) {
								JsonElement element = (JsonElement) iterator.next();
								result.add(JsonConverter.getInstance().fromJson(element.getAsJsonObject(), User.class));
							}

							ApiCallbacks.deliver(callback, result);
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Same request as fetchFollowers except for to_user_id, so swapping the parameter name swaps
	 * the meaning of the list returned.
	 */
	public void fetchFollowing(int userId, int offset, int limit, final ApiCallback<List<User>> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v2/followships/").newBuilder();
		urlBuilder.addQueryParameter("to_user_id", Integer.toString(userId));
		urlBuilder.addQueryParameter("offset", Integer.toString(offset));
		urlBuilder.addQueryParameter("limit", Integer.toString(limit));
		Request request = (new Request.Builder()).url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonArray()) {
							JsonArray jsonArray = jsonElement.getAsJsonArray();
							ArrayList result = new ArrayList();
							Iterator iterator = jsonArray.iterator();

							while (iterator.hasNext()) {
								JsonElement element = (JsonElement) iterator.next();
								result.add(JsonConverter.getInstance().fromJson(element.getAsJsonObject(), User.class));
							}

							ApiCallbacks.deliver(callback, result);
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Pages through the reviews of a user; createReview POSTs to the same path, so the HTTP method
	 * decides between listing and creating.
	 */
	public void fetchUserReviews(int userId, int offset, int limit, final ApiCallback<List<Review>> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v2/user/%d/reviews/", userId)).newBuilder();
		urlBuilder.addQueryParameter("offset", Integer.toString(offset));
		urlBuilder.addQueryParameter("limit", Integer.toString(limit));
		Request request = (new Request.Builder()).url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonArray()) {
							JsonArray jsonArray = jsonElement.getAsJsonArray();
							ArrayList result = new ArrayList();
							Iterator iterator = jsonArray.iterator();

							while (iterator.hasNext()) {
								JsonElement element = (JsonElement) iterator.next();
								result.add(JsonConverter.getInstance().fromJson(element.getAsJsonObject(), Review.class));
							}

							ApiCallbacks.deliver(callback, result);
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * GETs the review the current account wrote about the given user and delivers it as a single
	 * Review.
	 */
	public void fetchMyReviewOfUser(int userId, final ApiCallback<Review> callback) {
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v2/user/%d/review-by-me/", userId)).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						Review result = JsonConverter.getInstance().fromJson(body.string(), Review.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Posts content and rating as multipart text fields; the rating is sent as its decimal text
	 * with no range check here.
	 */
	public void createReview(int userId, String content, int rating, final ApiCallback<Review> callback) {
		MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		bodyBuilder.addFormDataPart("content", content);
		bodyBuilder.addFormDataPart("rating", Integer.toString(rating));
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v2/user/%d/reviews/", userId)).post(bodyBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						Review result = JsonConverter.getInstance().fromJson(body.string(), Review.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * The path takes both ids, e.g. userId 5 and reviewId 9 give /api/v2/user/5/reviews/9/; the
	 * update is a POST with the same two fields as createReview.
	 */
	public void updateReview(int userId, int reviewId, String content, int rating, final ApiCallback<Review> callback) {
		MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		bodyBuilder.addFormDataPart("content", content);
		bodyBuilder.addFormDataPart("rating", Integer.toString(rating));
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v2/user/%d/reviews/%d/", userId, reviewId)).post(bodyBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						Review result = JsonConverter.getInstance().fromJson(body.string(), Review.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Pages through the account's notifications, one Notification per array element.
	 */
	public void fetchNotifications(int offset, int limit, final ApiCallback<List<Notification>> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v2/notifications/").newBuilder();
		urlBuilder.addQueryParameter("offset", Integer.toString(offset));
		urlBuilder.addQueryParameter("limit", Integer.toString(limit));
		Request request = (new Request.Builder()).url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonArray()) {
							JsonArray jsonArray = jsonElement.getAsJsonArray();
							ArrayList result = new ArrayList();
							Iterator iterator = jsonArray.iterator();

							while (iterator.hasNext()) {
								JsonElement element = (JsonElement) iterator.next();
								result.add(JsonConverter.getInstance().fromJson(element.getAsJsonObject(), Notification.class));
							}

							ApiCallbacks.deliver(callback, result);
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * GETs the single newest notification; the whole body becomes one Notification object and not
	 * a list.
	 */
	public void fetchLatestNotification(final ApiCallback<Notification> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v2/latest-notification/").newBuilder();
		Request request = (new Request.Builder()).url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						Notification result = JsonConverter.getInstance().fromJson(body.string(), Notification.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * GETs the forum sections, each array element becoming a NodeCategory.
	 */
	public void fetchSections(final ApiCallback<List<NodeCategory>> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v2/sections/").newBuilder();
		Request request = (new Request.Builder()).url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonArray()) {
							JsonArray jsonArray = jsonElement.getAsJsonArray();
							ArrayList result = new ArrayList();
							Iterator iterator = jsonArray.iterator();

							while (iterator.hasNext()) {
								JsonElement element = (JsonElement) iterator.next();
								result.add(JsonConverter.getInstance().fromJson(element.getAsJsonObject(), NodeCategory.class));
							}

							ApiCallbacks.deliver(callback, result);
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * GETs the hot nodes on the v3 path; no paging parameters are sent, so the server decides how
	 * many come back.
	 */
	public void fetchHotNodes(final ApiCallback<List<Node>> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v3/hot-nodes/").newBuilder();
		Request request = (new Request.Builder()).url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonArray()) {
							JsonArray jsonArray = jsonElement.getAsJsonArray();
							ArrayList result = new ArrayList();
							Iterator iterator = jsonArray.iterator();

							while (iterator.hasNext()) {
								JsonElement element = (JsonElement) iterator.next();
								result.add(JsonConverter.getInstance().fromJson(element.getAsJsonObject(), Node.class));
							}

							ApiCallbacks.deliver(callback, result);
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Pages through the newest topics on the v3 path, delivered as SimpleTopic summaries.
	 */
	public void fetchLatestTopics(int offset, int limit, final ApiCallback<List<SimpleTopic>> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v3/latest-topics/").newBuilder();
		urlBuilder.addQueryParameter("offset", Integer.toString(offset));
		urlBuilder.addQueryParameter("limit", Integer.toString(limit));
		Request request = (new Request.Builder()).url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonArray()) {
							JsonArray jsonArray = jsonElement.getAsJsonArray();
							ArrayList result = new ArrayList();
							Iterator iterator = jsonArray.iterator();

							while (iterator.hasNext()) {
								JsonElement element = (JsonElement) iterator.next();
								result.add(JsonConverter.getInstance().fromJson(element.getAsJsonObject(), SimpleTopic.class));
							}

							ApiCallbacks.deliver(callback, result);
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Pages through topics with an optional text filter and an optional node filter; a null query
	 * is left out, while an empty string is still sent as query=.
	 */
	public void fetchTopics(String query, int nodeId, int offset, int limit, final ApiCallback<List<SimpleTopic>> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v2/topics/").newBuilder();
		urlBuilder.addQueryParameter("offset", Integer.toString(offset));
		urlBuilder.addQueryParameter("limit", Integer.toString(limit));
		if (query != null) {
			urlBuilder.addQueryParameter("query", query);
		}

		// Node ids of zero or below mean all nodes, so 0 sends no node_id.
		if (nodeId > 0) {
			urlBuilder.addQueryParameter("node_id", Integer.toString(nodeId));
		}

		Request request = (new Request.Builder()).url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonArray()) {
							JsonArray jsonArray = jsonElement.getAsJsonArray();
							ArrayList result = new ArrayList();
							Iterator iterator = jsonArray.iterator();

							while (iterator.hasNext()) {
								JsonElement element = (JsonElement) iterator.next();
								result.add(JsonConverter.getInstance().fromJson(element.getAsJsonObject(), SimpleTopic.class));
							}

							ApiCallbacks.deliver(callback, result);
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Creates a topic in a node with a multipart POST to the same topics path that fetchTopics
	 * reads, and delivers the full Topic.
	 */
	public void createTopic(int nodeId, String title, String content, final ApiCallback<Topic> callback) {
		MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		bodyBuilder.addFormDataPart("node_id", Integer.toString(nodeId));
		bodyBuilder.addFormDataPart("title", title);
		bodyBuilder.addFormDataPart("content", content);
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + "/api/v2/topics/").post(bodyBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						Topic result = JsonConverter.getInstance().fromJson(body.string(), Topic.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * GETs one topic by id, delivered as a full Topic and not the SimpleTopic summary that the
	 * list endpoints give.
	 */
	public void fetchTopic(int topicId, final ApiCallback<Topic> callback) {
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v2/topics/%d/", topicId)).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						Topic result = JsonConverter.getInstance().fromJson(body.string(), Topic.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Pages through a topic's replies; note the singular topic in this path, while fetchTopic uses
	 * the plural topics.
	 */
	public void fetchTopicReplies(int topicId, int offset, int limit, final ApiCallback<List<Reply>> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v2/topic/%d/replies/", topicId)).newBuilder();
		urlBuilder.addQueryParameter("offset", Integer.toString(offset));
		urlBuilder.addQueryParameter("limit", Integer.toString(limit));
		Request request = (new Request.Builder()).url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonArray()) {
							JsonArray jsonArray = jsonElement.getAsJsonArray();
							ArrayList result = new ArrayList();
							Iterator iterator = jsonArray.iterator();

							while (iterator.hasNext()) {
								JsonElement element = (JsonElement) iterator.next();
								result.add(JsonConverter.getInstance().fromJson(element.getAsJsonObject(), Reply.class));
							}

							ApiCallbacks.deliver(callback, result);
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Posts reply content to the same path fetchTopicReplies reads, and delivers the created
	 * Reply.
	 */
	public void createReply(int topicId, String content, final ApiCallback<Reply> callback) {
		MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		bodyBuilder.addFormDataPart("content", content);
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v2/topic/%d/replies/", topicId)).post(bodyBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						Reply result = JsonConverter.getInstance().fromJson(body.string(), Reply.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Empty POST that toggles a topic favourite; the favorited field of the reply object is
	 * delivered as the state after the call.
	 */
	public void toggleTopicFavorite(int topicId, final ApiCallback<Boolean> callback) {
		FormBody requestBody = (new FormBody.Builder()).build();
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v2/topic/%d/favorites/", topicId)).post(requestBody).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonObject()) {
							JsonPrimitive favorited = jsonElement.getAsJsonObject().getAsJsonPrimitive("favorited");
							ApiCallbacks.deliver(callback, favorited.getAsBoolean());
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Toggles a like on a topic and delivers the liked field; a reply that is not a JSON object
	 * delivers nothing.
	 */
	public void toggleTopicLike(int topicId, final ApiCallback<Boolean> callback) {
		FormBody requestBody = (new FormBody.Builder()).build();
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v2/topic/%d/likes/", topicId)).post(requestBody).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonObject()) {
							JsonPrimitive liked = jsonElement.getAsJsonObject().getAsJsonPrimitive("liked");
							ApiCallbacks.deliver(callback, liked.getAsBoolean());
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Toggles a like on a reply through the singular reply path, while deleteReply uses the plural
	 * replies path.
	 */
	public void toggleReplyLike(int replyId, final ApiCallback<Boolean> callback) {
		FormBody requestBody = (new FormBody.Builder()).build();
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v2/reply/%d/likes/", replyId)).post(requestBody).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonObject()) {
							JsonPrimitive liked = jsonElement.getAsJsonObject().getAsJsonPrimitive("liked");
							ApiCallbacks.deliver(callback, liked.getAsBoolean());
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Deletes a topic and delivers the deleted field from the body, unlike deleteClassified, which
	 * ignores the body and delivers "".
	 */
	public void deleteTopic(int topicId, final ApiCallback<Boolean> callback) {
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v2/topics/%d/", topicId)).delete().build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonObject()) {
							JsonPrimitive deleted = jsonElement.getAsJsonObject().getAsJsonPrimitive("deleted");
							ApiCallbacks.deliver(callback, deleted.getAsBoolean());
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Deletes a reply with DELETE and delivers the deleted flag read from the reply object.
	 */
	public void deleteReply(int replyId, final ApiCallback<Boolean> callback) {
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v2/replies/%d/", replyId)).delete().build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonObject()) {
							JsonPrimitive deleted = jsonElement.getAsJsonObject().getAsJsonPrimitive("deleted");
							ApiCallbacks.deliver(callback, deleted.getAsBoolean());
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Pages through topics the current account created; the account comes from the request's
	 * credentials.
	 */
	public void fetchMyTopics(int offset, int limit, final ApiCallback<List<SimpleTopic>> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v2/me/topics/").newBuilder();
		urlBuilder.addQueryParameter("offset", Integer.toString(offset));
		urlBuilder.addQueryParameter("limit", Integer.toString(limit));
		Request request = (new Request.Builder()).url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonArray()) {
							JsonArray jsonArray = jsonElement.getAsJsonArray();
							ArrayList result = new ArrayList();
							Iterator iterator = jsonArray.iterator();

							while (iterator.hasNext()) {
								JsonElement element = (JsonElement) iterator.next();
								result.add(JsonConverter.getInstance().fromJson(element.getAsJsonObject(), SimpleTopic.class));
							}

							ApiCallbacks.deliver(callback, result);
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Pages through the account's replies, each delivered together with its topic as a
	 * ReplyWithTopic.
	 */
	public void fetchMyRepliesWithTopic(int offset, int limit, final ApiCallback<List<ReplyWithTopic>> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v2/me/replies-with-topic/").newBuilder();
		urlBuilder.addQueryParameter("offset", Integer.toString(offset));
		urlBuilder.addQueryParameter("limit", Integer.toString(limit));
		Request request = (new Request.Builder()).url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonArray()) {
							JsonArray jsonArray = jsonElement.getAsJsonArray();
							ArrayList result = new ArrayList();
							Iterator iterator = jsonArray.iterator();

							while (iterator.hasNext()) {
								JsonElement element = (JsonElement) iterator.next();
								result.add(JsonConverter.getInstance().fromJson(element.getAsJsonObject(), ReplyWithTopic.class));
							}

							ApiCallbacks.deliver(callback, result);
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Pages through the topics the account has marked as favourite, parsed as SimpleTopic like the
	 * other topic lists.
	 */
	public void fetchMyFavoriteTopics(int offset, int limit, final ApiCallback<List<SimpleTopic>> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v2/me/favorite-topics/").newBuilder();
		urlBuilder.addQueryParameter("offset", Integer.toString(offset));
		urlBuilder.addQueryParameter("limit", Integer.toString(limit));
		Request request = (new Request.Builder()).url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonArray()) {
							JsonArray jsonArray = jsonElement.getAsJsonArray();
							ArrayList result = new ArrayList();
							Iterator iterator = jsonArray.iterator();

							while (iterator.hasNext()) {
								JsonElement element = (JsonElement) iterator.next();
								result.add(JsonConverter.getInstance().fromJson(element.getAsJsonObject(), SimpleTopic.class));
							}

							ApiCallbacks.deliver(callback, result);
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * GETs a user's forum activity by id and delivers it as one CommunityProfile.
	 */
	public void fetchUserTopicsAndReplies(int userId, final ApiCallback<CommunityProfile> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v2/user/%d/topics-and-replies/", userId)).newBuilder();
		Request request = (new Request.Builder()).url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						CommunityProfile result = JsonConverter.getInstance().fromJson(body.string(), CommunityProfile.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Same as fetchUserTopicsAndReplies but looks the user up by nickname; Uri.encode turns a
	 * space into %20 and a slash into %2F, so "a b/c" becomes a%20b%2Fc.
	 */
	public void fetchUserTopicsAndRepliesByNickname(String nickname, final ApiCallback<CommunityProfile> callback) {
		// The nickname is encoded so that it stays a single path segment.
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + String.format(Locale.US, "/api/v2/user-by-nickname/%s/topics-and-replies/", Uri.encode(nickname))).newBuilder();
		Request request = (new Request.Builder()).url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						CommunityProfile result = JsonConverter.getInstance().fromJson(body.string(), CommunityProfile.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Pages through the forum notifications, separate from the notifications list fetched by
	 * fetchNotifications.
	 */
	public void fetchCommunityNotifications(int offset, int limit, final ApiCallback<List<CommunityNotification>> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v2/community-notifications/").newBuilder();
		urlBuilder.addQueryParameter("offset", Integer.toString(offset));
		urlBuilder.addQueryParameter("limit", Integer.toString(limit));
		Request request = (new Request.Builder()).url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonArray()) {
							JsonArray jsonArray = jsonElement.getAsJsonArray();
							ArrayList result = new ArrayList();
							Iterator iterator = jsonArray.iterator();

							while (iterator.hasNext()) {
								JsonElement element = (JsonElement) iterator.next();
								result.add(JsonConverter.getInstance().fromJson(element.getAsJsonObject(), CommunityNotification.class));
							}

							ApiCallbacks.deliver(callback, result);
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * GETs only the newest forum notification as a single CommunityNotification.
	 */
	public void fetchLatestCommunityNotification(final ApiCallback<CommunityNotification> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v2/latest-community-notification/").newBuilder();
		Request request = (new Request.Builder()).url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						CommunityNotification result = JsonConverter.getInstance().fromJson(body.string(), CommunityNotification.class);
						ApiCallbacks.deliver(callback, result);
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Location is written with its full package because the imported Location is the listingkit
	 * type used by createClassified; the stores list uses the classified model type.
	 */
	public void fetchStores(final ApiCallback<List<com.ralmevan.geclassifiedkit.model.Location>> callback) {
		HttpUrl.Builder urlBuilder = HttpUrl.parse(CountryManager.getInstance().getApiUrl() + "/api/v2/stores/").newBuilder();
		Request request = (new Request.Builder()).url(urlBuilder.build()).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						JsonElement jsonElement = (new JsonParser()).parse(body.string());
						if (jsonElement.isJsonArray()) {
							JsonArray jsonArray = jsonElement.getAsJsonArray();
							ArrayList result = new ArrayList();
							Iterator iterator = jsonArray.iterator();

							while (iterator.hasNext()) {
								JsonElement element = (JsonElement) iterator.next();
								result.add(JsonConverter.getInstance().fromJson(element.getAsJsonObject(), com.ralmevan.geclassifiedkit.model.Location.class));
							}

							ApiCallbacks.deliver(callback, result);
						}
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Posts classified_id and reason to the report endpoint; success ignores the body and delivers
	 * "".
	 */
	public void reportClassified(int classifiedId, String reason, final ApiCallback<String> callback) {
		FormBody requestBody = (new FormBody.Builder()).add("classified_id", Integer.toString(classifiedId)).add("reason", reason).build();
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + "/api/v2/classified-reports/").post(requestBody).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						ApiCallbacks.deliver(callback, "");
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Reports a user the same way, sending user_id and reason as form fields and delivering "" on
	 * success.
	 */
	public void reportUser(int userId, String reason, final ApiCallback<String> callback) {
		FormBody requestBody = (new FormBody.Builder()).add("user_id", Integer.toString(userId)).add("reason", reason).build();
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + "/api/v2/user-reports/").post(requestBody).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						ApiCallbacks.deliver(callback, "");
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Reports a forum topic with topic_id and reason; the steps match the other report methods.
	 */
	public void reportTopic(int topicId, String reason, final ApiCallback<String> callback) {
		FormBody requestBody = (new FormBody.Builder()).add("topic_id", Integer.toString(topicId)).add("reason", reason).build();
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + "/api/v2/community-topic-reports/").post(requestBody).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						ApiCallbacks.deliver(callback, "");
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}

	/**
	 * Reports a forum reply with reply_id and reason, posting to its own report path and
	 * delivering "" on success.
	 */
	public void reportReply(int replyId, String reason, final ApiCallback<String> callback) {
		FormBody requestBody = (new FormBody.Builder()).add("reply_id", Integer.toString(replyId)).add("reason", reason).build();
		Request request = (new Request.Builder()).url(CountryManager.getInstance().getApiUrl() + "/api/v2/community-reply-reports/").post(requestBody).build();
		this.client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				ApiCallbacks.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
			}

			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				Throwable primaryError = null;

				try {
					if (response.isSuccessful()) {
						ApiCallbacks.deliver(callback, "");
					} else {
						ApiCallbacks.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
					}
				} catch (Throwable t) {
					primaryError = t;
					throw t;
				} finally {
					if (body != null) {
						if (primaryError != null) {
							try {
								body.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							body.close();
						}
					}

				}

			}
		});
	}
}
