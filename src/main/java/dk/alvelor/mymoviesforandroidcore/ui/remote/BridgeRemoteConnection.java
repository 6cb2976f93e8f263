package dk.alvelor.mymoviesforandroidcore.ui.remote;

import java.util.ArrayList;
import java.util.HashMap;

import app.movies.SearchFilter2;
import app.params.RemoteCommandClient;
import app.params.XmlRequestClient;

/**
 * A Dune player reached through a remote bridge device of the home server: the player's title is
 * the bridge's "address:port", its name the bridge device's name. Keys are infrared codes the
 * bridge sends on ("sendircode"). The power code switches the player between awake and asleep;
 * while it is awake the screen is asked first (onConnectRequested). A Dune player added by its own
 * address (not a bridge device) takes the same codes itself, at http://address/cgi-bin/do.
 */
public class BridgeRemoteConnection extends RemoteConnection {

    /** The player's power toggle. */
    public static final String POWER_CODE = "BC43BF00";

    public BridgeRemoteConnection(SearchFilter2 player) {
        super(player);
    }

    private HashMap<String, String> command(String name) {
        String[] address = ((SearchFilter2) device).getTitle().split(":");
        HashMap<String, String> params = new HashMap<>();
        params.put("command", name);
        params.put("ip", address[0]);
        params.put("port", address.length > 1 ? address[1] : "51414");
        params.put("device", device.getName());
        return params;
    }

    /** A player of its own (ServerTracker marks bridge devices with setBridge(true)) gets cmd=status / cmd=ir_code. */
    private boolean sendToPlayer(String code, final RemoteCommandClient.ResponseListener replies) {
        SearchFilter2 player = (SearchFilter2) device;
        if (player.isBridge()) {
            return false;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", code == null ? "status" : "ir_code");
        if (code != null) {
            params.put("ir_code", code);
        }
        XmlRequestClient client = new XmlRequestClient(new XmlRequestClient.ResultListener() {
            @Override
            public void onError(XmlRequestClient.Request request, String msg) {
                replies.onError(msg, request != null ? request.commandName : null);
            }

            @Override
            public void onResult(XmlRequestClient.Request request) {
                replies.onResults(request.result);
            }
        });
        client.setHost(player.getTitle());
        client.enqueue(params);
        return true;
    }

    @Override
    public void connect() {
        setState(ConnectionState.TRYING_TO_CONNECT, null);
        RemoteCommandClient.ResponseListener replies = new RemoteCommandClient.ResponseListener() {
            @Override
            public void onError(String message, String command) {
                setState(ConnectionState.DISCONNECTED_BUT_TRYING_TO_CONNECT, message);
            }

            @Override
            public void onResults(ArrayList results) {
                clearRetries();
                setState(ConnectionState.CONNECTED_AND_ENABLED, null);
            }
        };
        if (!sendToPlayer(null, replies)) {
            new RemoteCommandClient(replies).sendAsync(command("ping"));
        }
    }

    @Override
    public void pressKey(String key) {
        if (key == null || paused) {
            return;
        }
        if (POWER_CODE.equals(key) && state == ConnectionState.CONNECTED_AND_ENABLED && listener != null) {
            listener.onConnectRequested(this);
            return;
        }
        sendIrCode(key);
    }

    @Override
    public void sendIrCode(final String code) {
        RemoteCommandClient.ResponseListener replies = new RemoteCommandClient.ResponseListener() {
            @Override
            public void onError(String message, String command) {
                onSendFailed(message);
            }

            @Override
            public void onResults(ArrayList results) {
                clearRetries();
                if (POWER_CODE.equals(code)) {
                    setState(state == ConnectionState.CONNECTED_AND_ENABLED ? ConnectionState.SERVER_SLEEPS
                            : ConnectionState.CONNECTED_AND_ENABLED, null);
                }
            }
        };
        if (!sendToPlayer(code, replies)) {
            HashMap<String, String> params = command("sendircode");
            params.put("code", code);
            new RemoteCommandClient(replies).sendAsync(params);
        }
    }
}
