/*
 * Runs one HTTP request per AsyncTask with HttpURLConnection and turns the reply into a typed
 * Response for a Callback. doRequest reads the stored token and checks connectivity. In the
 * background it sends the Request through doHttpUrlConnection and parses the reply with
 * _getResult; on a 401 it refreshes the token once through _doRefreshToken and repeats the
 * request. The token and the refresh flag are static, so all tasks share them, and a refreshed
 * token goes both into the preferences and into the field. onPostExecute maps the final status to
 * one callback method.
 */
package it.ralsalor.cesenafc.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.ralsalor.cesenafc.auth.AuthError;
import it.ralsalor.cesenafc.utils.RefreshTokenResponse;
import it.ralsalor.cesenafc.utils.Utilities;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class APIAsyncTask{

    /**
     * Allows one refresh attempt per task; every task clears it in onPreExecute.
     */
    private static boolean refreshTokenAlreadyRequested;
    /**
     * The same boundary is used in the Content-Type header and around the attachment part.
     */
    private static String boundary = "*****";
    /**
     * Authorization value, built as token type, a space and the access token. It is kept between
     * tasks, so a task with needToken false still sends whatever value the last task or refresh
     * left here.
     */
    private static String token;
    private int requestId;

    /**
     * The caller receives the outcome here, one method per task, on the main thread.
     */
    public interface Callback {
        <T> void onSuccess(Response<T> response, int requestId);

        /**
         * Called from onPreExecute when there is no connection; the task is cancelled at the same
         * time, so no other method follows.
         */
        void onConnectionUnvailable();

        <T> void onFailure(Response<T> response, int requestId);

        <T> void onForbidden(Response<T> response, int requestId);

        <T> void onUnauthorized(Response<T> response, int requestId);
    }

    /**
     * requestId is passed back untouched so one callback can tell several requests apart; clz is
     * the type Gson uses for "item" and "items" in the reply. needDelay adds a 300 ms pause before
     * sending. Returns the task, already started.
     */
    public static <T> AsyncTask doRequest(final Context context,
                                          final Request request,
                                          final Class<T> clz,
                                          final Callback callback,
                                          final int requestId,
                                          final boolean needToken,
                                          final SharedPreferences preferences,
                                          final boolean needDelay) {

        return new AsyncTask<Void, Void, Response<T>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                refreshTokenAlreadyRequested = false;

                // With nothing stored this is a single space, which doHttpUrlConnection treats as
                // blank and does not send.
                if (needToken) {
                    token = preferences.getString("tokenType", "")
                            + " "
                            + preferences.getString("accessToken", "");
                }

                boolean isConnected = Utilities.checkInternetConnection(context);
                if (!isConnected) {
                    // A task cancelled before doInBackground makes AsyncTask call onCancelled
                    // instead of onPostExecute, so only onConnectionUnvailable reaches the caller.
                    this.cancel(true);
                    callback.onConnectionUnvailable();
                }

            }

            @Override
            protected Response<T> doInBackground(Void... parameters) {

                Response<T> response2nd = null;
                Response<T> resultResponse = null;

                if (needDelay) {
                    try {
                        // An interrupt only cuts the pause short; the request is still sent.
                        Thread.sleep(300);
                    } catch (InterruptedException ex) {
                    }
                }

                Log.i("APIAsyncTask", "doInbackground");

                try {
                    // A null connection (URL or I/O error) throws at getResponseCode. The catch
                    // below then turns it into a null result, which reaches the caller as
                    // onFailure with a null response.
                    HttpURLConnection conn = doHttpUrlConnection(request);
                    int responseHttpStatus = conn.getResponseCode();

                    // The reply is parsed before the 401 check, so when no refresh is tried the
                    // parsed 401 reply itself goes to onUnauthorized.
                    resultResponse = _getResult(conn, clz);

                    if (responseHttpStatus == 401) {

                        // token scaduto: si tenta un solo refresh e si ripete la richiesta
                        if (needToken && !refreshTokenAlreadyRequested && !token.equals("")) {

                            // The flag is set before refreshing. The retried reply is not checked
                            // for 401 again, so a second 401 goes straight to onUnauthorized.
                            refreshTokenAlreadyRequested = true;

                            RefreshTokenResponse refreshTokenResponse = _doRefreshToken(preferences);

                            if (refreshTokenResponse != null) {
                                // A 403 from the token endpoint becomes a 403 Response carrying
                                // its AuthError, which the caller gets through onForbidden.
                                if (refreshTokenResponse.getHttpStatus() == 403) {
                                    response2nd = new Response<>(403);
                                    response2nd.setAuthError(refreshTokenResponse.getAuthError());
                                    resultResponse = response2nd;
                                } else {
                                    // The refresh put the new token in the static field, so this
                                    // second connection sends it.
                                    HttpURLConnection conn2nd = doHttpUrlConnection(request);
                                    resultResponse = _getResult(conn2nd, clz);
                                }
                            } else {
                                // Every other refresh failure is reported as 401, so the caller
                                // gets onUnauthorized.
                                resultResponse = new Response<>(401);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.i(" ApiAsyncTask", " Catch del doInBackground " + e.toString());
                    resultResponse = null;
                }
                return resultResponse;
            }

            @Override
            protected void onPostExecute(final Response<T> response) {
                // A null result (no connection, no readable body, or an exception) goes to
                // onFailure with a null response, so callbacks must accept null.
                if (response == null) {
                    callback.onFailure(null, requestId);
                    return;
                }
                // 200, 201 and 204 go to onSuccess, 401 to onUnauthorized and 403 to onForbidden;
                // 400, 500 and every other status go to onFailure.
                switch (response.getHttpStatus()) {
                    case 200:
                        callback.onSuccess(response, requestId);
                        break;
                    case 204:
                        callback.onSuccess(response, requestId);
                        break;
                    case 201:
                        callback.onSuccess(response, requestId);
                        break;
                    case 400:
                        callback.onFailure(response, requestId);
                        break;
                    case 401:
                        callback.onUnauthorized(response, requestId);
                        break;
                    case 403:
                        callback.onForbidden(response, requestId);
                        break;
                    case 500:
                        callback.onFailure(response, requestId);
                        break;
                    default:
                        callback.onFailure(response, requestId);
                }
            }
        }.execute();
    }

    /**
     * Opens, configures and sends a request. It returns a connection whose reply is still unread,
     * or null on any URL, encoding, protocol or I/O error. Both timeouts are 20 seconds. Every
     * method but GET enables output, but only POST, PUT and DELETE write a body.
     */
    public static HttpURLConnection doHttpUrlConnection(Request request) {
        HttpURLConnection urlConnection = null;
        try {

            URL url = new URL(request.getUrl());

            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setReadTimeout(20000);

            // The header is added whenever the shared token is not blank, whatever the caller
            // passed as needToken.
            if (token != null && !token.trim().equals("")) {
                urlConnection.addRequestProperty("Authorization", token);
            }

            urlConnection.setConnectTimeout(20000);
            urlConnection.setRequestProperty("Content-Type", request.getContentType());
            if (request.getAttachment() != null) {
                // An attachment replaces the request's own content type with multipart, whatever
                // getContentType returned.
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            }

            urlConnection.setRequestMethod(request.getMethod());

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(!request.getMethod().equals("GET"));

            // Headers and the method must be set before this call, since they cannot change once
            // connected; the body is still written afterwards.
            urlConnection.connect();

            Log.i("APIAsyncTask", "------------------------\n"
                    + "Api: " + request.getUrl()
                    + "\nMETHOD: " + request.getMethod()
                    + "\nCONTENT TYPE " + request.getContentType()
                    + "\n--------------------");

            if (request.getMethod().equals("POST") ||
                    request.getMethod().equals("PUT") ||
                    request.getMethod().equals("DELETE")) {
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());

                // Part layout: boundary line, Content-Disposition header, blank line, raw bytes,
                // CRLF, then the closing boundary line.
                if (request.getAttachment() != null) {
                    wr.writeBytes("--" + boundary + "\r\n");
                    wr.writeBytes("Content-Disposition: form-data; name=\"" + request.getAttachment().getName() + "\";" +
                            "filename=\"" + request.getAttachment().getFileName() + "\"" + "\r\n");
                    wr.writeBytes("\r\n");
                    wr.write(request.getAttachment().attachment);
                    wr.writeBytes("\r\n");
                    wr.writeBytes("--" + boundary + "--\r\n");

                    wr.flush();
                }

                // With an attachment, this body comes after the closing boundary line.
                if (request.getBody() != null)
                    wr.write(request.getBody().getBytes("UTF-8"));

                wr.close();
            }

            return urlConnection;
        } catch (MalformedURLException e) {
            Log.i("doHttpUrlConnection", "MalformedURLException: " + e.toString());
        } catch (UnsupportedEncodingException e) {
            Log.i("doHttpUrlConnection", "UnsupportedEncodingException: " + e.toString());
        } catch (ProtocolException e) {
            Log.i("doHttpUrlConnection", "ProtocolException: " + e.toString());
        } catch (IOException e) {
            Log.i("doHttpUrlConnection", "IOException: " + e.toString());
        }

        return null;
    }

    /**
     * Reads the body of a sent connection into a Response of clz and sets the HTTP status on it.
     * It closes the stream and disconnects in every case. It returns null when there is no stream
     * or the body fails to parse. Example: a 404 whose JSON has an "error" object gives a Response
     * with responseError filled and status 404.
     */
    private static <T> Response<T> _getResult(final HttpURLConnection conn, final Class<T> clz) {
        InputStream is = null;
        Response<T> resp = null;
        try {
            int responseCode = conn.getResponseCode();

            // Success codes read the normal stream; all others read the error stream, which can be
            // null when the server sent no body.
            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_NO_CONTENT
                    || responseCode == HttpURLConnection.HTTP_CREATED) {
                is = conn.getInputStream();
            } else
                is = conn.getErrorStream();

            if (is != null) {
                try {
                    Gson gson = new GsonBuilder().create();
                    String res = Utilities.deserializeStream(is);

                    // Built at run time because Response<T> loses T through erasure; for clz Foo
                    // this describes Response<Foo>.
                    Type type = _getType(Response.class, clz);
                    resp = gson.fromJson(res, type);
                    Log.i("getGenericResult", "GSON CONVERT OK");

                    // Gson returns null for an empty body, so a 204 with no body still gives a
                    // Response holding just its status.
                    if (resp == null) {
                        resp = new Response<>(responseCode);
                        Log.i("getGenericResult", "GetResult OK, but not JSON response deserialized. Status: " + responseCode);
                    } else {
                        // The real status replaces any httpStatus value the JSON carried.
                        resp.setHttpStatus(responseCode);
                        Log.i("getGenericResult", "GetResult OK " + responseCode);
                    }
                } catch (Exception e) {
                    Log.i("getGenericResult", e.toString());
                }
            }
        } catch (Exception e) {
            Log.i("getGenericResult", e.toString());
        } finally {
            try {
                if (is != null)
                    is.close();
                if (conn != null)
                    conn.disconnect();
            } catch (Exception e) {
                Log.i("getGenericResult", e.toString());
            }
        }

        return resp;
    }

    /**
     * A minimal ParameterizedType for rawClass<parameterClass> with no owner type, which is enough
     * for Gson to pick the type of the generic fields.
     */
    private static Type _getType(final Class<?> rawClass, final Class<?> parameterClass) {

        return new ParameterizedType() {
            @Override
            public Type[] getActualTypeArguments() {
                return new Type[]{parameterClass};
            }

            @Override
            public Type getRawType() {
                return rawClass;
            }

            @Override
            public Type getOwnerType() {
                return null;
            }
        };
    }

    /**
     * Trades the stored refresh token for new tokens with a form-encoded POST to the token
     * endpoint. On 200 the new token type, access token and refresh token are saved and copied
     * into the static token. On 403 it returns a response holding the status and the AuthError. On
     * any other status, a null connection or an I/O error it returns null.
     */
    private static RefreshTokenResponse _doRefreshToken(SharedPreferences preferences) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.club.example")
                .appendPath("connect")
                .appendPath("token");

        Map<String, Object> mapBody = new HashMap<>();
        mapBody.put("refresh_token", preferences.getString("refreshToken", ""));
        mapBody.put("grant_type", "refresh_token");
        mapBody.put("client_id", "mobile");

        // The non-JSON content type makes JsonPostRequest form-encode the map. The old token,
        // still in the static field, is sent as Authorization as well.
        Request request = new JsonPostRequest(builder, mapBody, "application/x-www-form-urlencoded");

        HttpURLConnection conn = APIAsyncTask.doHttpUrlConnection(request);

        RefreshTokenResponse resp = null;

        // No connection (an I/O or URL error) ends as null, like the other refresh failures.
        if (conn == null) {
            return null;
        }

        try {
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {

                RefreshTokenResponse result = Utilities.getGenericResult(conn, RefreshTokenResponse.class);

                // A null result fails this check, so nothing is saved and null is returned, which
                // doInBackground reports as 401.
                if (result instanceof RefreshTokenResponse) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("accessToken", result.getAccessToken());
                    editor.putString("refreshToken", result.getRefreshToken());
                    editor.putString("tokenType", result.getTokenType());
                    // commit writes synchronously, so the tokens are stored before the retried
                    // request runs.
                    editor.commit();
                    token = result.getTokenType() + " " + result.getAccessToken();
                }

                resp = result;
            } else if (responseCode == 403) {
                resp = new RefreshTokenResponse();
                resp.setHttpStatus(responseCode);

                AuthError authError = (AuthError) Utilities.getGenericResult(conn, AuthError.class);
                resp.setAuthError(authError);
            } else {
                conn.disconnect();
            }

        } catch (IOException ex) {
            resp = null;
        }

        return resp;
    }
}
