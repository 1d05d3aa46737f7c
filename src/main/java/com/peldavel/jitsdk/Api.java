/*
 * Sends JSON requests to a backend whose base address is Constants.API_URL and turns each reply
 * into listener callbacks. Two private helpers do all the HTTP work: ApiRequestPost builds a JSON
 * body from a parameter map and reports the reply's Result as a string through ApiListener, while
 * ApiRequestGet sends a bodiless GET and hands the whole parsed reply map to an ApiListenerDic.
 * The nested classes notification, lab and user build endpoint paths, Bearer headers and parameter
 * maps, then call one of those helpers. The sign-in and refresh wrappers also write the returned
 * token into JitSDK and, when ifSignin is true, into SharedPreferences under "JitSDK.userToken".
 * Requests go through OkHttp enqueue, so every listener runs on an OkHttp background thread, not
 * the UI thread.
 */
package com.peldavel.jitsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.peldavel.jitsdk.helper.ApiResponse;
import com.peldavel.jitsdk.helper.ApiResponseDic;
import com.peldavel.jitsdk.helper.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

class Api {
    /**
     * Log tag for every debug line below; those lines are only written while Constants.DEBUG is
     * true.
     */
    private static final String TAG = Api.class.getSimpleName();
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    protected ApiListener apiListener;
    protected RedirectListener redirectListener;

