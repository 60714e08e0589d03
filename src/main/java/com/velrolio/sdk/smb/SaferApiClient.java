/*
 * Wraps the backend service in one shared client and turns location listings into stored VPN
 * profiles. getInstance builds the Gson converter, OkHttp client and Retrofit service once. The
 * request methods enqueue calls whose results reach the caller's Callback, except probe, which
 * blocks. importLocations gathers four location lists, imports each entry through importLocation,
 * then records the config timestamp and syncs the profile manager.
 */
package com.velrolio.sdk.smb;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrolio.sdk.VpnProfile;
import com.velrolio.sdk.VpnProfileManager;
import com.velrolio.sdk.VpnManager;
import com.velrolio.sdk.classes.core.ConfigParseError;
import com.velrolio.sdk.classes.core.OvpnConfigParser;
import com.velrolio.sdk.smb.adapters.AclTypeAdapter;
import com.velrolio.sdk.smb.params.LicenseCodeParams;
import com.velrolio.sdk.smb.params.LogoutParams;
import com.velrolio.sdk.smb.response.ACL;
import com.velrolio.sdk.smb.response.AuthResponse;
import com.velrolio.sdk.smb.response.BaseResponse;
import com.velrolio.sdk.smb.response.ConfigResponse;
import com.velrolio.sdk.smb.response.Installation;
import com.velrolio.sdk.smb.response.InstallationResponse;
import com.velrolio.sdk.smb.response.VpnLocation;
import com.velrolio.sdk.smb.response.VpnLocationsResponse;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class  SaferApiClient
{
    private BraveTroApi api;
    private Retrofit retrofit;
    private static SaferApiClient instance = null;

    /**
     * Does no setup: an instance made here rather than through getInstance has a null api until
     * initRetrofit runs.
     */
    public SaferApiClient()
    {
        super();
    }

    /**
     * The first call creates the shared client and builds its service; every later call returns
     * that same object.
     */
    public static synchronized SaferApiClient getInstance() {
        if (instance == null) {
            synchronized (SaferApiClient.class) {
                if (instance == null) {
                    instance = new SaferApiClient();
                    instance.initRetrofit();
                }
            }
        }
        return instance;
    }

    public BraveTroApi getApi() {
        return api;
    }

    public void initRetrofit() {

        // Lenient parsing accepts slightly malformed JSON, and ACL fields go through
        // AclTypeAdapter. In the date pattern the trailing Z is matched as a literal letter, not
        // read as a time zone.
        Gson gson = new GsonBuilder().setLenient().registerTypeAdapter(ACL.class, new AclTypeAdapter()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // Prefixes the raw token in the Authorization header with "Bearer "
        clientBuilder.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                // Requests without the header pass through unchanged, so calls such as config send
                // no Authorization at all.
                if (chain.request().header("Authorization") != null) {
                    Request request = original.newBuilder()
                            .header("Authorization","Bearer " + chain.request().header("Authorization"))
                            .build();
                    return chain.proceed(request);
                } else {
                    return chain.proceed(original);
                }
            }
        });

        // This is added after the Bearer interceptor, so it logs the rewritten request. BASIC
        // level logs only the request and response lines, not headers or bodies.
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        clientBuilder.addInterceptor(httpLoggingInterceptor);

        // The base URL can be overridden through the vpn.stub.url system property. Every endpoint
        // path starts with a slash, so each resolves against the host root. Read and connect
        // timeouts are 20 seconds each.
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("vpn.stub.url", "https://api.vpnprovider.example"))
                .client(clientBuilder
                        .readTimeout(20, TimeUnit.SECONDS)
                        .connectTimeout(20, TimeUnit.SECONDS)
                        .build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        api = retrofit.create(BraveTroApi.class);
    }

    /**
     * Sends an installation record built from the context, ids, package name and locale language.
     * The request is asynchronous, and the result reaches callback.
     */
    public void createInstallation(Context context, String installationId, String deviceToken, Callback<InstallationResponse> callback) {
        //Create installation
        Locale locale = context.getResources().getConfiguration().locale;
        // getDisplayLanguage yields a readable language name in the default locale, such as
        // English, rather than an ISO code like en.
        Installation installation = new Installation(context,installationId,deviceToken,context.getPackageName(),
                locale.getDisplayLanguage());
        getApi().createInstallation(installation).enqueue(callback);
    }

    public void loginWithLicense(String licenseCode, String bundleId, Callback<AuthResponse> callback) {
        if (api == null)
        {
            Log.e("Example SMB SDK","Please call init() method before login!");
        }
        getApi().auth(new LicenseCodeParams(licenseCode, bundleId)).enqueue(callback);
    }

    /**
     * The objectId is sent as the Authorization header, so the interceptor sends it as Bearer plus
     * that id.
     */
    public void checkLogin(String objectId, Callback<Void> callback) {
        getApi().loginCheck(objectId).enqueue(callback);
    }

    /**
     * This and the following request methods go through getInstance, so they use the shared
     * service even when called on another instance.
     */
    public void fetchConfig(Callback<ConfigResponse> callback) {
        getInstance().getApi().config().enqueue(callback);
    }

    /**
     * Removes the head of queue and uses it as the location filter, so each call advances the
     * queue by one. remove throws NoSuchElementException on an empty queue.
     */
    public void fetchVpnLocations(String sessionToken, Queue<String> queue, Callback<VpnLocationsResponse> callback) {
        getInstance().getApi().vpnLocations(sessionToken, queue.remove()).enqueue(callback);
    }

    public void fetchPrivateLocations(String sessionToken, Callback<VpnLocationsResponse> callback) {
        getInstance().getApi().vpnLocations(sessionToken, "private").enqueue(callback);
    }

    public void addFavorite(String sessionToken, String vpnLocationId, Callback<BaseResponse> callback) {
        getInstance().getApi().addFavorite(sessionToken,vpnLocationId).enqueue(callback);
    }

    public void removeFavorite(String sessionToken, String vpnLocationId, Callback<BaseResponse> callback) {
        getInstance().getApi().removeFavorite(sessionToken,vpnLocationId).enqueue(callback);
    }

    public void logout(String sessionToken, String installationId, Callback<BaseResponse> callback) {
        getInstance().getApi().logout(sessionToken, new LogoutParams(installationId)).enqueue(callback);
    }

    /**
     * Blocks the calling thread until a response arrives and throws IOException on network
     * failure. Non-2xx statuses still return a Response.
     */
    public retrofit2.Response probe(String sessionToken) throws IOException {
        return getInstance().getApi().probe(sessionToken).execute();
    }

    //Import locations
    public void importLocations(Context context, VpnLocationsResponse.Data.VpnLocations vpnLocations, ConfigResponse.Data.Config config) {
        // Profiles are cleared before any location is added.
        VpnProfileManager vpnProfileManager = VpnProfileManager.getInstance(context);
        vpnProfileManager.clearProfiles(context);

        // Entries are collected in the order favorite, private, public, recommended. A location in
        // both favorite and public is imported twice, each time with both flags set from the maps.
        ArrayList arrayList = new ArrayList<VpnLocation>();
        // Membership maps are keyed by objectId. get returns null for an absent id, and
        // importLocation turns that null into false.
        HashMap<String, Boolean> favoriteIds = new HashMap<>();
        HashMap<String, Boolean> publicIds = new HashMap<>();
        HashMap<String, Boolean> privateIds = new HashMap<>();
        HashMap<String, Boolean> recommendedIds = new HashMap<>();
        if (vpnLocations.getFavorite() != null) {
            for (int i = 0; i < vpnLocations.getFavorite().size(); i++) {
                VpnLocation vpnLocation = vpnLocations.getFavorite().get(i);
                favoriteIds.put(vpnLocation.getObjectId(), true);
                arrayList.add(vpnLocation);
            }
        }
        if (vpnLocations.getPrivate() != null) {
            for (int i = 0; i < vpnLocations.getPrivate().size(); i++) {
                VpnLocation vpnLocation = vpnLocations.getPrivate().get(i);
                privateIds.put(vpnLocation.getObjectId(), true);
                arrayList.add(vpnLocation);
            }
        }
        if (vpnLocations.getPublic() != null) {
            for (int i = 0; i < vpnLocations.getPublic().size(); i++) {
                VpnLocation vpnLocation = vpnLocations.getPublic().get(i);
                publicIds.put(vpnLocation.getObjectId(), true);
                arrayList.add(vpnLocation);
            }
        }
        if (vpnLocations.getRecommended() != null) {
            for (int i = 0; i < vpnLocations.getRecommended().size(); i++) {
                VpnLocation vpnLocation = vpnLocations.getRecommended().get(i);
                recommendedIds.put(vpnLocation.getObjectId(), true);
                arrayList.add(vpnLocation);
            }
        }
        for (int i = 0; i < arrayList.size(); i++) {
            String nearestId;
            VpnLocation vpnLocation = (VpnLocation) arrayList.get(i);
            // A null nearest entry leaves nearestId null, and equals(null) is false, so no profile
            // is marked nearest.
            if (vpnLocations.getNearest() == null) {
                nearestId = null;
            } else {
                nearestId = vpnLocations.getNearest().getObjectId();
            }

            importLocation(context, vpnLocation, config, favoriteIds.get(vpnLocation.getObjectId()), privateIds.get(vpnLocation.getObjectId()), publicIds.get(vpnLocation.getObjectId()), recommendedIds.get(vpnLocation.getObjectId()), vpnLocation.getObjectId().equals(nearestId));
        }
        // This runs after every location is imported. config is dereferenced here, so it must be
        // non-null for this method even though importLocation accepts null.
        Date vpnConfigsUpdatedAt = config.getVpnConfigsUpdatedAt();
        VpnManager vpnManager = VpnManager.getInstance();
        vpnManager.saveConfigsUpdatedAt(context, vpnConfigsUpdatedAt);
        vpnProfileManager.syncProfiles(context);
        Log.d("Example SMB SDK", "configs loaded: " + vpnProfileManager.getProfiles());
    }

    //Import a single location as a VPN profile
    public void importLocation(Context context, VpnLocation vpnLocation, ConfigResponse.Data.Config config, Boolean isFavorite, Boolean isPrivate, Boolean isPublic, Boolean isRecommended, Boolean isNearest) {
        VpnProfileManager vpnProfileManager = VpnProfileManager.getInstance(context);
        OvpnConfigParser ovpnConfigParser = new OvpnConfigParser();
        String ovpnConfig = vpnLocation.getOvpnConfig();
        // A location without its own config uses the shared template, with every {$DNS}
        // placeholder replaced by the location's DNS name.
        if (ovpnConfig == null && config != null) {
            ovpnConfig = config.getOpenvpnTemplate().replace("{$DNS}", vpnLocation.getDns());
        }
        String name = vpnLocation.getName();
        try {
            ovpnConfigParser.parseConfig(new StringReader(ovpnConfig));
            VpnProfile vpnProfile = ovpnConfigParser.convertProfile();
            vpnProfile.setUUID(vpnLocation.getObjectId());
            vpnProfile.mFlagImageUrl = vpnLocation.getIcon().getUrl();
            vpnProfile.mMapImageUrl = vpnLocation.getIcon().getUrl();
            // Null flags become false. isNearest is copied as passed, and isAutomatic takes the
            // same value.
            vpnProfile.isFavorite = isFavorite == null ? false : isFavorite.booleanValue();
            vpnProfile.isPrivate = isPrivate == null ? false : isPrivate.booleanValue();
            vpnProfile.isPublic = isPublic == null ? false : isPublic.booleanValue();
            vpnProfile.isMostRecommended = isRecommended == null ? false : isRecommended.booleanValue();
            vpnProfile.isNearest = isNearest;
            vpnProfile.isAutomatic = isNearest;
            // Mercator projection of the location onto the map image
            vpnProfile.mMapImagePx = (float) ((vpnLocation.getGeoPoint().getLongitude() + 180.0d) * 0.002777777777777778d);
            // Latitude is converted to radians and run through ln(tan(lat/2 + pi/4)) / 2pi. At
            // latitude 0 that term is 0, so Py is 0.3 * 2.2 = 0.66. At 45 degrees north it drops
            // to about 0.35.
            vpnProfile.mMapImagePy = (float) ((0.3 - (float) Math.log(Math.tan(vpnLocation.getGeoPoint().getLatitude() * 0.017453292519943295 / 2.0 + 0.7853981633974483)) * 1.0F / 6.283185307179586) * 2.2);
            // Py is clamped to the range 0.19 to 0.81, so far-north and far-south points stop at
            // those bounds.
            if (vpnProfile.mMapImagePy.floatValue() > 0.81) {
                vpnProfile.mMapImagePy = Float.valueOf(0.81f);
            }
            if (vpnProfile.mMapImagePy.floatValue() < 0.19) {
                vpnProfile.mMapImagePy = Float.valueOf(0.19f);
            }
            // Only the upper bound of Px is clamped: longitude 180 gives 1.0, which is stored as
            // 0.9.
            if (vpnProfile.mMapImagePx > 0.9f) {
                vpnProfile.mMapImagePx = 0.9f;
            }
            vpnProfile.mName = name;
            vpnProfile.mIkev2ServerName = vpnLocation.getDns();
            vpnProfile.mPrimaryDns = vpnLocation.getDns();
            vpnProfile.mAlternateDns = vpnLocation.getAlternateDns();
            // Each location is added and saved, and the whole profile list is saved again, so the
            // list is written once per imported location.
            vpnProfileManager.addProfile(vpnProfile);
            vpnProfileManager.saveProfile(context, vpnProfile);
            vpnProfileManager.saveProfileList(context);
        } catch (IOException e) {
            Log.d("Example SMB SDK", "Error reading config file");
        } catch (ConfigParseError e) {
            Log.d("Example SMB SDK", "Error parsing config file");
            Log.d("Example SMB SDK", e.getLocalizedMessage());
        }
    }
}
