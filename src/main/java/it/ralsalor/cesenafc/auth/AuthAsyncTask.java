/*
 * Runs one authentication HTTP request on a background AsyncTask and reports the outcome to a
 * Callback on the main thread. doHttpUrlConnection opens and configures the connection and writes
 * any POST body. doInBackground reads the status and parses the body into an AuthResponse, or into
 * an AuthError inside an AuthResponse. onPostExecute maps that status to one callback method.
 */
package it.ralsalor.cesenafc.auth;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.ralsalor.cesenafc.api.Request;
import it.ralsalor.cesenafc.utils.Utilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class AuthAsyncTask {
    /**
     * Each request ends in exactly one of these methods, chosen by connectivity, thrown exceptions
     * and the HTTP status.
     */
    public interface Callback {
        void onSuccess(AuthResponse response);
        void onUnauthorized(AuthResponse response);
        void onFailure();
        void onConnectionUnvailable();
    }

    public static void doRequest(final Context context, final Request request, final Callback callback) {

        new AsyncTask<Void, Void, AuthResponse>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Cancelling here keeps the request from running, and AsyncTask then skips
                // onPostExecute, so an offline device gets only onConnectionUnvailable.
                if (!Utilities.checkInternetConnection(context)) {
                    cancel(true);
                    callback.onConnectionUnvailable();
                }
            }

            @Override
            protected AuthResponse doInBackground(Void... params) {
                AuthResponse response;

                try {
                    // If the connection could not be opened this is null, and getResponseCode
                    // throws. The catch below turns that into a null response, and then into
                    // onFailure.
                    HttpURLConnection urlConnection = AuthAsyncTask.doHttpUrlConnection(request);

                    int httpStatus = urlConnection.getResponseCode();

                    if (httpStatus == HttpURLConnection.HTTP_OK) {
                        // The status is stamped on the response because the parsed body does not
                        // carry it, and onPostExecute switches on it.
                        response = Utilities.getGenericResult(urlConnection, AuthResponse.class);
                        response.setHttpStatus(HttpURLConnection.HTTP_OK);

                    } else {
                        response = new AuthResponse();
                        response.setHttpStatus(httpStatus);
                        response.setAuthError(Utilities.getGenericResult(urlConnection, AuthError.class));
                    }
                } catch (Exception e) {
                    Log.i("AuthAsyncTask", "doInBackground: " + e.toString());
                    response = null;
                }

                return response;
            }

            @Override
            protected void onPostExecute(AuthResponse response) {
                super.onPostExecute(response);

                if (response == null) {
                    callback.onFailure();
                } else {
                    // 401 and 400 both go to onUnauthorized; 500 and any other status, such as 403
                    // or 404, go to onFailure.
                    switch (response.getHttpStatus()) {
                        case HttpURLConnection.HTTP_OK:
                            callback.onSuccess(response);
                            break;
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            callback.onUnauthorized(response);
                            break;
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            callback.onUnauthorized(response);
                            break;
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            callback.onFailure();
                            break;
                        default:
                            callback.onFailure();
                            break;
                    }

                }
            }
        }.execute();
    }

    /**
     * Returns an already connected connection with any POST body written, or null when one of the
     * caught exceptions occurs.
     */
    public static HttpURLConnection doHttpUrlConnection(Request request) {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection)new URL(request.getUrl()).openConnection();

            // Both timeouts are 20000 ms, so a silent server fails the request after about 20
            // seconds in either phase.
            urlConnection.setReadTimeout(20000);
            urlConnection.setConnectTimeout(20000);
            urlConnection.setRequestProperty("Content-Type", request.getContentType());
            urlConnection.setRequestMethod(request.getMethod());
            urlConnection.setDoInput(true);
            // Output is enabled for every method except GET, but a body is written below only for
            // POST with a non-null body.
            urlConnection.setDoOutput(!request.getMethod().equals("GET"));
            urlConnection.connect();

            // The body carries credentials and tokens, so it is not logged
            Log.i("AuthAsyncTask","------------------------\nApi: " + request.getUrl() + "\nMETHOD: " + request.getMethod() + "\nCONTENT TYPE " + request.getContentType() + "\n--------------------");


            if (request.getMethod().equals("POST") && request.getBody() != null) {
                // The body is written as UTF-8, and close() flushes the buffered writer; without
                // it the body could stay in the buffer and not be sent.
                Writer writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));

                writer.write(request.getBody());
                writer.close();
            }

            return urlConnection;
        } catch (MalformedURLException malformedURLException) {
            Log.i("doHttpUrlConnection", "MalformedURLException: " + malformedURLException.toString());
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            Log.i("doHttpUrlConnection", "UnsupportedEncodingException: " + unsupportedEncodingException.toString());
        } catch (ProtocolException protocolException) {
            Log.i("doHttpUrlConnection", "ProtocolException: " + protocolException.toString());
        } catch (IOException ioException) {
            Log.i("doHttpUrlConnection", "IOException: " + ioException.toString());
        }

        return null;
    }
}