    /**
     * The URL is Constants.API_URL with method appended as is, so method must be a relative path
     * such as "user/hasuser" with no leading separator added here. The method returns as soon as
     * the call is queued. The result arrives later through apiListener, with ErrorCode 0.0 and
     * null Result and Message standing for a transport or parsing failure.
     */
    private static void ApiRequestPost(final Context context,
                                       String method,
                                       String methodType,
                                       HashMap<String,Object> parameters,
                                       HashMap<String,String> headers,
                                       final ApiListener apiListener)
    {
        String requestUrl = Constants.API_URL + method;
        OkHttpClient client = new OkHttpClient();
        RequestBody body;

        // Media type given to every body variant below; the explicit content-type header added
        // afterwards also names the utf-8 charset.
        final MediaType JSON = MediaType.parse("application/json");
        // "nojson" sends a single quoted string as body, "onejson" sends a prebuilt JSON text as is
        if (parameters.containsKey("nojson") && parameters.get("nojson") != null){
            String data = "\"" + parameters.get("nojson").toString() + "\"";
            body = RequestBody.create(JSON, data );
            if(Constants.DEBUG) {
                if(headers != null){
                    JSONObject header = new JSONObject(headers);
                    Log.i(TAG, requestUrl + "\nbody: " + parameters.get("nojson").toString() + "\nheaders: " + header.toString());
                }else{
                    Log.i(TAG, requestUrl + "\n" + parameters.get("nojson").toString());
                }
            }
        }else if (parameters.containsKey("onejson") && parameters.get("onejson") != null){
            // The text is sent exactly as given, so the caller must already have serialized it, as
            // SetNotificationOpened does with a JSON array.
            String data = parameters.get("onejson").toString();
            body = RequestBody.create(JSON, data );
            if(Constants.DEBUG) {
                Log.i(TAG, requestUrl + "\n" + parameters.get("onejson").toString());
            }
        }else{
            JSONObject jsobj = new JSONObject(parameters);
            String postBody = jsobj.toString();
            body = RequestBody.create(JSON, postBody );
            if(Constants.DEBUG) {
                Log.i(TAG, requestUrl + "\n" + jsobj.toString());
            }
        }

        Request.Builder requestBuilder = new Request.Builder()
                .url(requestUrl)
                .post(body)
                .addHeader("content-type", "application/json; charset=utf-8");

        // addHeader appends rather than replaces, so a caller-supplied "content-type" entry adds a
        // second value next to the one set above; "Authorization" entries arrive this way.
        if (headers != null){
            for (HashMap.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        try {
            // enqueue hands the call to OkHttp's dispatcher; exactly one of the two Callback
            // methods below runs later on a background thread.
            client.newCall(requestBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Network errors and timeouts reach this method; the 30 second timeouts on the
                    // static client field are not applied to this locally built client.
                    if (apiListener != null) {
                        apiListener.OnFailure(new ApiResponse(0.0 , null, null));
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // string() reads and closes the whole body. Gson turns untyped JSON
                        // numbers into Double, which is why ErrorCode is cast to Double. A
                        // non-object body throws, and an empty body yields a null map that fails
                        // on the next dereference; both end in the catch with a 0.0 failure.
                        HashMap<String,Object> m = new Gson().fromJson(response.body().string(), new TypeToken<HashMap<String, Object>>() {}.getType());
                        if(Constants.DEBUG) { Log.d(TAG, m.toString()); }
                        // Success needs ErrorCode present and equal to 0 plus a Result whose
                        // string form is non-empty. {"ErrorCode":0,"Result":"abc"} succeeds with
                        // "abc"; {"ErrorCode":0,"Result":""} fails. An object Result is passed on
                        // through toString, giving Gson's map form like {a=1.0}, not JSON text.
                        if (m != null && m.get("ErrorCode") != null && (Double)m.get("ErrorCode") == 0 && m.get("Result") != null && !m.get("Result").toString().equals("")) {
                            if (apiListener != null) {
                                apiListener.OnSuccess(new ApiResponse((Double) m.get("ErrorCode"), m.get("Result").toString(), (String) m.get("Message")));
                            }
                        }else{
                            // On this path Result is cast to String, so a reply with a numeric or
                            // object Result throws ClassCastException here and the catch reports
                            // the 0.0 failure instead of the server's own code and message.
                            if (m != null && m.get("Message") != null) {
                                if (apiListener != null) { apiListener.OnFailure(new ApiResponse((Double) m.get("ErrorCode"), (String)m.get("Result"), (String) m.get("Message")));}
                            }else{
                                if (apiListener != null) { apiListener.OnFailure(new ApiResponse((Double) m.get("ErrorCode"), (String)m.get("Result"), (String) m.get("Message")));}
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions thrown by the listener's own OnSuccess land in this catch as
                        // well, so a listener that throws can then also receive OnFailure.
                        if (apiListener != null) {
                            apiListener.OnFailure(new ApiResponse(0.0 , null, null));
                        }
                    }
                }
            });
        }
        catch (Exception ex){
            // Only failures raised while queueing the call end here; network problems arrive
            // through onFailure above.
            if (apiListener != null) {
                apiListener.OnFailure(new ApiResponse(0.0 , null, null));
            }
        }
    }

    /**
     * The URL is API_URL plus method alone. parameters is only written to the debug log, so any
     * query values must already be inside method, as GetAppContent does. Unlike the POST helper,
     * the whole parsed reply map is returned, on both success and failure.
     */
    private static void ApiRequestGet(final Context context,
                                      String method,
                                      String methodType,
                                      HashMap<String,Object> parameters,
                                      HashMap<String,String> headers,
                                      final ApiListenerDic apiListener)
    {
        String requestUrl = Constants.API_URL + method;
        OkHttpClient client = new OkHttpClient();
        Request.Builder requestBuilder;

        if(Constants.DEBUG) {
            String logUrl = requestUrl;
            if(parameters != null){ logUrl+= "\n" + parameters.toString(); }
            if(headers != null){ logUrl+= "\n" + headers.toString(); }
            Log.i(TAG,logUrl);
        }

        // With no body set, the builder defaults to GET; the content-type header is still sent.
        requestBuilder = new Request.Builder()
                .url(requestUrl)
                .addHeader("content-type", "application/json; charset=utf-8");

        if (headers != null){
            for (HashMap.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        try {
            client.newCall(requestBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (apiListener != null) {
                        apiListener.OnFailure(new ApiResponseDic(0.0 , null, null));
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // As in the POST helper, numbers come back as Double, and a missing or
                        // non-object body ends in the catch with a 0.0 failure and a null map.
                        HashMap<String,Object> m = new Gson().fromJson(response.body().string(), new TypeToken<HashMap<String, Object>>() {}.getType());
                        if(Constants.DEBUG) { Log.d(TAG, m.toString()); }

                        // The success test is looser than the POST one: Result only has to be
                        // present, so an empty string, list or object all count. For example
                        // {"ErrorCode":0,"Result":[]} succeeds and the listener receives the full
                        // map m, from which it must read "Result" itself.
                        if (m != null && m.get("ErrorCode") != null && (Double)m.get("ErrorCode") == 0 && m.get("Result") != null) {
                            if (apiListener != null) {
                                apiListener.OnSuccess(new ApiResponseDic((Double) m.get("ErrorCode"), m, (String) m.get("Message")));
                            }
                        }else{
                            if (m != null && m.get("Message") != null) {
                                // The failure response still carries the full map, so listeners
                                // can inspect every field the server sent along with ErrorCode and
                                // Message.
                                if (apiListener != null) { apiListener.OnFailure(new ApiResponseDic((Double) m.get("ErrorCode"), m, (String) m.get("Message")));}
                            }else{
                                if (apiListener != null) { apiListener.OnFailure(new ApiResponseDic((Double) m.get("ErrorCode"), m, (String) m.get("Message")));}
                            }
                        }
                    } catch (Exception e) {
                        if (apiListener != null) {
                            apiListener.OnFailure(new ApiResponseDic(0.0 , null, null));
                        }
                    }
                }
            });
        }
        catch (Exception ex){
            if (apiListener != null) {
                apiListener.OnFailure(new ApiResponseDic(0.0 , null, null));
            }
        }
    }

    /**
     * Follows url and reports where the request finally lands. OkHttp follows redirects by
     * default, so response.request() is the last request in the chain: a link answering 302 to B,
     * which then answers 200, reports B's URL. Any non-2xx final status or network error reports
     * null.
     */
    public static void RedirectUrl(String url,final RedirectListener listener){
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
            .url(url)
            .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.OnResult(null);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is never read, so closing it at once frees the connection; request()
                // and isSuccessful() only read status data already held by the response.
                response.close();
                if (!response.isSuccessful()){
                    listener.OnResult(null);
                }else{
                    listener.OnResult(response.request().url().toString());
                }
            }
        });
    }

    /**
     * Receives the final URL after redirects, or null when the request failed or ended with a
     * non-2xx status.
     */
    public interface RedirectListener {
        public void OnResult(String url);
    }
    public static class notification {
        /**
         * Bodiless GET authorized with the given jwt; the full reply map goes to apiListener
         * unchanged.
         */
        public static void GetNotificationsContent(Context context, String notificationUserId, String jwt, final ApiListenerDic apiListener)
        {
            // The id becomes a path segment as given, with no encoding.
            String url = "notification/getnotificationcontent2/"+ notificationUserId;
            HashMap<String,String> headers = new HashMap<String,String>();
            // The token is concatenated as is, so a null jwt is sent as the literal text "Bearer
            // null".
            headers.put("Authorization","Bearer " + jwt);
            ApiRequestGet(context , url ,"GET",null,headers,apiListener);
        }

        public static void SetNotificationOpened(Context context, ArrayList<Integer> ids, String jwt, final ApiListener apiListener)
        {
            String url = "notification/setnotificationopened";
            HashMap<String,String> headers = new HashMap<String,String>();
            headers.put("Authorization","Bearer " + jwt);
            // The list is serialized up front and sent through "onejson", making the whole body a
            // bare JSON array: ids 3 and 7 become [3,7], and an empty list becomes [].
            String json_ids = new JSONArray(ids).toString();
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("onejson", json_ids);
            ApiRequestPost(context,url,"POST",parameters,headers,apiListener);
        }

    }

    public static class lab {
        /**
         * tagCode is appended to the query string as given, so tagCode "abc" requests
         * app/getapps/?tagcode=abc; the reply map goes to apiListener unchanged.
         */
        public static void GetAppContent(Context context, String tagCode, String jwt, final ApiListenerDic apiListener)
        {
            String url = "app/getapps/?tagcode="+ tagCode;
            HashMap<String,String> headers = new HashMap<String,String>();
            headers.put("Authorization","Bearer " + jwt);
            ApiRequestGet(context , url ,"GET",null,headers,apiListener);
        }

    }

    public static class user {
        /**
         * email must be non-null because it is trimmed before the request is built; the wrapping
         * listener only forwards each outcome to apiListener when one is supplied.
         */
        public static void HasUser(Context context, String email, Integer companyId, final ApiListener apiListener)
        {
            String url = "user/hasuser";
            HashMap<String,Object> parameters = new HashMap<String,Object>();
            parameters.put("email",email.trim());
            parameters.put("companyid", companyId);
            // The device id from JitSDK is sent with each sign-in and sign-up body, so
            // JitSDK.getInstance(context) must be usable before any of these calls.
            parameters.put("uid", JitSDK.getInstance(context).GetUdid());


            ApiRequestPost(context , url,"POST",parameters,null,new ApiListener() {
                @Override
                public void OnSuccess(ApiResponse response) {
                    if (apiListener != null){ apiListener.OnSuccess(response); }
                }
                @Override
                public void OnFailure(ApiResponse response) {
                    if (apiListener != null){ apiListener.OnFailure(response); }
                }
            });
        }

        /**
         * On success the returned token becomes the JitSDK user token and the logged-in flag is
         * set whatever ifSignin says. ifSignin only decides whether the token also survives in
         * SharedPreferences. ifSignin must be non-null, since unboxing null inside the callback
         * throws and ends in the POST helper's catch.
         */
        public static void SigninYC(Context context, String email, String password, Integer companyId, Boolean ifSignin , final ApiListener apiListener)
        {
            String url = "user/signinyc";
            HashMap<String,Object> parameters = new HashMap<String,Object>();
            parameters.put("email",email.trim());
            parameters.put("password", password.trim());
            parameters.put("companyid", companyId);
            parameters.put("uid", JitSDK.getInstance(context).GetUdid());

            ApiRequestPost(context , url,"POST",parameters,null,new ApiListener() {
                @Override
                public void OnSuccess(ApiResponse response) {
                    JitSDK.getInstance(context).setUserJwt(response.Result);
                    JitSDK.getInstance(context).setIsLogged(true);
                    if(ifSignin && response.Result != null && !response.Result.equals("")){
                        // The preferences file is named after the app_name string resource with
                        // spaces removed, so "My App" becomes "MyApp"; RefreshToken reads and
                        // clears the same file and key.
                        String prefsName = context.getString(R.string.app_name).replace(" ", "");
                        SharedPreferences mPreferences = context.getSharedPreferences(prefsName , Context.MODE_PRIVATE);
                        mPreferences.edit().putString("JitSDK.userToken", response.Result).apply();
                    }
                    if (apiListener != null){ apiListener.OnSuccess(response); }
                }
                @Override
                public void OnFailure(ApiResponse response) {
                    if (apiListener != null){ apiListener.OnFailure(response); }
                }
            });
        }

        /**
         * Optional fields are added only when non-null. surveys and promotion arrive as strings
         * and are sent as booleans: only the exact text "true" gives true, so "True" or "yes" give
         * false. A non-null location adds latitude and longitude as doubles. Success handling
         * matches SigninYC.
         */
        public static void SigninWebtic(Context context, String email, String password, Integer companyId, String birthday, String gender,String surveys, String promotion, Location location, Boolean ifSignin, final ApiListener apiListener)
        {
            String url = "user/signinwebtic";
            HashMap<String,Object> parameters = new HashMap<String,Object>();
            parameters.put("email",email.trim());
            parameters.put("password", password.trim());
            parameters.put("companyid", companyId);
            parameters.put("uid", JitSDK.getInstance(context).GetUdid());

            if(surveys != null){ parameters.put("surveys", "true".equals(surveys)); }
            if(promotion != null){ parameters.put("promotion", "true".equals(promotion)); }
            if(birthday != null){ parameters.put("birthdate", birthday); }
            if(gender != null){ parameters.put("gender", gender); }

            if (location != null) {
                parameters.put("latitude", location.getLatitude());
                parameters.put("longitude", location.getLongitude());
            }

            ApiRequestPost(context , url,"POST",parameters,null,new ApiListener() {
                @Override
                public void OnSuccess(ApiResponse response) {
                    JitSDK.getInstance(context).setUserJwt(response.Result);
                    JitSDK.getInstance(context).setIsLogged(true);
                    if(ifSignin && response.Result != null && !response.Result.equals("")){
                        String prefsName = context.getString(R.string.app_name).replace(" ", "");
                        SharedPreferences mPreferences = context.getSharedPreferences(prefsName , Context.MODE_PRIVATE);
                        mPreferences.edit().putString("JitSDK.userToken", response.Result).apply();
                    }
                    if (apiListener != null){ apiListener.OnSuccess(response); }
                }
                @Override
                public void OnFailure(ApiResponse response) {
                    if (apiListener != null){ apiListener.OnFailure(response); }
                }
            });
        }

        /**
         * Sends the token under "idtoken" with no email or location, to the signingoogle2 path;
         * the optional fields and success handling match SigninWebtic.
         */
        public static void SigninGoogle(Context context, String token, Integer companyId, String birthday, String gender, String surveys, String promotion, Boolean ifSignin, final ApiListener apiListener)
        {
            String url = "user/signingoogle2";
            HashMap<String,Object> parameters = new HashMap<String,Object>();
            parameters.put("idtoken",token);
            parameters.put("companyid", companyId);
            parameters.put("uid", JitSDK.getInstance(context).GetUdid());

            if(surveys != null){ parameters.put("surveys", "true".equals(surveys)); }
            if(promotion != null){ parameters.put("promotion", "true".equals(promotion)); }
            if(birthday != null){ parameters.put("birthdate", birthday); }
            if(gender != null){ parameters.put("gender", gender); }

            ApiRequestPost(context , url,"POST",parameters,null,new ApiListener() {
                @Override
                public void OnSuccess(ApiResponse response) {
                    JitSDK.getInstance(context).setUserJwt(response.Result);
                    JitSDK.getInstance(context).setIsLogged(true);
                    if(ifSignin && response.Result != null && !response.Result.equals("")){
                        String prefsName = context.getString(R.string.app_name).replace(" ", "");
                        SharedPreferences mPreferences = context.getSharedPreferences(prefsName , Context.MODE_PRIVATE);
                        mPreferences.edit().putString("JitSDK.userToken", response.Result).apply();
                    }
                    if (apiListener != null){ apiListener.OnSuccess(response); }
                }
                @Override
                public void OnFailure(ApiResponse response) {
                    if (apiListener != null){ apiListener.OnFailure(response); }
                }
            });
        }

        /**
         * Unlike the password sign-ins, email is sent untrimmed and may be null, and the token
         * goes under "token" rather than "idtoken"; location and the optional fields are handled
         * as in SigninWebtic.
         */
        public static void SigninWebticGoogle(Context context, String email, String token, Integer companyId, String birthday, String gender, String surveys, String promotion, Location location, Boolean ifSignin , final ApiListener apiListener)
        {
            String url = "user/signinwebticgoogle";
            HashMap<String,Object> parameters = new HashMap<String,Object>();
            parameters.put("email",email);
            parameters.put("token",token);
            parameters.put("companyid", companyId);
            parameters.put("uid", JitSDK.getInstance(context).GetUdid());

            if(surveys != null){ parameters.put("surveys", "true".equals(surveys)); }
            if(promotion != null){ parameters.put("promotion", "true".equals(promotion)); }
            if(birthday != null){ parameters.put("birthdate", birthday); }
            if(gender != null){ parameters.put("gender", gender); }

            if (location != null) {
                parameters.put("latitude", location.getLatitude());
                parameters.put("longitude", location.getLongitude());
            }

            ApiRequestPost(context , url,"POST",parameters,null,new ApiListener() {
                @Override
                public void OnSuccess(ApiResponse response) {
                    JitSDK.getInstance(context).setUserJwt(response.Result);
                    JitSDK.getInstance(context).setIsLogged(true);
                    if(ifSignin && response.Result != null && !response.Result.equals("")){
                        String prefsName = context.getString(R.string.app_name).replace(" ", "");
                        SharedPreferences mPreferences = context.getSharedPreferences(prefsName , Context.MODE_PRIVATE);
                        mPreferences.edit().putString("JitSDK.userToken", response.Result).apply();
                    }
                    if (apiListener != null){ apiListener.OnSuccess(response); }
                }
                @Override
                public void OnFailure(ApiResponse response) {
                    if (apiListener != null){ apiListener.OnFailure(response); }
                }
            });
        }

        /**
         * Same request shape as SigninGoogle, sent to the signinfacebook2 path, with identical
         * storing of the returned token on success.
         */
        public static void SigninFacebook(Context context, String token, Integer companyId, String birthday, String gender, String surveys, String promotion, Boolean ifSignin , final ApiListener apiListener)
        {
            String url = "user/signinfacebook2";
            HashMap<String,Object> parameters = new HashMap<String,Object>();
            parameters.put("idtoken",token);
            parameters.put("companyid", companyId);
            parameters.put("uid", JitSDK.getInstance(context).GetUdid());

            if(surveys != null){ parameters.put("surveys", "true".equals(surveys)); }
            if(promotion != null){ parameters.put("promotion", "true".equals(promotion)); }
            if(birthday != null){ parameters.put("birthdate", birthday); }
            if(gender != null){ parameters.put("gender", gender); }

            ApiRequestPost(context , url,"POST",parameters,null,new ApiListener() {
                @Override
                public void OnSuccess(ApiResponse response) {
                    JitSDK.getInstance(context).setUserJwt(response.Result);
                    JitSDK.getInstance(context).setIsLogged(true);
                    if(ifSignin && response.Result != null && !response.Result.equals("")){
                        String prefsName = context.getString(R.string.app_name).replace(" ", "");
                        SharedPreferences mPreferences = context.getSharedPreferences(prefsName , Context.MODE_PRIVATE);
                        mPreferences.edit().putString("JitSDK.userToken", response.Result).apply();
                    }
                    if (apiListener != null){ apiListener.OnSuccess(response); }
                }
                @Override
                public void OnFailure(ApiResponse response) {
                    if (apiListener != null){ apiListener.OnFailure(response); }
                }
            });
        }

        /**
         * Same request shape as SigninWebticGoogle, sent to the signinwebticfacebook path:
         * untrimmed email, "token" key, optional location.
         */
        public static void SigninWebticFacebook(Context context, String email, String token, Integer companyId, String birthday, String gender, String surveys, String promotion, Location location, Boolean ifSignin ,final ApiListener apiListener)
        {
            String url = "user/signinwebticfacebook";
            HashMap<String,Object> parameters = new HashMap<String,Object>();
            parameters.put("email",email);
            parameters.put("token",token);
            parameters.put("companyid", companyId);
            parameters.put("uid", JitSDK.getInstance(context).GetUdid());

            if(surveys != null){ parameters.put("surveys", "true".equals(surveys)); }
            if(promotion != null){ parameters.put("promotion", "true".equals(promotion)); }
            if(birthday != null){ parameters.put("birthdate", birthday); }
            if(gender != null){ parameters.put("gender", gender); }

            if (location != null) {
                parameters.put("latitude", location.getLatitude());
                parameters.put("longitude", location.getLongitude());
            }

            ApiRequestPost(context , url,"POST",parameters,null,new ApiListener() {
                @Override
                public void OnSuccess(ApiResponse response) {
                    JitSDK.getInstance(context).setUserJwt(response.Result);
                    JitSDK.getInstance(context).setIsLogged(true);
                    if(ifSignin && response.Result != null && !response.Result.equals("")){
                        String prefsName = context.getString(R.string.app_name).replace(" ", "");
                        SharedPreferences mPreferences = context.getSharedPreferences(prefsName , Context.MODE_PRIVATE);
                        mPreferences.edit().putString("JitSDK.userToken", response.Result).apply();
                    }
                    if (apiListener != null){ apiListener.OnSuccess(response); }
                }
                @Override
                public void OnFailure(ApiResponse response) {
                    if (apiListener != null){ apiListener.OnFailure(response); }
                }
            });
        }

        /**
         * Unlike the sign-in methods, success here neither sets the JitSDK token nor the logged-in
         * flag; the token is only written to SharedPreferences when ifSignin is true. surveys and
         * promotion are Booleans and are sent as given, and phone is sent untrimmed.
         */
        public static void SignupYC(Context context, String email, String password,String phone, String gender,String birthday, Integer companyId, Boolean ifSignin, Boolean surveys, Boolean promotion, final ApiListener apiListener )
        {
            String url = "user/signupyc";
            HashMap<String,Object> parameters = new HashMap<String,Object>();
            parameters.put("email",email.trim());
            parameters.put("password", password.trim());
            parameters.put("companyid", companyId);
            parameters.put("surveys", surveys);
            parameters.put("promotion", promotion);
            parameters.put("phonenumber", phone);
            parameters.put("uid", JitSDK.getInstance(context).GetUdid());

            if(birthday != null){ parameters.put("birthdate", birthday); }
            if(gender != null){ parameters.put("gender", gender); }

            ApiRequestPost(context , url,"POST",parameters,null,new ApiListener() {
                @Override
                public void OnSuccess(ApiResponse response) {
                    if(ifSignin && response.Result != null && !response.Result.equals("")){
                        String prefsName = context.getString(R.string.app_name).replace(" ", "");
                        SharedPreferences mPreferences = context.getSharedPreferences(prefsName , Context.MODE_PRIVATE);
                        mPreferences.edit().putString("JitSDK.userToken", response.Result).apply();
                    }
                    if (apiListener != null){ apiListener.OnSuccess(response); }
                }
                @Override
                public void OnFailure(ApiResponse response) {
                    if (apiListener != null){ apiListener.OnFailure(response); }
                }
            });
        }

        public static void ResetPassword(Context context, String email , final ApiListener apiListener)
        {
            String url = "user/sendemailresetpassword2";
            HashMap<String,Object> parameters = new HashMap<String,Object>();
            parameters.put("nojson",email.trim());
            ApiRequestPost(context , url,"POST",parameters,null,apiListener);
        }

        public static void SendActivation(Context context,String activationCode,String userId, String email, Integer companyId, final ApiListener apiListener)
        {
            String url = "user/activate";
            HashMap<String,Object> parameters = new HashMap<String,Object>();
            parameters.put("code", activationCode);
            if (userId != null && !userId.isEmpty() ){  parameters.put("userid", userId); }
            if (email != null && !email.isEmpty() ) {  parameters.put("email", email);  }
            if ( companyId != null && companyId != 0 ) { parameters.put("companyid", companyId); }

            ApiRequestPost(context , url,"POST",parameters,null,apiListener);
        }

        public static void ReSendActivationCode(Context context, String email, Integer companyId, final ApiListener apiListener)
        {
            // Both fields are sent even when null; no Authorization header is used.
            String url = "user/resendactivationcode";
            HashMap<String,Object> parameters = new HashMap<String,Object>();
            parameters.put("email", email);
            parameters.put("companyid", companyId);

            ApiRequestPost(context , url,"POST",parameters,null,apiListener);
        }

        /**
         * The current token is sent as a bare JSON string through "nojson". Any failure, including
         * a network error or timeout reported as ErrorCode 0.0, clears the saved token and logs
         * the user out before apiListener hears about it.
         */
        public static void RefreshToken(Context context, String token, Boolean ifSignin , final ApiListener apiListener)
        {
            String url = "user/refreshtoken2";
            HashMap<String,Object> parameters = new HashMap<String,Object>();
            parameters.put("nojson",token);

            ApiRequestPost(context , url,"POST",parameters,null,new ApiListener() {
                @Override
                public void OnSuccess(ApiResponse response) {
                    // The new token replaces the JitSDK one at once; SharedPreferences is updated
                    // only when ifSignin is true.
                    JitSDK.getInstance(context).setUserJwt(response.Result);
                    JitSDK.getInstance(context).setIsLogged(true);
                    if(ifSignin && response.Result != null && !response.Result.equals("")){
                        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name).replace(" ", ""), android.content.Context.MODE_PRIVATE);
                        prefs.edit().putString("JitSDK.userToken", response.Result).apply();
                    }
                    if (apiListener != null){ apiListener.OnSuccess(response); }
                }
                @Override
                public void OnFailure(ApiResponse response) {
                    // Clearing happens before the listener is told, so OnFailure observers already
                    // see a logged-out JitSDK.
                    try{
                        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name).replace(" ", ""), android.content.Context.MODE_PRIVATE);
                        if (prefs.contains("JitSDK.userToken")){
                            prefs.edit().remove("JitSDK.userToken").apply();
                        }
                        JitSDK.getInstance(context).setIsLogged(false);
                        JitSDK.getInstance(context).setUserJwt(null);
                    }catch (Exception e){}
                    if (apiListener != null){ apiListener.OnFailure(response); }
                }
            });
        }

        /**
         * userToken authorizes the call as a Bearer header, while token and the device id make up
         * the JSON body.
         */
        public static void UpdatePushToken(Context context, String token, String userToken, final ApiListener apiListener)
        {
            String url = "user/updatefirebasetoken2";

            HashMap<String,String> headers = new HashMap<String,String>();
            headers.put("Authorization","Bearer " + userToken);

            HashMap<String,Object> parameters = new HashMap<String,Object>();
            parameters.put("token", token);
            parameters.put("uid", JitSDK.getInstance(context).GetUdid());

            ApiRequestPost(context , url,"POST",parameters,headers,apiListener);
        }

        /**
         * Bodiless GET authorized with token as Bearer; the complete reply map, not only Result,
         * is passed to apiListener.
         */
        public static void GetProperties(Context context, String token, final ApiListenerDic apiListener)
        {
            String url = "user/getuserproperties";

            HashMap<String,String> headers = new HashMap<String,String>();
            headers.put("Authorization","Bearer " + token);

            ApiRequestGet(context, url, "GET",null,headers,apiListener);
        }

    }
}
