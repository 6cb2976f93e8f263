/*
 * Drives an XBMC/Kodi player in two ways: connect passes the player to ClientFactory.resetClient
 * and then pings through the control manager, and the ping's reply marks the connection
 * CONNECTED_AND_ENABLED, while each key press posts its own JSON-RPC request from a separate
 * thread. As the INotifiableController, the object receives errors, which set
 * DISCONNECTED_BUT_TRYING_TO_CONNECT, and messages, which pass on as a device-name change. UI
 * actions go through runOnUI to the main-thread handler. Failed sends go through onSendFailed, so
 * the retry count kept by the base class decides when the screen hears that the connection is
 * lost.
 */
package dk.alvelor.mymoviesforandroidcore.ui.remote;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONObject;
import org.xbmc.android.remote.business.ManagerFactory;
import org.xbmc.android.util.ClientFactory;
import org.xbmc.api.business.DataResponse;
import org.xbmc.api.presentation.INotifiableController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.movies.SearchFilter2;

/**
 * An XBMC/Kodi player: getUrl() is its "address:port", with optional user name and password.
 * connect pings it through the XBMC remote library; keys go as JSON-RPC "Input.<key>" calls.
 */
public class XbmcRemoteConnection extends RemoteConnection implements INotifiableController {

    /**
     * Handed to the ping call in connect; no other method uses it.
     */
    private final Activity activity;

    public XbmcRemoteConnection(Activity activity, SearchFilter2 player) {
        super(player);
        this.activity = activity;
    }

    @Override
    public void connect() {
        setState(ConnectionState.TRYING_TO_CONNECT, null);
        ClientFactory.resetClient((SearchFilter2) device);
        ManagerFactory.getControlManager(this).ping(new DataResponse<String>() {
            @Override
            public void run() {
                clearRetries();
                setState(ConnectionState.CONNECTED_AND_ENABLED, null);
            }
        }, activity);
    }

    @Override
    public void pressKey(final String key) {
        // A null key or a paused connection sends nothing and leaves the retry count unchanged.
        if (key == null || paused) {
            return;
        }
        final SearchFilter2 player = (SearchFilter2) device;
        // The network call runs off the main thread; setState and onSendFailed still reach the
        // listener through the main-thread handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL("http://" + player.getUrl() + "/jsonrpc").openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    if (!TextUtils.isEmpty(player.getUsername())) {
                        String credentials = player.getUsername() + ":" + (player.getPassword() == null ? "" : player.getPassword());
                        // Example: user name "user" with a null password gives "user:", which is
                        // Base64-encoded without line breaks.
                        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
                    }
                    int status;
                    try {
                        OutputStream out = connection.getOutputStream();
                        try {
                            // For the key "Up" the body holds jsonrpc "2.0", method "Input.Up" and
                            // id 1.
                            out.write(new JSONObject().put("jsonrpc", "2.0").put("method", "Input." + key).put("id", 1).toString().getBytes("UTF-8"));
                        } finally {
                            out.close();
                        }
                        status = connection.getResponseCode();
                    } finally {
                        // Runs even when writing fails, and the exception then reaches the outer
                        // catch.
                        connection.disconnect();
                    }
                    // Any status other than 200 counts as a failed send; for example, 401 is
                    // reported with the message "401".
                    if (status != HttpURLConnection.HTTP_OK) {
                        onSendFailed(String.valueOf(status));
                    } else {
                        clearRetries();
                    }
                } catch (Exception e) {
                    onSendFailed(e.getMessage());
                }
            }
        }, "XbmcKey").start();
    }

    @Override
    public void onError(Exception exception) {
        setState(ConnectionState.DISCONNECTED_BUT_TRYING_TO_CONNECT, exception.getMessage());
    }

    @Override
    public void onMessage(String message) {
        if (listener != null) {
            listener.onDeviceNameChanged(this, message);
        }
    }

    @Override
    public void runOnUI(Runnable action) {
        handler.post(action);
    }
}
