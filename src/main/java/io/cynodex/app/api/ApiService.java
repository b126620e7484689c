/*
 * Single gateway to the API. It builds URLs from a resource base, sends GET and form-encoded POST
 * requests through InetUtils with one shared CookieManager, and hands parsed results to the
 * caller. Every request callback goes through ObsApiResultWrapper, which parses the body and, on a
 * 401, logs in again with the stored token and repeats the action. Login results pass through
 * AuthResultWrapper, which stores the user and token, registers the FCM token, notifies
 * user-change listeners and then the caller. Token and username are kept in private
 * SharedPreferences so that loginToken can restore a session later.
 */
package io.cynodex.app.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.okhttp.Request;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.SessionInfo;
import io.cynodex.app.models.User;
import io.cynodex.app.utils.ApiResponseParser;
import io.cynodex.app.utils.Config;
import io.cynodex.app.utils.HttpResult;
import io.cynodex.app.utils.IReadTaskListener;
import io.cynodex.app.utils.InetUtils;
import io.cynodex.app.utils.YamUtils;

import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Servicio principal de acceso a la api.
 *
 * Permite enviar requests a la api si es necesario agregando el encabezado de cookie para enviar y guardando todos los headers
 * Permite leer una respuesta de la api con el ApiResponseParser
 *
 */
public class ApiService {
    private static final String TAG = "ApiSrv";
    /**
     * Read from string resources when the class loads, so the app context must exist before
     * ApiService is first used.
     */
    public static final String API_URL = App.getAppContext().getString(R.string.api_url);
    public static final String API_BASE = App.getAppContext().getString(R.string.api_base);
    public static final String API_IMAGES_URL = API_URL+"image/";

    /**
     * The one shared instance, created on the first getInstance call.
     */
    private static ApiService FInstance = null;

    /**
     * Private preferences file that holds the auth token and username; it is opened in the
     * constructor.
     */
    SharedPreferences settings = null;

    private InetUtils netUtils = new InetUtils();
    /**
     * One cookie store for all requests made through netUtils, so cookies set by one response are
     * sent with later calls.
     */
    private CookieManager cookieManager = new CookieManager();
    private final static String API_AUTH = "user.authenticate";
    private final static String API_AUTH_TOKEN = "user.authToken";
    private final static String API_AUTH_TOKEN_FB = "user.authTokenFB";
    private final static String API_AUTH_TOKEN_GOOGLE = "user.authTokenGoogleAndroid";
    public final static String STORE_LIST = "store.list";
    public final static String STORE_INFO = "store.info";
    private final static String AUTH_USERNAME = "auth_username";
    private final static String AUTH_TOKEN = "auth_token";
    private final static String APP_KEY = "AndroidApp_ggKey";
    private final static String PREFS_GROGRAB = "ggPreferences";
    public final static String SHOPCART_INFO = "shopCart.info";
    public final static String SHOPCART_UPDATE_QTY = "shopCart.updateQtys";


    private List<IApiUserChange> userListeners = new ArrayList<>();
    /**
     * Null until set or first read; getUserInfo puts an empty User in its place.
     */
    private User userInfo = null;

    private ApiService() {
        Log.d(TAG,"Api Url : "+API_URL);
        this.netUtils.setCookieManager(cookieManager);
        this.settings = App.getAppContext().getSharedPreferences(PREFS_GROGRAB, Context.MODE_PRIVATE);
    }

    public static ApiService getInstance() {
        if (FInstance == null) {
            FInstance = new ApiService();
        }
        return FInstance;
    }

    /**
     * Example: id 12 with size 48 gives API_IMAGES_URL + "12/" + dp2px(48); the size is converted
     * from dp before it is appended.
     */
    public static String getImageUrl(int id, int size) {
        return API_IMAGES_URL+id+"/"+YamUtils.dp2px(size);
    }

    /**
     * Adding the same listener twice is ignored.
     */
    public void addUserChangeListener(IApiUserChange listener) {
        if (userListeners.contains(listener))
            return;
        this.userListeners.add(listener);
    }

    public void removeUserChangeListener(IApiUserChange listener) {
        this.userListeners.remove(listener);
    }

    private void notifyUserChange(User info) {
        for (IApiUserChange listener : userListeners)
            listener.onUserInfoChange(info);
    }

    /**
     * Username and password are URL-encoded; createToken=true asks the API for a token, which
     * AuthResultWrapper saves on success.
     */
    public void login(String user, String pass, IApiAuthListener listener) {
        IApiResponseListener wrapper = new AuthResultWrapper(listener);
        String args = "createToken=true&username="+encodeParam(user)+"&password="+encodeParam(pass);
        this.post(API_AUTH, args, wrapper);
    }

