package dk.alvelor.mymoviesforandroidcore.ui.remote;

import java.util.ArrayList;
import java.util.HashMap;

import app.movies.SearchFilter2;
import app.params.RemoteCommandClient;

/**
 * A Dune player reached through a remote bridge device of the home server: the player's title is
 * the bridge's "address:port", its name the bridge device's name. Keys are infrared codes the
 * bridge sends on ("sendircode"). The power code switches the player between awake and asleep;
 * while it is awake the screen is asked first (onConnectRequested).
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

    @Override
    public void connect() {
        setState(ConnectionState.TRYING_TO_CONNECT, null);
        new RemoteCommandClient(new RemoteCommandClient.ResponseListener() {
            @Override
            public void onError(String message, String command) {
                setState(ConnectionState.DISCONNECTED_BUT_TRYING_TO_CONNECT, message);
            }

            @Override
            public void onResults(ArrayList results) {
                clearRetries();
                setState(ConnectionState.CONNECTED_AND_ENABLED, null);
            }
        }).sendAsync(command("ping"));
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
        HashMap<String, String> params = command("sendircode");
        params.put("code", code);
        new RemoteCommandClient(new RemoteCommandClient.ResponseListener() {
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
        }).sendAsync(params);
    }
}
