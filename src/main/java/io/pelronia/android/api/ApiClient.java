/*
 * Wraps every call the app makes to its remote HTTP service: login, logout, account details, the
 * server list, the DNS server list and the public IP. Each public operation is a dispatcher that
 * checks the SDK level. On API 24 and above it uses the shared loopj AsyncHttpClient; below that
 * it uses the inner HttpTask, an AsyncTask over HttpURLConnection that keeps its own cookie list
 * and posts its results back to the Activity's UI thread. Responses are parsed with Gson and
 * handed to one of the callback interfaces at the bottom. Server lists, DNS servers, the last
 * account, the sort order and the user's tagged servers are cached in fields and in one private
 * SharedPreferences file. Call obtain(Activity) before getInstance(), which returns null until
 * then.
 */
package io.pelronia.android.api;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import io.pelronia.android.R;
import io.pelronia.android.model.ServerAddress;
import io.pelronia.android.model.ServerLocation;
import io.pelronia.android.model.UserAccount;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiClient {

    private static final String TAG = ApiClient.class.getSimpleName();
    static CookieManager cookieManager = new CookieManager();
    private static ApiClient instance;
    /**
     * Holds every persisted value this class uses: the sort order, tagged servers, cached server
     * and DNS lists, and the last account. clearSession() empties the whole file, not just the
     * session keys.
     */
    private final SharedPreferences prefs;
    private final FirebaseAnalytics analytics;
    private final Activity activity;
    /**
     * This is the in-memory copy of the account. getLoggedUser() overwrites it from preferences
     * whenever a saved copy exists.
     */
    private UserAccount loggedUser;
    /**
     * These are the cookies for HttpTask requests only. They are replaced with the Set-Cookie
     * values of each HTTP 200 response and sent back on later HttpTask calls. AsyncHttpClient
     * keeps its own PersistentCookieStore.
     */
    private List<String> cookies;
    private Gson gson = new Gson();
    /**
     * The counter is shared by every login call on this instance. A successful login resets it,
     * and so does retryLogin() once it gives up.
     */
    private int loginAttempts = 0;
    /**
     * Gson needs a full generic Type to build these parameterized collections, because a plain
     * Class object loses the element type to erasure.
     */
    Type responseType = new TypeToken<HashMap<String, String>>() {}.getType();
    Type vpnListType = new TypeToken<ArrayList<ServerLocation>>() {}.getType();
    Type dnsListType = new TypeToken<ArrayList<ServerAddress>>() {}.getType();
    /**
     * This list is filled by setVpnLists() or loaded lazily from preferences in getVpnLists().
     * clearSession() resets it to null.
     */
    private ArrayList<ServerLocation> vpnList;
    /**
     * This list is filled by loadDnsServers() or setDnsServers(). clearSession() removes the
     * persisted copy but leaves this field as it is.
     */
    private ArrayList<ServerAddress> dnsList;

    /**
     * One client is used for every request on API 24 and above. setBasicAuth() on it applies to
     * that request and to every later one.
     */
    private AsyncHttpClient httpClient = new AsyncHttpClient();

    /**
     * The Activity passed in is kept for resources, assets and runOnUiThread(). Because of
     * obtain(), only the first Activity ever passed is used.
     */
    public ApiClient(Activity act) {
        httpClient.setCookieStore(new PersistentCookieStore(act));
        httpClient.setTimeout(5000);
        // This branch covers API 22 and below. It swaps in the HTTP library's default SSL socket
        // factory in place of the client's own.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
            httpClient.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
        // Context.MODE_PRIVATE keeps the file readable only by this app's UID.
        prefs = act.getSharedPreferences("BVPN", Context.MODE_PRIVATE);
        analytics = FirebaseAnalytics.getInstance(act);
        activity = act;
    }

    /**
     * Marks each fetched entry as a favorite when the saved tagged list holds an entry with the
     * same name and ping DNS. The list is changed in place, and the same list object is returned.
     * For example, with A/x saved, a fetched A/x becomes a favorite and A/y does not. Unparsable
     * saved JSON throws a JsonSyntaxException to the caller.
     */
    private ArrayList<ServerLocation> mergeTaggedVpns(ArrayList<ServerLocation> list) {
        String savedValues = prefs.getString("TAGGED_VPN", null);
        ArrayList<ServerLocation> saved;
        if (savedValues != null) {
            saved = gson.fromJson(savedValues, vpnListType);
        } else {
            saved = new ArrayList<ServerLocation>();
        }
        for (ServerLocation vpn : list) {
            // Every entry is set explicitly, so a server untagged since the last fetch goes back
            // to false.
            vpn.setFavorite(containsVpn(saved, vpn));
        }
        return list;
    }

    // Starts another login attempt while attempts remain; returns true once they are used up,
    // and counts afresh for the next login.
    private boolean retryLogin(final String email, final String password, final LoginCallback callback) {
        // Starting from 0, the check lets failures at counts 0 through 5 retry, which is six
        // retries or seven requests in all. The seventh failure sees 6, resets the counter and
        // returns true.
        if (loginAttempts <= 5) {
            loginAttempts++;
            // The retry goes back through login(), so the SDK check runs again and the same
            // callback is reused.
            login(email, password, callback);
            return false;
        }
        loginAttempts = 0;
        return true;
    }

    /**
     * Builds an x-www-form-urlencoded body. Only values are URL-encoded, while keys go in as they
     * are. Pairs follow the map's iteration order, which a HashMap does not fix. For example,
     * {email: "a b@x"} becomes "email=a+b%40x".
     */
    private String encodeParams(Map<String, String> params) {
        StringBuilder result = new StringBuilder();
        for (String key : params.keySet()) {
            String value = null;
            try {
                // UTF-8 is a charset every Java platform must support, so this catch is not
                // expected to run. A null value in the map makes URLEncoder.encode throw, and that
                // exception is not caught here.
                value = URLEncoder.encode(params.get(key), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (result.length() > 0) {
                result.append("&");
            }
            result.append(key + "=" + value);
        }
        return result.toString();
    }

    /**
     * Returns null until obtain() has created the instance.
     */
    public static ApiClient getInstance() {
        return instance;
    }

    /**
     * Creates the instance on first use. Later calls return it unchanged and ignore their Activity
     * argument.
     */
    public static ApiClient obtain(Activity act) {
        if (instance == null) {
            instance = new ApiClient(act);
        }
        return instance;
    }

    /**
     * API 24 (N) and above go through AsyncHttpClient, and older levels go through HttpTask. The
     * same split is used by every fetch, login and logout pair below.
     */
    public void fetchPublicIp(final ResultCallback<String> callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fetchPublicIpAsync(callback);
        } else {
            fetchPublicIpLegacy(callback);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void fetchPublicIpLegacy(final ResultCallback<String> callback) {
        // Passing null params makes HttpTask send a GET with no request body.
        new HttpTask().get("https://myip.service.example/", null, new HttpCallback() {
            @Override
            public void onSuccess(final int statusCode, final String responseData) {
                // HttpTask adds a newline after each line it reads, so a one-line body "abc"
                // arrives here as "abc\n" and is passed on that way.
                if (!TextUtils.isEmpty(responseData)) {
                    if (callback != null) {
                        callback.onSuccess(responseData);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure("Empty response");
                    }
                }
            }

            @Override
            public void onFailure(final int statusCode, final Throwable error) {
                // A transport failure reports through both onFailure and onError. Callers that
                // handle both will be notified twice.
                if (callback != null) {
                    callback.onFailure(error.getMessage());
                    callback.onError(error.getMessage(), error);
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void fetchPublicIpAsync(final ResultCallback<String> callback) {
        httpClient.get("https://myip.service.example/", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The bytes are decoded with the platform default charset.
                String responseData = new String(responseBody);
                if (!TextUtils.isEmpty(responseData)) {
                    if (callback != null) {
                        callback.onSuccess(responseData);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure("Empty response");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (callback != null) {
                    callback.onFailure(error.getMessage());
                    callback.onError(error.getMessage(), error);
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {}
        });
    }


    /**
     * Falls back to the first entry of the sort options array when no order has been saved.
     */
    public String getSortOrder() {
        String[] options = activity.getResources().getStringArray(R.array.sort_options_array);
        return prefs.getString("SORT_BY", options[0]);
    }

    /**
     * Matches on name and ping DNS, not object identity. It returns -1 for a null or empty list,
     * or when nothing matches.
     */
    public int indexOfVpn(ArrayList<ServerLocation> list, ServerLocation match) {
        if (list == null) {
            return -1;
        }
        if (list.size() == 0) {
            return -1;
        }
        for (ServerLocation vpn: list) {
            if (vpn.getName().equals(match.getName()) && vpn.getPingDns().equals(match.getPingDns())) {
                // The index is found again with List.indexOf on the matched element, which depends
                // on ServerLocation's equals().
                return list.indexOf(vpn);
            }
        }
        return -1;
    }

    public void fetchServerList(final ServerListCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fetchServerListAsync(callback);
        } else {
            fetchServerListLegacy(callback);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void fetchServerListLegacy(final ServerListCallback callback) {
        // The legacy path does not touch httpClient. HttpTask builds its own Authorization header.
        new HttpTask().get("https://api.service.example/serverlist", null, new HttpCallback() {
            @Override
            public void onSuccess(int statusCode, String responseData) {
                if (!TextUtils.isEmpty(responseData)) {
                    // This is a plain substring test on the raw body, not a JSON parse. Any body
                    // containing both words, such as {"status":"failed"}, is reported as an
                    // invalid session.
                    if (responseData.contains("status") && responseData.contains("failed")) {
                        if (callback != null) {
                            callback.onFailure("User session is invalid");
                        }
                    } else {
                        try {
                            ArrayList<ServerLocation> vpns = gson.fromJson(responseData, vpnListType);
                            // Gson returns null for a body of literal "null". In that case the
                            // merge is skipped, and null is still cached and persisted by
                            // setVpnLists().
                            if (vpns != null) {
                                mergeTaggedVpns(vpns);
                            }
                            setVpnLists(vpns);
                            if (callback != null) {
                                callback.onSuccess(vpns);
                            }
                            // The return stops here only on success. Both catch blocks fall
                            // through with the exception message sent to onFailure.
                            return;
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFailure(e.getMessage());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFailure(e.getMessage());
                            }
                        }
                    }
                } else if (callback != null) {
                    callback.onFailure("Empty response");
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (callback != null) {
                    callback.onFailure(error.getMessage());
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void fetchServerListAsync(final ServerListCallback callback) {
        // These credentials stay on the shared client and are also sent by later requests made
        // through httpClient.
        httpClient.setBasicAuth("YOUR_API_USER", "YOUR_API_PASSWORD");
        httpClient.get("https://api.service.example/serverlist", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The async branch runs the same session check, parse, favorite merge and cache
                // steps as the legacy branch above.
                String responseData = new String(responseBody);
                if (!TextUtils.isEmpty(responseData)) {
                    if (responseData.contains("status") && responseData.contains("failed")) {
                        if (callback != null) {
                            callback.onFailure("User session is invalid");
                        }
                    } else {
                        try {
                            ArrayList<ServerLocation> vpns = gson.fromJson(responseData, vpnListType);
                            if (vpns != null) {
                                mergeTaggedVpns(vpns);
                            }
                            setVpnLists(vpns);
                            if (callback != null) {
                                callback.onSuccess(vpns);
                            }
                            return;
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFailure(e.getMessage());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFailure(e.getMessage());
                            }
                        }
                    }
                } else if (callback != null) {
                    callback.onFailure("Empty response");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (callback != null) {
                    callback.onFailure(error.getMessage());
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {}
        });
    }


    /**
     * Uses the same name plus ping DNS match as indexOfVpn(), returning only whether a match
     * exists.
     */
    public boolean containsVpn(ArrayList<ServerLocation> vpns, ServerLocation item) {
        if (vpns == null) {
            return false;
        }
        if (vpns.size() == 0) {
            return false;
        }
        for (ServerLocation vpn: vpns) {
            if (vpn.getName().equals(item.getName()) && vpn.getPingDns().equals(item.getPingDns())) {
                return true;
            }
        }
        return false;
    }


    /**
     * The login flow retries itself through retryLogin() on every unsuccessful outcome, so the
     * callback sees one final result after up to seven requests.
     */
    public void login(final String email, final String password, final LoginCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            loginAsync(email, password, callback);
        } else {
            loginLegacy(email, password, callback);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void loginLegacy(final String email, final String password, final LoginCallback callback) {
        httpClient.setBasicAuth("YOUR_API_USER", "YOUR_API_PASSWORD");
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("password", password);
        // The email and password are sent as a form-encoded POST body built by encodeParams().
        new HttpTask().post("https://api.service.example/login", params, new HttpCallback() {
            @Override
            public void onSuccess(int statusCode, String responseData) {
                if (!TextUtils.isEmpty(responseData)) {
                    // The body must be a flat JSON object of strings. A parse error here is not
                    // caught inside this callback.
                    HashMap<String, String> response = gson.fromJson(responseData, responseType);
                    if (response != null && response.containsKey("status") && response.containsKey("message")
                            && response.get("status").equalsIgnoreCase("success")) {
                        // Success is only a "status" of "success" in any letter case, together
                        // with a "message". The message value is passed on as the token.
                        loginAttempts = 0;
                        if (callback != null) {
                            callback.onSuccess(response.get("message"));
                        }
                        return;
                    }
                    // The server answered with a message but not a success, so the attempt is
                    // retried. The message is reported only after the retries are used up.
                    if (response != null && response.containsKey("message")) {
                        boolean stopTrying = retryLogin(email, password, callback);
                        if (stopTrying) {
                            if (callback != null) {
                                callback.onFailure(response.get("message"));
                            }
                        }
                        return;
                    }
                }
                // This point is reached for an empty body, or for a parsed object with no
                // "message", such as {"status":"x"}. After the retries are used up, both cases
                // report "Empty response".
                boolean stopTrying = retryLogin(email, password, callback);
                if (stopTrying) {
                    if (callback != null) {
                        callback.onFailure("Empty response");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                error.printStackTrace();
                boolean stopTrying = retryLogin(email, password, callback);
                if (stopTrying) {
                    // Only the last failure of a run is recorded to Crashlytics. The caller then
                    // gets the app's localized login failure text, not the exception message.
                    FirebaseCrashlytics.getInstance().recordException(error);
                    if (callback != null) {
                        callback.onFailure(activity.getString(R.string.login_failure));
                    }
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void loginAsync(final String email, final String password, final LoginCallback callback) {
        // The request body comes from RequestParams, which encodes the fields for the POST itself.
        httpClient.setBasicAuth("YOUR_API_USER", "YOUR_API_PASSWORD");
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);
        // Success, retry and failure are handled exactly as in loginLegacy().
        httpClient.post("https://api.service.example/login", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseData = new String(responseBody);
                if (!TextUtils.isEmpty(responseData)) {
                    HashMap<String, String> response = gson.fromJson(responseData, responseType);
                    if (response != null && response.containsKey("status") && response.containsKey("message")
                            && response.get("status").equalsIgnoreCase("success")) {
                        loginAttempts = 0;
                        if (callback != null) {
                            callback.onSuccess(response.get("message"));
                        }
                        return;
                    }
                    if (response != null && response.containsKey("message")) {
                        boolean stopTrying = retryLogin(email, password, callback);
                        if (stopTrying) {
                            if (callback != null) {
                                callback.onFailure(response.get("message"));
                            }
                        }
                        return;
                    }
                }
                boolean stopTrying = retryLogin(email, password, callback);
                if (stopTrying) {
                    if (callback != null) {
                        callback.onFailure("Empty response");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                boolean stopTrying = retryLogin(email, password, callback);
                if (stopTrying) {
                    FirebaseCrashlytics.getInstance().recordException(error);
                    if (callback != null) {
                        callback.onFailure(activity.getString(R.string.login_failure));
                    }
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {}
        });
    }

    /**
     * Every outcome of logout, including network failure, ends in clearSession(). The local
     * session is therefore dropped whatever the server answers.
     */
    public void logout(final ResultCallback<String> callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            logoutAsync(callback);
        } else {
            logoutLegacy(callback);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void logoutLegacy(final ResultCallback<String> callback) {
        // The legacy path clears nothing before the request. Local data is cleared only in the
        // callback.
        new HttpTask().get("https://api.service.example/logout", null, new HttpCallback() {
            @Override
            public void onSuccess(int statusCode, String responseData) {
                if (!TextUtils.isEmpty(responseData)) {
                    HashMap<String, String> response = gson.fromJson(responseData, responseType);
                    if (response != null && response.containsKey("status") && response.containsKey("message")
                            && response.get("status").equalsIgnoreCase("success")) {
                        // clearSession() wipes the whole preferences file, so tagged servers, the
                        // sort order and the cached DNS list go too.
                        clearSession();
                        if (callback != null) {
                            callback.onSuccess(response.get("message"));
                        }
                        return;
                    }
                    if (response != null && response.containsKey("message")) {
                        clearSession();
                        if (callback != null) {
                            callback.onFailure(response.get("message"));
                        }
                        return;
                    }
                }
                // An empty or unrecognized reply still clears local state before reporting "Empty
                // response".
                clearSession();
                if (callback != null) {
                    callback.onFailure("Empty response");
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                clearSession();
                if (callback != null) {
                    callback.onFailure(error.getMessage());
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void logoutAsync(final ResultCallback<String> callback) {
        httpClient.setBasicAuth("YOUR_API_USER", "YOUR_API_PASSWORD");
        // The async path removes the saved user at once, before the server replies.
        clearLoggedUser();
        httpClient.get("https://api.service.example/logout", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseData = new String(responseBody);
                if (!TextUtils.isEmpty(responseData)) {
                    HashMap<String, String> response = gson.fromJson(responseData, responseType);
                    if (response != null && response.containsKey("status") && response.containsKey("message")
                            && response.get("status").equalsIgnoreCase("success")) {
                        clearSession();
                        if (callback != null) {
                            callback.onSuccess(response.get("message"));
                        }
                        return;
                    }
                    if (response != null && response.containsKey("message")) {
                        clearSession();
                        if (callback != null) {
                            callback.onFailure(response.get("message"));
                        }
                        return;
                    }
                }
                clearSession();
                if (callback != null) {
                    callback.onFailure("Empty response");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                clearSession();
                if (callback != null) {
                    callback.onFailure(error.getMessage());
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {}
        });
    }

    /**
     * Reads the saved tagged list and drops the first entry with the same name and ping DNS. It
     * writes back only when something was removed.
     */
    public void removeTaggedVpn(ServerLocation vpn) {
        String savedValues = prefs.getString("TAGGED_VPN", null);
        ArrayList<ServerLocation> saved;
        if (savedValues != null) {
            saved = gson.fromJson(savedValues, vpnListType);
        } else {
            saved = new ArrayList<ServerLocation>();
        }
        int index = indexOfVpn(saved, vpn);
        if (index != -1) {
            saved.remove(index);
            prefs.edit().putString("TAGGED_VPN", gson.toJson(saved)).apply();
        }
    }

    /**
     * apply() writes to disk in the background, but the field is updated at once, so reads in this
     * process see the new list immediately.
     */
    public void setDnsServers(ArrayList<ServerAddress> list) {
        this.dnsList = list;
        prefs.edit().putString("io.pelronia.android.dns", gson.toJson(list)).apply();
    }

    /**
     * The list is stored as it is given, including any favorite flags set by mergeTaggedVpns(). A
     * null list is stored as the JSON text "null".
     */
    public void setVpnLists(ArrayList<ServerLocation> list) {
        this.vpnList = list;
        prefs.edit().putString("KEY_VPN_LISTS", gson.toJson(list)).apply();
    }

    /**
     * The whole account object is serialized with Gson, so every field Gson writes is persisted
     * under this key.
     */
    public void setLoggedUser(UserAccount account) {
        this.loggedUser = account;
        prefs.edit().putString("KEY_LAST_LOGGED_USER", gson.toJson(account)).apply();
    }

    public void setSortOrder(String order) {
        prefs.edit().putString("SORT_BY", order).apply();
    }

    /**
     * Adds the server unless an entry with the same name and ping DNS is already saved. A
     * duplicate add leaves the list unchanged.
     */
    public void addTaggedVpn(ServerLocation vpn) {
        String savedValues = prefs.getString("TAGGED_VPN", null);
        ArrayList<ServerLocation> saved;
        if (savedValues != null) {
            saved = gson.fromJson(savedValues, vpnListType);
        } else {
            saved = new ArrayList<ServerLocation>();
        }
        if (!containsVpn(saved, vpn)) {
            saved.add(vpn);
        }
        // The list is written back even when nothing was added.
        prefs.edit().putString("TAGGED_VPN", gson.toJson(saved)).apply();
    }

    /**
     * Removes only the saved account. The server list, the tagged servers and other settings stay.
     */
    public void clearLoggedUser() {
        this.loggedUser = null;
        prefs.edit().remove("KEY_LAST_LOGGED_USER").apply();
    }

    /**
     * dnsList is not reset here, so getDnsServers() keeps returning the old list until it is
     * replaced.
     */
    public void clearSession() {
        vpnList = null;
        loggedUser = null;
        prefs.edit().clear().apply();
    }

    /**
     * On success the account is stored through setLoggedUser(). Every failure reaches the callback
     * as a bare onFailure(), with no message.
     */
    public void fetchAccount(final String password, final AccountCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fetchAccountAsync(password, callback);
        } else {
            fetchAccountLegacy(password, callback);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void fetchAccountLegacy(final String password, final AccountCallback callback) {
        new HttpTask().get("https://api.service.example/account", null, new HttpCallback() {
            @Override
            public void onSuccess(int statusCode, String responseData) {
                if (!TextUtils.isEmpty(responseData)) {
                    // This is the same substring session check as the server list fetch, which
                    // here ends the request with onFailure().
                    if (responseData.contains("status") && responseData.contains("failed")) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                        return;
                    } else {
                        try {
                            // A body of literal "null" gives a null account. setPassword then
                            // throws, the generic catch takes it, and the flow falls through to
                            // onFailure().
                            UserAccount account = gson.fromJson(responseData, UserAccount.class);
                            // The caller's password is attached to the parsed account before it is
                            // cached and persisted.
                            account.setPassword(password);
                            setLoggedUser(account);
                            if (callback != null) {
                                callback.onSuccess(account);
                            }
                            return;
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Parse errors are only logged in the catches above, so they end up here as a
                // plain failure.
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void fetchAccountAsync(final String password, final AccountCallback callback) {
        // Same flow as fetchAccountLegacy(), but through the shared AsyncHttpClient.
        httpClient.setBasicAuth("YOUR_API_USER", "YOUR_API_PASSWORD");
        httpClient.get("https://api.service.example/account", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseData = new String(responseBody);
                if (!TextUtils.isEmpty(responseData)) {
                    if (responseData.contains("status") && responseData.contains("failed")) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                        return;
                    } else {
                        try {
                            UserAccount account = gson.fromJson(responseData, UserAccount.class);
                            account.setPassword(password);
                            setLoggedUser(account);
                            if (callback != null) {
                                callback.onSuccess(account);
                            }
                            return;
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {}
        });
    }

    // Loads the OpenVPN config template from assets and fills in the server address.
    public String readTemplate(ServerLocation vpn) {
        InputStream is = null;
        String template = null;
        try {
            is = activity.getAssets().open("template.ovpn");
            // The buffer is sized by available() and filled with one read() call.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            // The bytes are decoded with the platform default charset.
            template = new String(buffer);
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        // An IOException leaves template null, so null is returned to the caller. The format
        // placeholder is filled with the server's ping DNS. Any literal percent sign in the asset
        // must therefore be written as %% for String.format.
        if (template != null) {
            return String.format(template, vpn.getPingDns());
        }
        return template;
    }

    /**
     * Unlike the server list fetch, this has no session check and no caching. Callers such as
     * loadDnsServers() store the result themselves.
     */
    public void fetchDnsServers(final ResultCallback<ArrayList<ServerAddress>> callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fetchDnsServersAsync(callback);
        } else {
            fetchDnsServersLegacy(callback);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void fetchDnsServersLegacy(final ResultCallback<ArrayList<ServerAddress>> callback) {
        new HttpTask().get("https://api.service.example/serverlistClean", null, new HttpCallback() {
            @Override
            public void onSuccess(int statusCode, String responseData) {
                if (!TextUtils.isEmpty(responseData)) {
                        try {
                            // This local variable shadows the dnsList field, which stays unchanged
                            // here.
                            ArrayList<ServerAddress> dnsList = gson.fromJson(responseData, dnsListType);
                            if (callback != null) {
                                callback.onSuccess(dnsList);
                            }
                            return;
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFailure(e.getMessage());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFailure(e.getMessage());
                            }
                        }
                } else if (callback != null) {
                    callback.onFailure("Empty response");
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (callback != null) {
                    callback.onFailure(error.getMessage());
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void fetchDnsServersAsync(final ResultCallback<ArrayList<ServerAddress>> callback) {
        httpClient.setBasicAuth("YOUR_API_USER", "YOUR_API_PASSWORD");
        httpClient.get("https://api.service.example/serverlistClean", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseData = new String(responseBody);
                if (!TextUtils.isEmpty(responseData)) {
                    try {
                        ArrayList<ServerAddress> dnsList = gson.fromJson(responseData, dnsListType);
                        if (callback != null) {
                            callback.onSuccess(dnsList);
                        }
                        return;
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onFailure(e.getMessage());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onFailure(e.getMessage());
                        }
                    }
                } else if (callback != null) {
                    callback.onFailure("Empty response");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (callback != null) {
                    callback.onFailure(error.getMessage());
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {}
        });
    }

    /**
     * A saved list is used without any network call. Otherwise a fetch is started, and dnsList
     * stays null until that callback runs, so getDnsServers() can return null right after this
     * call.
     */
    public void loadDnsServers() {
        try {
            String savedValues = prefs.getString("io.pelronia.android.dns", null);
            // Only parsing the saved JSON can throw the JsonSyntaxException caught below. The
            // fetch path reports its own errors through the callback.
            if (savedValues != null) {
                dnsList = gson.fromJson(savedValues, dnsListType);
            } else {
                fetchDnsServers(new ResultCallback<ArrayList<ServerAddress>>() {
                    @Override
                    public void onSuccess(ArrayList<ServerAddress> result) {
                        setDnsServers(result);
                    }

                    @Override
                    public void onError(String errorMessage, Throwable error) {
                        // The fallback list of two fixed addresses is persisted like a fetched
                        // one, so later loads read it from preferences instead of fetching again.
                        ArrayList<ServerAddress> defaultList = new ArrayList<ServerAddress>();
                        defaultList.add(new ServerAddress("8.8.8.8"));
                        defaultList.add(new ServerAddress("1.1.1.1"));
                        setDnsServers(defaultList);
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        ArrayList<ServerAddress> defaultList = new ArrayList<ServerAddress>();
                        defaultList.add(new ServerAddress("8.8.8.8"));
                        defaultList.add(new ServerAddress("1.1.1.1"));
                        setDnsServers(defaultList);
                    }
                });
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads from preferences only while the field is null, merging in the favorite flags. It
     * returns null when nothing has been saved or the saved JSON fails to parse.
     */
    public ArrayList<ServerLocation> getVpnLists() {
        if (vpnList == null) {
            try {
                String savedValues = prefs.getString("KEY_VPN_LISTS", null);
                if (savedValues != null) {
                    ArrayList<ServerLocation> vpns = gson.fromJson(savedValues, vpnListType);
                    if (vpns != null) {
                        mergeTaggedVpns(vpns);
                    }
                    vpnList = vpns;
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        return vpnList;
    }

    /**
     * Whenever a saved copy exists, it is read again on every call and replaces the field. With no
     * saved copy, the current field value is returned, which may be null.
     */
    public UserAccount getLoggedUser() {
        try {
            String savedValues = prefs.getString("KEY_LAST_LOGGED_USER", null);
            if (savedValues != null) {
                loggedUser = gson.fromJson(savedValues, UserAccount.class);
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return loggedUser;
    }

    /**
     * This is only the in-memory field. Nothing is read from preferences here.
     */
    public ArrayList<ServerAddress> getDnsServers() {
        return dnsList;
    }

    /**
     * onFailure carries no detail, so all account fetch failures look the same to the caller.
     */
    public interface AccountCallback {
        void onSuccess(UserAccount account);
        void onFailure();
    }

    public interface ServerListCallback {
        void onSuccess(ArrayList<ServerLocation> vpnLists);
        void onFailure(String errorMessage);
    }

    /**
     * The token passed to onSuccess is the "message" value of a successful login reply.
     */
    public interface LoginCallback {
        void onSuccess(String token);
        void onFailure(String errorMessage);
    }

    /**
     * onFailure carries a message only. onError also carries the Throwable, and only the public IP
     * fetch calls it in this class.
     */
    public interface ResultCallback<T> {
        void onSuccess(T result);
        void onFailure(String errorMessage);
        void onError(String errorMessage, Throwable error);
    }

    /**
     * onFailure gets the HTTP status for non-200 replies and -1 when an exception was thrown.
     */
    public interface HttpCallback {
        void onSuccess(int statusCode, String result);
        void onFailure(int statusCode, Throwable error);
    }

    /**
     * Each instance serves exactly one request, because an AsyncTask can only be executed once.
     * Callers create a new HttpTask every time and start it through get() or post().
     */
    class HttpTask extends AsyncTask<Void, Void, Void> {
        private String url;
        private String method;
        private Map<String, String> params;
        private HttpCallback callback;

        @Override
        protected Void doInBackground(Void... v) {
            try {
                URL urlObject = new URL(url);
                String authString = "YOUR_API_USER:YOUR_API_PASSWORD";
                // NO_WRAP keeps the Base64 text on one line. Line breaks would split the
                // Authorization header.
                final String authStringEnc = "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
                final HttpURLConnection connection = (HttpURLConnection) urlObject.openConnection();
                connection.setRequestProperty("Authorization", authStringEnc);
                connection.setReadTimeout(5000);
                connection.setConnectTimeout(5000);
                connection.setRequestMethod(method);
                connection.setDoInput(true);
                // Output is enabled only when there is a body to write. Passing null params keeps
                // a request bodyless.
                connection.setDoOutput(params != null);
                // The stored cookies are joined with ";" into one Cookie header.
                if (cookies != null && cookies.size() > 0) {
                    connection.setRequestProperty("Cookie", TextUtils.join(";", cookies));
                }
                if (params != null) {
                    String query = encodeParams(params);
                    OutputStream os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                }
                final int responseCode = connection.getResponseCode();
                // Only exactly 200 counts as success. Any other status, including other 2xx codes,
                // goes to onFailure with that code.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Map<String, List<String>> headerFields = connection.getHeaderFields();
                    // The header map key is matched exactly as "Set-Cookie". When present, its
                    // values replace the whole stored list instead of merging with it.
                    if (headerFields.containsKey("Set-Cookie")) {
                        cookies = headerFields.get("Set-Cookie");
                    }
                    // The reader uses the platform default charset.
                    BufferedReader in = new BufferedReader( new InputStreamReader(connection.getInputStream()) );
                    final String result;
                    try {
                        StringBuffer sb = new StringBuffer("");
                        String line;
                        while ((line = in.readLine()) != null) {
                            // A newline is appended after every line, including the last, so the
                            // result always ends with "\n" when the body has content.
                            sb.append(line + "\n");
                        }
                        result = sb.toString();
                    }
                    finally {
                        in.close();
                    }
                    Log.d(TAG, "result: " + result);

                    // Callbacks are posted to the UI thread so callers can touch views. They are
                    // skipped when there is no callback or Activity.
                    if (callback != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(responseCode, result);
                            }
                        });
                    }
                } else {
                    Log.e(TAG, "HTTP request failed code " + responseCode);
                    if (callback != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(responseCode, new Throwable("HTTP request failed code " + responseCode));
                            }
                        });
                    }
                }
            } catch (final Exception e) {
                // Any exception, such as a malformed URL, a timeout or an I/O error, is reported
                // with status -1.
                Log.e(TAG, "Error " + e);
                if (callback != null && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(-1, e);
                        }
                    });
                }
            }
            return null;
        }

        /**
         * GET and POST differ only in the method name. With params, both send them as a
         * form-encoded body, not as a query string.
         */
        public void get(String url, Map<String, String> params, HttpCallback callback) {
            this.url = url;
            this.params = params;
            this.callback = callback;
            this.method = "GET";
            // execute() runs doInBackground on a worker thread, and this method returns at once.
            execute();
        }

        public void post(String url, Map<String, String> params, HttpCallback callback) {
            this.url = url;
            this.params = params;
            this.callback = callback;
            this.method = "POST";
            execute();
        }
    }

}
