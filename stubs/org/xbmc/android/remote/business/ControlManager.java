/*
 * Stand-in for the XBMC remote library (org.xbmc.*, not served by any registry): only the members
 * the app calls. ping sends JSON-RPC "JSONRPC.Ping" to the player that ClientFactory holds
 * (http://<url>/jsonrpc, basic auth when a user name is set) on a worker thread, then hands the
 * answer, or the failure, to the controller's UI thread. A 401 arrives as HttpException("401").
 */
package org.xbmc.android.remote.business;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import app.movies.SearchFilter2;

import org.apache.http.HttpException;
import org.json.JSONObject;
import org.xbmc.android.util.ClientFactory;
import org.xbmc.api.business.DataResponse;
import org.xbmc.api.presentation.INotifiableController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Each ping runs on its own thread as one POST with 5-second connect and read timeouts, and the
 * context argument is unused. A missing host or a failed request reaches onError through runOnUI.
 * An answer with no "result" field leaves the value null. A user name that is blank after trimming
 * sends no Authorization header.
 */
public class ControlManager {
    private final INotifiableController controller;

    ControlManager(INotifiableController controller) {
        this.controller = controller;
    }

    public void ping(final DataResponse<String> response, Context context) {
        final SearchFilter2 host = ClientFactory.getHost();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject answer = call(host, "JSONRPC.Ping");
                    response.value = answer.optString("result", null);
                    controller.runOnUI(response);
                } catch (final Exception e) {
                    controller.runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            controller.onError(e);
                        }
                    });
                }
            }
        }, "XbmcPing").start();
    }

    private static JSONObject call(SearchFilter2 host, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host.getUrl() + "/jsonrpc").openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            String user = host.getUsername();
            if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(user.trim())) {
                String credentials = user + ":" + (host.getPassword() == null ? "" : host.getPassword());
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            }
            JSONObject request = new JSONObject().put("jsonrpc", "2.0").put("method", method).put("id", 1);
            OutputStream out = connection.getOutputStream();
            out.write(request.toString().getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new HttpException(String.valueOf(status));
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