    // Codifica un valor para usarlo dentro de un cuerpo form-urlencoded
    private String encodeParam(String value) {
        // String.valueOf turns null into the text "null" before encoding; Java always supports
        // UTF-8, so the fallback returns the plain text.
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * Uses the stored values, which are empty strings when nothing has been saved.
     */
    public void loginToken(IApiAuthListener listener) {
        String auth_token = getAuthToken(), uname = getAuthUsername();
        Log.d(TAG, "Logging con token api - username:"+uname);
        loginToken(auth_token, uname, listener);
    }

    public void loginFbToken(String token, IApiAuthListener listener) {
        Log.d(TAG, "Logging con token FB");
        loginTokenFB(token, listener);
    }

    public void loginGoogleToken(String token, IApiAuthListener listener){
        Log.d(TAG, "Logging con token FB");
        loginTokenGoogle(token, listener);
    }

    /**
     * Both values are URL-encoded into a token=...&username=... body.
     */
    public void loginToken(String auth_token, String username, IApiAuthListener listener) {
        IApiResponseListener wrapper = new AuthResultWrapper(listener);
        String args = "token="+encodeParam(auth_token)+"&username="+encodeParam(username);
        this.post(API_AUTH_TOKEN, args, wrapper);
    }

    /**
     * Country comes from Config and defaults to "US" when no value is configured.
     */
    public void loginTokenFB(String token, IApiAuthListener listener) {
        IApiResponseListener wrapper = new AuthResultWrapper(listener);
        String args = "token="+token+"&appKey="+APP_KEY+"&country="+ Config.getInstance().getValue("country","US")+"&signUpOrigin=app&signUpBy=user";
        this.post(API_AUTH_TOKEN_FB, args, wrapper);
    }

    /**
     * Sends the ContentValues form-encoded through getEncodedParams.
     */
    public void register(ContentValues data, IApiAuthListener listener) {
        IApiResponseListener wrapper = new AuthResultWrapper(listener);
        this.post("user.registerApp", data, wrapper);
    }

    public void loginTokenGoogle(String token, IApiAuthListener listener) {
        IApiResponseListener wrapper = new AuthResultWrapper(listener);
        String args = "token="+token+"&appKey="+APP_KEY+"&country="+ Config.getInstance().getValue("country","US")+"&signUpBy=user";
       
        this.post(API_AUTH_TOKEN_GOOGLE, args, wrapper);
    }
    
    /**
     * The wrapper keeps the action with null params, which marks the request as a GET if it has to
     * be repeated after a 401.
     */
    public void get(String action, IApiResponseListener listener) {
        ObsApiResultWrapper wrapper = new ObsApiResultWrapper(listener);
        wrapper.setParams(action, null);
        this.netUtils.httpGet(API_URL+action, wrapper);
    }

    /**
     * Keeps the action and args so that a 401 can repeat exactly this POST.
     */
    public void post(String action, String args, IApiResponseListener listener) {
        ObsApiResultWrapper wrapper = new ObsApiResultWrapper(listener);
        wrapper.setParams(action, args);

        this.netUtils.httpPost(API_URL+action, args, wrapper);
    }
    
    public void post(String action, ContentValues data, IApiResponseListener listener) {
        this.post(action, getEncodedParams(data), listener);
    }

    /**
     * No setParams call is made, so the wrapper's action stays null and a 401 goes straight to the
     * error callback without a relogin.
     */
    public void actionRequest(Request request, IApiResponseListener listener) {
        IReadTaskListener wrapper = new ObsApiResultWrapper(listener);
        this.netUtils.httpExecute(request, wrapper);
    }
    
    /**
     * Joins each entry as name=URL-encoded value, separated by &; names are not encoded and entry
     * order follows ContentValues iteration. Example: offset 50 and pageSize 50 give
     * "offset=50&pageSize=50", in either order.
     */
    public String getEncodedParams(ContentValues data) {
        StringBuilder params = new StringBuilder();

        for(Map.Entry<String, Object> entry : data.valueSet()) {
            String name = entry.getKey();
            String value = entry.getValue().toString();
            String value_enc = null;
            try {
                value_enc = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (params.length() > 0)
                params.append("&");

            params.append(name+"="+value_enc);
        }
        return params.toString();
    }

    /**
     * True while the token key exists; a failed login removes it.
     */
    public boolean savedToken() {
        return settings.contains(AUTH_TOKEN);
    }

    /**
     * Stores both values together so that loginToken can later send them as a pair.
     */
    public void saveToken(String auth_token, String username) {
        SharedPreferences.Editor editor = this.settings.edit();
        editor.putString(AUTH_TOKEN, auth_token);
        editor.putString(AUTH_USERNAME, username);
        editor.apply();
    }

    /**
     * Removes only the token; the stored username stays.
     */
    public void removeToken() {
        Log.d(TAG,"============== Quitando token ================");
        SharedPreferences.Editor editor = this.settings.edit();
        editor.remove(AUTH_TOKEN);
        editor.apply();
        editor.commit();
    }

    /**
     * Returns an empty string when no token is stored.
     */
    public String getAuthToken() {
        return this.settings.getString(AUTH_TOKEN, "");
    }

    public String getAuthUsername() {
        return this.settings.getString(AUTH_USERNAME, "");
    }

    /**
     * Never returns null; creates an empty User on first access.
     */
    public User getUserInfo() {
        if (this.userInfo==null) {
            this.userInfo = new User();
        }
        return this.userInfo;
    }

    public void setUserInfo(User info) {
        this.userInfo = info;
    }
    

    /**
     * Turns an API response into IApiAuthListener callbacks and keeps the stored session in step
     * with it.
     */
    private class AuthResultWrapper implements IApiResponseListener {
        
        IApiAuthListener listener = null;

        public AuthResultWrapper(IApiAuthListener listener) {
            this.listener = listener;
        }

        @Override
        public void onApiActionResponse(ApiResult res) {
            SessionInfo resInfo = res.session;
            Log.d(TAG,"AuthW - good reponse, username: "+resInfo.userInfo.username);
            // Set before any notification so that listeners reading getUserInfo see the new user.
            ApiService.getInstance().setUserInfo(resInfo.userInfo);
            // The token is saved only when the response carries one, as with a password login that
            // sent createToken=true.
            if (resInfo.token != null) {
                saveToken(resInfo.token, resInfo.userInfo.username);
            }


            String tk = FirebaseInstanceId.getInstance().getToken();
            Log.d(TAG, "onApiActionResponse: token obtenido: "+(tk != null));

            registerTokenOnServer(tk);

            // Runs before the caller's callback; ApiGlobalInfo reloads the cart here.
            notifyUserChange(resInfo.userInfo);
            if (listener!=null)
                listener.onLoginSuccess(resInfo);


        }

        /**
         * Every failed login, including an automatic relogin after a 401, clears the saved token,
         * so savedToken returns false afterwards.
         */
        @Override
        public void onApiActionResponseError(String error) {
            Log.d(TAG,"AuthW - bad reponse '"+error+"'");
            removeToken();
            if (listener!=null)
                listener.onLoginFail(error);
        }
    }

    /**
     * Maps HttpResult to callbacks. -1 is a transport failure whose message is in response. 200
     * passes the parsed result. A 401 with a known action other than the token login tries a
     * token login and replays the request. Anything else reports the parsed error.
     */
    private class ObsApiResultWrapper implements IReadTaskListener {

        private IApiResponseListener listener = null;
        private String action = null, params = null;

        @Override
        public void onGetContent(HttpResult result) {

            // For -1, result.response holds the failure message and is passed on unchanged without
            // parsing.
            if (result.code==-1) {
                if (listener!=null)
                    listener.onApiActionResponseError(result.response);
            }
            else {
                Log.d(TAG,"Respuesta de Api :"+result.response);
                // Parsed for every non-transport result, so the error branches can read res.error.
                final ApiResult res = ApiResponseParser.parseResult(result.response);
                // 200 passes the parsed result. A 401 on any action except the token login
                // triggers loginToken with the stored credentials and then a repeat. Because the
                // token login is excluded, a 401 on the relogin itself falls to the error branch
                // instead of looping.
                if (result.code == HttpURLConnection.HTTP_OK) {
                    if (listener!=null)
                        listener.onApiActionResponse(res);
                }
                else if (result.code == HttpURLConnection.HTTP_UNAUTHORIZED && action!=null && !action.equals(API_AUTH_TOKEN)) {
                    // Intentar relogin primero con token...
                    loginToken(new IApiAuthListener() {
                        // Repeats the request with the saved params; null params means the
                        // original was a GET.
                        @Override
                        public void onLoginSuccess(SessionInfo info) {
                            if (params==null)
                                ApiService.this.get(action, listener);
                            else
                                ApiService.this.post(action, params, listener);
                        }

                        // Reports the parsed error of the original 401 response, not the relogin's
                        // error text.
                        @Override
                        public void onLoginFail(String error) {
                            listener.onApiActionResponseError(res.error);
                        }
                    });
                }
                else {
                    if (listener!=null)
                        listener.onApiActionResponseError(res.error);
                }

            }
        }

        public ObsApiResultWrapper(IApiResponseListener listener) {

            this.setApiResultListener(listener);
        }

        public void setApiResultListener(IApiResponseListener listener) {
            this.listener = listener;
        }

        /**
         * A null action turns off the relogin-and-repeat path for this request.
         */
        public void setParams(String action, String params) {
            this.action = action;
            this.params = params;
        }
    }

    /**
     * Results are ignored in both callbacks; a null token means nothing is sent.
     */
    private void registerTokenOnServer(String token) {
        ContentValues data = new ContentValues();
        data.put("token", token);

        if (token==null) return;

        post("user.addFCMToken", data, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult res) {

            }

            @Override
            public void onApiActionResponseError(String error) {

            }
        });
    }

}
