package dk.alvelor.mymoviesforandroidcore.ui.remote;

import java.util.ArrayList;
import java.util.HashMap;

import app.movies.Record;
import app.params.RemoteCommandClient;

/**
 * A Media Center PC running the My Movies remote service: Record.getHost() is its address and
 * getPort() its port. connect pings it (its answer says whether it has custom buttons), then has
 * it start Windows Media Center; keys go as "sendkey" commands.
 */
public class MyMoviesRemoteConnection extends RemoteConnection {

    /** The name the server reported in its last error; the screen clears it once shown. */
    public String serverName = "";

    public MyMoviesRemoteConnection(Record server) {
        super(server);
    }

    private HashMap<String, String> command(String name) {
        Record server = (Record) device;
        HashMap<String, String> params = new HashMap<>();
        params.put("command", name);
        params.put("ip", server.getHost());
        params.put("port", String.valueOf(server.getPort()));
        return params;
    }

    @Override
    public void connect() {
        setState(ConnectionState.TRYING_TO_CONNECT, null);
        new RemoteCommandClient(new RemoteCommandClient.ResponseListener() {
            @Override
            public void onError(String message, String command) {
                serverName = message;
                if (listener != null) {
                    listener.onDeviceNameChanged(MyMoviesRemoteConnection.this, message);
                }
                setState(ConnectionState.DISCONNECTED_BUT_TRYING_TO_CONNECT, message);
            }

            @Override
            public void onResults(ArrayList results) {
                clearRetries();
                // the PC answers; the remote takes every key once its Media Center runs
                setState(ConnectionState.CONNECTED_BUT_DISABLED, null);
                HashMap pong = results != null && !results.isEmpty() ? (HashMap) results.get(0) : null;
                if (pong != null && "true".equalsIgnoreCase((String) pong.get("custombuttons"))) {
                    loadCustomButtons();
                }
                startMediaCenter();
            }
        }).sendAsync(command("pingData"));
    }

    private void startMediaCenter() {
        setState(ConnectionState.WAITING_TO_ENABLED, null);
        new RemoteCommandClient(new RemoteCommandClient.ResponseListener() {
            @Override
            public void onError(String message, String command) {
                setState(ConnectionState.CONNECTED_BUT_DISABLED, message);
            }

            @Override
            public void onResults(ArrayList results) {
                setState(ConnectionState.CONNECTED_AND_ENABLED, null);
            }
        }).sendAsync(command("StartWindowsMediaCenter"));
    }

    private void loadCustomButtons() {
        new RemoteCommandClient(new RemoteCommandClient.ResponseListener() {
            @Override
            public void onError(String message, String command) {
            }

            @Override
            public void onResults(ArrayList results) {
                if (listener != null && results != null) {
                    // The first entry only names the command; the buttons follow it.
                    listener.onCustomButtons(MyMoviesRemoteConnection.this, new ArrayList(results.subList(1, results.size())));
                }
            }
        }).sendAsync(command("listcustombuttons"));
    }

    @Override
    public void pressKey(String key) {
        if (key == null || paused) {
            return;
        }
        HashMap<String, String> params = command("sendkey");
        params.put("key", key);
        new RemoteCommandClient(new RemoteCommandClient.ResponseListener() {
            @Override
            public void onError(String message, String command) {
                onSendFailed(message);
            }

            @Override
            public void onResults(ArrayList results) {
                clearRetries();
                if (state != ConnectionState.CONNECTED_AND_ENABLED) {
                    setState(ConnectionState.CONNECTED_AND_ENABLED, null);
                }
            }
        }).sendAsync(params);
    }
}
