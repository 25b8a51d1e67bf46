/*
 * Sends one HTTP request off the UI thread to the server at ipPort and returns the raw response
 * body as a string. The constructor stores the method, endpoint, parameters and address, and
 * doInBackground reads them. doInBackground encodes the parameter map as a JSON body and sends it
 * with a token header, using OkHttp with fixed timeouts. The UI-thread callbacks are empty, so the
 * result reaches callers only through the task's returned value.
 */
package com.example.mobilewaitersl.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.example.mobilewaitersl.Biblio;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class API_Services extends AsyncTask<String, Void, String> {

    String metodaAPI = "POST";
    String endpoint = "";
    /**
     * May be null, in which case an empty JSON body is sent.
     */
    Map<String,String> parameters;
    String ipPort = "";

    public API_Services(Context ctx, String tipApel, String endpointApel, Map<String,String> parametrii, String ip_Port) {
        metodaAPI = tipApel;
        endpoint = endpointApel;
        parameters = parametrii;
        ipPort = ip_Port;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        String url = "http://" + ipPort + endpoint;
        String MEDIA_TYPE = "application/json; charset=utf-8";
        final MediaType JSON = MediaType.parse(MEDIA_TYPE);

        JSONObject parameter = null;
        if(parameters != null) {
            parameter = new JSONObject(parameters);
        }

        // A new client is built on each execution, and these limits apply to that one call.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        RequestBody body;
        if(parameter != null) {
            body = RequestBody.create(JSON, parameter.toString());
        } else {
            // POST needs a non-null body, so an empty one is used when there are no parameters.
            body = RequestBody.create(JSON, "");
        }
        Request request = null;
        // Only the exact strings "POST" and "GET" build a request.
        switch (metodaAPI) {
            case "POST" :
                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .addHeader("content-type", "application/json; charset=utf-8")
                        .addHeader("token", Biblio.tokenApiSpringBoot)
                        .build();
                break;
            case "GET" :
                request = new Request.Builder()
                        .url(url)
                        .get()
                        .addHeader("content-type", "application/json; charset=utf-8")
                        .addHeader("token", Biblio.tokenApiSpringBoot)
                        .build();
                break;
        }
        try {
            Response resp = client.newCall(request).execute();
            // The body is returned whatever the HTTP status, and any failure yields null after the
            // stack trace is printed.
            return resp.body().string();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected void onPostExecute(String result) {
    }
}
