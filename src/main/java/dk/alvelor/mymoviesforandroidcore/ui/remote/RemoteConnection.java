package dk.alvelor.mymoviesforandroidcore.ui.remote;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import app.movies.MediaSource;

/**
 * One player that the remote screen drives (a Media Center PC, a Dune player behind a remote
 * bridge, an XBMC/Kodi player). ServerTracker keeps one per player; the screen listens to its state
 * and sends keys through it. Listener calls arrive on the main thread.
 */
public abstract class RemoteConnection {

    public enum ConnectionState {
        UNDEFINED,
        DISCONNECTED_BUT_TRYING_TO_CONNECT,
        TRYING_TO_CONNECT,
        CONNECTED_BUT_DISABLED,
        WAITING_TO_ENABLED,
        SERVER_SLEEPS,
        CONNECTED_AND_ENABLED
    }

    public interface ConnectionListener {
        void onStateChanged(RemoteConnection presenter, ConnectionState oldState, ConnectionState newState, String errorMessage);

        void onCustomButtons(RemoteConnection presenter, ArrayList groups);

        void onConnectRequested(BridgeRemoteConnection presenter);

        void onDeviceNameChanged(RemoteConnection presenter, String name);

        void onConnectionLost();
    }

    /** Failed sends in a row after which the screen is told the connection is lost. */
    protected static final int MAX_RETRIES = 3;

    public ConnectionState state = ConnectionState.UNDEFINED;

    protected final MediaSource device;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected ConnectionListener listener;
    protected boolean paused;
    protected int retries;

    protected RemoteConnection(MediaSource device) {
        this.device = device;
    }

    public MediaSource getDevice() {
        return device;
    }

    public ConnectionState getState() {
        return state;
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public abstract void connect();

    /** Sends one key (a button's tag) to the player. */
    public abstract void pressKey(String key);

    /** Sends a raw infrared code; only players behind a bridge take them. */
    public void sendIrCode(String code) {
        pressKey(code);
    }

    public void disconnect() {
        setState(ConnectionState.UNDEFINED, null);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (state == ConnectionState.UNDEFINED || state == ConnectionState.DISCONNECTED_BUT_TRYING_TO_CONNECT) {
            connect();
        }
    }

    public void clearRetries() {
        retries = 0;
    }

    /** Reports the new state on the main thread. */
    protected void setState(final ConnectionState newState, final String errorMessage) {
        final ConnectionState oldState = state;
        state = newState;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStateChanged(RemoteConnection.this, oldState, newState, errorMessage);
                }
            }
        });
    }

    /** Counts a failed send; the listener hears of a lost connection once the retries are used up. */
    protected void onSendFailed(String errorMessage) {
        retries++;
        if (retries >= MAX_RETRIES) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onConnectionLost();
                    }
                }
            });
        }
        setState(ConnectionState.DISCONNECTED_BUT_TRYING_TO_CONNECT, errorMessage);
    }
}
