/*
 * Shows a touch remote for the selected media player and drives it through a RemoteConnection
 * obtained from ServerTracker. On each resume, refreshTarget picks a target: the player named in
 * the arguments, the only known player, or one chosen in a picker. It then inflates the layout for
 * that player type, routes each RemoteControlButton and Button in it to onTouch, and connects. The
 * connection reports back through onStateChanged, onCustomButtons and the other listener
 * callbacks, which enable buttons, update the overflow menu rows and build a custom-buttons page.
 * A press stores its command in pendingCommand, and two java.util.Timers post repeatCommandTask to
 * the handler, which sends it; onTouchSwipe flips the ViewFlipper pages unless the connection-lost
 * countdown blocks it.
 */
package dk.alvelor.mymoviesforandroidcore.ui.remote;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import app.discovery.ServerTracker;
import app.movies.MediaSource;
import app.movies.Record;
import app.movies.SearchFilter2;
import app.popup.PopupMenuView;
import app.ui.NavigationHelper;
import app.ui.ScreenFragment;
import app.ui.ThemeUtils;
import app.util.AppUtils;
import ui.dialogs.ErrorDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteControlFragment extends ScreenFragment implements View.OnTouchListener, RemoteConnection.ConnectionListener {
    /**
     * Bound to the looper of the thread that constructs the fragment; PressTask, LimitTask and the
     * suspend poller post to it so their work leaves the Timer threads.
     */
    private Handler handler = new Handler();
    /**
     * Blocking dialog for a connection waiting to be enabled; each apply*State method cancels it
     * before handling a new state.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Built in onCreateView; holds the connection status row and keyboard row cached below.
     */
    private PopupMenuView overflowMenu = null;
    private TextView emptyText = null;

    private LinearLayout connectionStatusLayout = null;
    /**
     * Lives inside the overflow popup, not the remote layout; the state handlers write the target
     * name and connection status here.
     */
    private TextView connectionStatusText = null;

    private LinearLayout showKeyboardLayout = null;
    private TextView showKeyboardText = null;

    /**
     * Host for the player-specific remote layout; an empty container tells refreshTarget the
     * layout must be rebuilt after the view was recreated.
     */
    private RelativeLayout remoteContainer = null;

    /**
     * Player chosen from the arguments, the single-player shortcut or the picker; null until one
     * is chosen.
     */
    private MediaSource selectedTarget = null;
    /**
     * Connection to selectedTarget; replaced by connectPresenter, and this fragment is its
     * listener between onResume and onPause.
     */
    private RemoteConnection presenter = null;

    /**
     * Page container from the inflated remote layout; page dot numbers equal its displayed child
     * index plus one.
     */
    private ViewFlipper flipper = null;
    private ImageView pageMark1 = null;
    private ImageView pageMark2 = null;
    /**
     * Looked up only when custom buttons arrive on a non-tablet, non-simple remote, so it may stay
     * null.
     */
    private ImageView pageMark3 = null;

    /**
     * Touch area for the four-way pad; its listener turns the touch position into a direction
     * through directionAt.
     */
    private RelativeLayout directionsButton = null;
    private RemoteControlDirectionButton upButton = null;
    private RemoteControlDirectionButton rightButton = null;
    private RemoteControlDirectionButton downButton = null;
    private RemoteControlDirectionButton leftButton = null;

    /**
     * Set true by onCustomButtons; together with isSimpleRemote (set by inflateRemoteLayout) it
     * decides which page swipes are allowed.
     */
    private boolean hasCustomButtons = false;
    private boolean isSimpleRemote = false;

    /**
     * Pixels per dp; the swipe threshold is 50 dp, e.g. 100 px at density 2.0.
     */
    private float displayDensity = 1.0f;
    /**
     * X of the last ACTION_DOWN in onTouchSwipe; 0 means no swipe is tracked, which
     * repeatCommandTask also forces once it has sent a command.
     */
    private float touchStartX = 0;

    /**
     * pressTimer fires once 300 ms after a press; holdTimer fires at 500 ms and then every 150 ms
     * until cancelled.
     */
    private Timer pressTimer = null;
    private Timer holdTimer = null;
    /**
     * Command that repeatCommandTask sends; written on ACTION_DOWN by onTouch and by the pad
     * listeners.
     */
    private String pendingCommand = "";

    /**
     * False while the connection-lost countdown runs; onTouchSwipe then claims ACTION_DOWN.
     */
    private boolean canSwipe = true;
    /**
     * Ticks left before stopLimit runs; starts at 10 and drops once per second.
     */
    private int limitCountdown = 0;
    private Timer limitTimer = null;
    private ProgressDialog limitDialog = null;

    /**
     * Last custom button rows received; each element is cast to a HashMap read through its Group,
     * Name and Label keys.
     */
    private ArrayList groups = new ArrayList();

	/**
	 * Player requested through the fragment arguments; findPlayer matches it against the tracker's
	 * lists on each refresh.
	 */
	private boolean hasPlayerToSelect = false;
	private MediaSource.SourceType playerToSelectType= MediaSource.SourceType.UNDEFINED;
	private String playerToSelectName = "";
	private String playerToSelectIp = "";
	private int playerToSelectPort = 0;

    /**
     * Dialog, poller and poll budget started after the user confirms the prompt in
     * onConnectRequested.
     */
    private ProgressDialog suspendDialog = null;
    private Timer suspendTimer = null;
    private int suspendCountdown = 0;

    /**
     * Handles the single action bar item: refreshes the keyboard row's enabled state first so the
     * popup reflects the current connection, then shows the popup.
     */
    private class MenuClickListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            updateKeyboardButton();
            overflowMenu.showAtTopEnd();
            return true;
        }
    }

    /**
     * page is 1-based, so flipper child 0 is page 1; values other than 1 to 3 change nothing.
     * pageMark3 is null-checked because it is only looked up when a third page exists.
     */
    private void setPageMark(int page) {
        if (page == 1) {
            pageMark1.setImageResource(R.drawable.page_mark_on);
            pageMark2.setImageResource(R.drawable.page_mark_off);
            if (pageMark3 != null)
                pageMark3.setImageResource(R.drawable.page_mark_off);
        }
        else if (page == 2) {
            pageMark1.setImageResource(R.drawable.page_mark_off);
            pageMark2.setImageResource(R.drawable.page_mark_on);
            if (pageMark3 != null)
                pageMark3.setImageResource(R.drawable.page_mark_off);
        }
        else if (page == 3) {
            pageMark1.setImageResource(R.drawable.page_mark_off);
            pageMark2.setImageResource(R.drawable.page_mark_off);
            if (pageMark3 != null)
                pageMark3.setImageResource(R.drawable.page_mark_on);
        }
    }

    private void connectPresenter(MediaSource sourceToConnectTo)
    {
        // Any earlier connection is disconnected first so only one connection reports to this
        // listener; the tracker supplies the connection object for the source.
        if (presenter != null) {
            presenter.disconnect();
            presenter =null;
        }
		
        // Setup new remote
        presenter = ServerTracker.getInstance().getRemote(sourceToConnectTo);
        // The listener is set before connect() so state changes raised while connecting reach this
        // fragment.
        presenter.setListener(this);
        presenter.connect();
    }

	/**
	 * Looks for the requested player in the tracker's manual list first, then its discovered list,
	 * returning the first match. WMC records match on host and port; Dune and XBMC entries compare
	 * getTitle() with the ip argument plus the name, and ignore the port. Any other type, or no
	 * match, gives null.
	 */
	private MediaSource findPlayer(MediaSource.SourceType playerType, String playerName, String ip, int port) {
		if (playerType == MediaSource.SourceType.WMC) {
			for(Record record : ServerTracker.getInstance().getManualWmcServers()) {
				if (record.getHost().equals(ip) && record.getPort() == port)
					return record;
			}
			for(Record record : ServerTracker.getInstance().getWmcServers()) {
				if (record.getHost().equals(ip) && record.getPort() == port)
					return record;
			}
		}
		else if (playerType == MediaSource.SourceType.DUNE) {
			for(SearchFilter2 record : ServerTracker.getInstance().getDunePlayers()) {
				if (record.getTitle().equals(ip) && record.getName().equals(playerName))
					return record;
			}
			for(SearchFilter2 record : ServerTracker.getInstance().loadDuneBridgePlayers()) {
				if (record.getTitle().equals(ip) && record.getName().equals(playerName))
					return record;
			}
		}
		else if (playerType == MediaSource.SourceType.XBMC) {
			for(SearchFilter2 record : ServerTracker.getInstance().getManualXbmcPlayers()) {
				if (record.getTitle().equals(ip) && record.getName().equals(playerName))
					return record;
			}
			for(SearchFilter2 record : ServerTracker.getInstance().getDiscoveredXbmcPlayers()) {
				if (record.getTitle().equals(ip) && record.getName().equals(playerName))
					return record;
			}
		}
        return null;
    }

    // Finds which of the four triangles (edge to view center) contains the touch point
    private RemoteControlDirectionButton.Direction directionAt(View view, float x, float y) {
        Point testPoint = new Point();
        Point p0 = new Point();
        Point p1 = new Point();
        Point p2 = new Point();

        RemoteControlDirectionButton.Direction direction = RemoteControlDirectionButton.Direction.UNDEFINED;

        testPoint.x = (int)x;
        testPoint.y = (int)y;

        // Top triangle: both top corners and the center; the center p2 stays fixed for all four
        // tests.
        p0.x = 0;  p0.y = 0;
        p1.x = view.getWidth();  p1.y = 0;
        p2.x = view.getWidth() / 2; p2.y = view.getHeight() / 2;

        // Inside means on the same side of all three edges, so the three signs must match; a zero
        // product counts as non-negative.
        boolean isNegative01 = crossProduct(testPoint, p0, p1) < 0;
        boolean isNegative12 = crossProduct(testPoint, p1, p2) < 0;
        boolean isNegative20 = crossProduct(testPoint, p2, p0) < 0;
        if (isNegative01 == isNegative12 && isNegative12 == isNegative20) {
            direction = RemoteControlDirectionButton.Direction.UP;
        }
        else {
            // Right triangle: top-right and bottom-right corners.
            p0.x = view.getWidth();  p0.y = 0;
            p1.x = view.getWidth();  p1.y = view.getHeight();

            isNegative01 = crossProduct(testPoint, p0, p1) < 0;
            isNegative12 = crossProduct(testPoint, p1, p2) < 0;
            isNegative20 = crossProduct(testPoint, p2, p0) < 0;
            if (isNegative01 == isNegative12 && isNegative12 == isNegative20) {
                direction = RemoteControlDirectionButton.Direction.RIGHT;
            }
            else {
                // Bottom triangle: bottom-right and bottom-left corners.
                p0.x = view.getWidth();  p0.y = view.getHeight();
                p1.x = 0;  p1.y = view.getHeight();

                isNegative01 = crossProduct(testPoint, p0, p1) < 0;
                isNegative12 = crossProduct(testPoint, p1, p2) < 0;
                isNegative20 = crossProduct(testPoint, p2, p0) < 0;
                if (isNegative01 == isNegative12 && isNegative12 == isNegative20) {
                    direction = RemoteControlDirectionButton.Direction.DOWN;
                }
                else {
                    // Left triangle: top-left and bottom-left corners.
                    p0.x = 0;  p0.y = 0;
                    p1.x = 0;  p1.y = view.getHeight();

                    isNegative01 = crossProduct(testPoint, p0, p1) < 0;
                    isNegative12 = crossProduct(testPoint, p1, p2) < 0;
                    isNegative20 = crossProduct(testPoint, p2, p0) < 0;
                    if (isNegative01 == isNegative12 && isNegative12 == isNegative20) {
                        direction = RemoteControlDirectionButton.Direction.LEFT;
                    }
                }
            }
        }
        return direction;
    }

    /**
     * Maps a Dune bridge state onto the status text and buttons. In the four not-fully-connected
     * states listed, only buttons tagged with the single listed code stay enabled and the pad is
     * disabled; both connected states color the status text with the enabled-button color. The
     * network check after the switch overrides it.
     */
    private void applyDuneState(final BridgeRemoteConnection presenter, RemoteConnection.ConnectionState oldState, RemoteConnection.ConnectionState newState) {
        final SearchFilter2 selectedTarget = (SearchFilter2)presenter.getDevice();
        // Nothing is updated when the connection has no device.
        if (selectedTarget == null)
            return;

        // A progress dialog left from an earlier state is closed before the new state is shown.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }

        switch (newState) {
            case DISCONNECTED_BUT_TRYING_TO_CONNECT:
                connectionStatusText.setText(getString(R.string.not_connected_controlling) + " " + selectedTarget.getName());
                connectionStatusText.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));
                // Tags to leave enabled; every other RemoteControlButton under the container is
                // disabled.
                List<String> activeButtons3 = new ArrayList<String>();
                activeButtons3.add("BC43BF00");
                setButtonsEnabledByTag(remoteContainer, activeButtons3);

                setDirectionsVisible(false);
                break;

            case TRYING_TO_CONNECT:
                connectionStatusText.setText(getString(R.string.not_connected_controlling) + " " + selectedTarget.getName());
                connectionStatusText.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));
                List<String> activeButtons4 = new ArrayList<String>();
                activeButtons4.add("BC43BF00");
                setButtonsEnabledByTag(remoteContainer, activeButtons4);

                setDirectionsVisible(false);
                break;

            case CONNECTED_BUT_DISABLED:
                // Connected but not enabled keeps the same single enabled tag as the disconnected
                // states, but shows the connected text and color.
                connectionStatusText.setText(getString(R.string.connected_to)+ " " + selectedTarget.getName());
                connectionStatusText.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.remote_control_dune_c_button_enabledColor));
                List<String> activeButtons = new ArrayList<String>();
                activeButtons.add("BC43BF00");
                setButtonsEnabledByTag(remoteContainer, activeButtons);

                setDirectionsVisible(false);
                break;

            case SERVER_SLEEPS:
                // A sleeping server is shown like a disconnected one.
                connectionStatusText.setText(getString(R.string.not_connected_controlling) + " " + selectedTarget.getName());
                connectionStatusText.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));
                List<String> activeButtons2 = new ArrayList<String>();
                activeButtons2.add("BC43BF00");
                setButtonsEnabledByTag(remoteContainer, activeButtons2);

                setDirectionsVisible(false);
                break;

            case CONNECTED_AND_ENABLED:
                connectionStatusText.setText(getString(R.string.connected_to)+ " " + selectedTarget.getName());
                connectionStatusText.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.remote_control_dune_c_button_enabledColor));

                // Fully connected: every remote button and the pad become usable.
                setButtonsEnabled(remoteContainer, true);
                setDirectionsVisible(true);
                break;

            default:
                break;
        }

        // Without a network every button is disabled whatever the state, because a null tag list
        // disables all of them.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            setButtonsEnabledByTag(remoteContainer, null);
            setDirectionsVisible(false);
        }
    }

    /**
     * Runs on every resume. With the remote preference off, the fragment leaves by popping the
     * whole back stack. Otherwise it resolves a target as described in the overview. When the
     * target was kept from before and the container is empty because the view was recreated, it
     * rebuilds the layout and replays the connection's current state.
     */
    private void refreshTarget() {
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("key_remote_enable", false)) {
            // hasPlayerToSelect is not cleared here, so each resume repeats this lookup and
            // reconnects; a failed lookup leaves selectedTarget null and falls into the branch
            // below.
            if (hasPlayerToSelect) {
                remoteContainer.removeAllViews();
                MediaSource foundPlayer = findPlayer(playerToSelectType, playerToSelectName, playerToSelectIp, playerToSelectPort);
                selectedTarget = foundPlayer;
                if (foundPlayer != null)
                    connectTo(foundPlayer);
            }

            if (selectedTarget == null) {
                remoteContainer.removeAllViews();
                List<MediaSource> players = ServerTracker.getInstance().getAllPlayers();
                // With several players nothing connects yet; the choice happens in the picker's
                // click callback.
                if (players.size() > 1) {
                    emptyText.setVisibility(View.GONE);
                    showPlayerPicker();
                }
                else if (players.size() == 1) {
                    // Only one player, so connect directly to it
                    emptyText.setVisibility(View.GONE);
                    selectedTarget = players.get(0);
                    connectTo(selectedTarget);
                }
                else {
                    emptyText.setVisibility(View.VISIBLE);
                }
            }
            else if (remoteContainer.getChildCount() == 0) {
                // The view was recreated, so build the remote again and show the current state
                emptyText.setVisibility(View.GONE);
                inflateRemoteLayout(selectedTarget);
                // Replays the current state as both old and new so buttons and status match the
                // connection without waiting for a change.
                if (presenter != null)
                    onStateChanged(presenter, presenter.getState(), presenter.getState(), null);
            }
        }
        else {
            // Back to the regular collection at the root of the back stack (the app's home), which Back then leaves
            getParentFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Maps a MyMoviesRemoteConnection state onto the remote, whose device is a Record. While not
     * connected all buttons are disabled. CONNECTED_BUT_DISABLED leaves only the buttons tagged
     * Home and Power usable. WAITING_TO_ENABLED shows a blocking progress dialog, which the next
     * state change cancels at the top of this method.
     */
    private void applyWmcState(MyMoviesRemoteConnection presenter, RemoteConnection.ConnectionState oldState, RemoteConnection.ConnectionState newState) {
        if (isUnavailable())
            return;

        try {
            Record selectedTarget = (Record)presenter.getDevice();
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }

            switch (newState) {
                case DISCONNECTED_BUT_TRYING_TO_CONNECT:
                    connectionStatusText.setText(getString(R.string.not_connected_controlling) + " " + selectedTarget.getName());
                    // All buttons stay disabled until a connection exists.
                    setButtonsEnabled(remoteContainer, false);

                    setDirectionsVisible(false);
                    break;

                case TRYING_TO_CONNECT:
                    connectionStatusText.setText(getString(R.string.not_connected_controlling) + " " + selectedTarget.getName());
                    setButtonsEnabled(remoteContainer, false);

                    setDirectionsVisible(false);
                    break;

                case CONNECTED_BUT_DISABLED:
                    RemoteConnection.ConnectionState state = RemoteConnection.ConnectionState.UNDEFINED;

                    connectionStatusText.setText(getString(R.string.connected_to)+ " " + selectedTarget.getName());

                    List<String> activeButtons = new ArrayList<String>();
                    // Only buttons in the remote_wmc layout carrying exactly these tags stay
                    // usable.
                    activeButtons.add("Home");
                    activeButtons.add("Power");
                    setButtonsEnabledByTag(remoteContainer, activeButtons);

                    setDirectionsVisible(false);
                    break;

                case WAITING_TO_ENABLED:
                    // Show a progress dialog
                    if (progressDialog == null) {
                        // Created anew after the cancel above; it is not cancelable and ignores
                        // outside touches, so only a later state callback clears it.
                        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.waiting_wmc_start), true, false);
                        progressDialog.setCanceledOnTouchOutside(false);
                    }
                    break;

                case CONNECTED_AND_ENABLED:
                    // The status text is not updated here; only buttons and pad change.
                    setButtonsEnabled(remoteContainer, true);
                    setDirectionsVisible(true);
                    break;

                default:
                    break;
            }
        }
        catch(Exception ex) { }
    }

    private void applyXbmcState(final XbmcRemoteConnection presenter, RemoteConnection.ConnectionState oldState, RemoteConnection.ConnectionState newState) {
        final SearchFilter2 selectedTarget = (SearchFilter2)presenter.getDevice();

        // Closing a pending dialog is the only effect an XBMC state change has here.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }

        switch (newState) {
            case DISCONNECTED_BUT_TRYING_TO_CONNECT:
                break;

            case TRYING_TO_CONNECT:
                break;

            case CONNECTED_BUT_DISABLED:
                break;

            case SERVER_SLEEPS:
                break;

            case CONNECTED_AND_ENABLED:
                break;

            default:
                break;
        }
    }

    /**
     * Installs the pad listener for Dune layouts and returns early when the layout has no pad. The
     * listener maps the touched triangle to a Dune code and highlight view, shows only that
     * highlight while the finger is down or moving, hides all four on release, and on ACTION_DOWN
     * arms the press and hold timers as onTouch does. The highlight fields are assigned after the
     * listener is set; the listener reads them only when touched.
     */
    private void setupDuneDirections(View view) {
            directionsButton = (RelativeLayout)view.findViewById(R.id.remote_directions_button);
            if (directionsButton == null)
                return;

            directionsButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    String irCode = "";
                    View toShow = null;

                    // Recomputed on every event, so sliding into another triangle moves the
                    // highlight but keeps sending the command chosen at ACTION_DOWN.
                    RemoteControlDirectionButton.Direction direction = directionAt(v, event.getX(), event.getY());
                    switch (direction) {
                        case UP:
                            irCode = "EA15BF00";
                            toShow = upButton;
                            break;
                        case RIGHT:
                            irCode = "E718BF00";
                            toShow = rightButton;
                            break;
                        case DOWN:
                            irCode = "E916BF00";
                            toShow = downButton;
                            break;
                        case LEFT:
                            irCode = "E817BF00";
                            toShow = leftButton;
                            break;
                        default:
                            // A touch in no triangle is consumed without changing highlights or
                            // timers.
                            return true;

                    }

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            toShow.setVisibility(View.VISIBLE);
                            if (!upButton.equals(toShow))
                                upButton.setVisibility(View.GONE);
                            if (!rightButton.equals(toShow))
                                rightButton.setVisibility(View.GONE);
                            if (!downButton.equals(toShow))
                                downButton.setVisibility(View.GONE);
                            if (!leftButton.equals(toShow))
                                leftButton.setVisibility(View.GONE);
                            break;

                        case MotionEvent.ACTION_UP:
                            upButton.setVisibility(View.GONE);
                            rightButton.setVisibility(View.GONE);
                            downButton.setVisibility(View.GONE);
                            leftButton.setVisibility(View.GONE);
                            break;
                    }

                    // One press goes out after 300 ms even for a short tap; holding adds repeats
                    // from 500 ms every 150 ms, so a 1 s hold sends at 300, 500, 650, 800 and 950
                    // ms. A new hold timer is only created when none is running.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        pendingCommand = irCode;

                        pressTimer = new Timer();
                        pressTimer.schedule(new PressTask(), 300);

                        if (holdTimer == null) {
                            holdTimer = new Timer();
                            holdTimer.schedule(new PressTask(), 500, 150);
                        }
                    }
                    else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Do nothing
                    }
                    else {
                        // Up, cancel and any other action stop the repeats; the one-shot press
                        // timer is left to fire.
                        cancelHoldTimer();
                    }

                    return true;
                }
            });

            upButton = (RemoteControlDirectionButton)view.findViewById(R.id.remote_direction_button_up);
            rightButton = (RemoteControlDirectionButton)view.findViewById(R.id.remote_direction_button_right);
            downButton = (RemoteControlDirectionButton)view.findViewById(R.id.remote_direction_button_down);
            leftButton = (RemoteControlDirectionButton)view.findViewById(R.id.remote_direction_button_left);
    }

    /**
     * Builds the popup once per view creation and caches its two rows so the state handlers and
     * updateKeyboardButton can change them. Both rows share one click listener that dispatches by
     * view id and always dismisses the popup afterwards.
     */
    private void setupOverflowMenu() {
        overflowMenu = new PopupMenuView(getActivity());
        View menuContent = overflowMenu.inflateContent(R.layout.drop_down_menu_remote_overflow, null);
        if (menuContent == null)
            return;

        connectionStatusLayout = (LinearLayout)menuContent.findViewById(R.id.menu_item_connection_status);
        connectionStatusText = (TextView)menuContent.findViewById(R.id.menu_item_connection_status_text);
        showKeyboardLayout = (LinearLayout)menuContent.findViewById(R.id.menu_item_show_keyboard);
        showKeyboardText = (TextView)menuContent.findViewById(R.id.menu_item_show_keyboard_text);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.menu_item_connection_status) {
                    showPlayerPicker();
                }
                else if (id == R.id.menu_item_show_keyboard) {
                    openKeyboard();
                }
                // Hide any menu
                overflowMenu.dismiss();
            }
        };
        connectionStatusLayout.setOnClickListener(onClickListener);
        showKeyboardLayout.setOnClickListener(onClickListener);

        // Width is the screen side for the current orientation less padding on both sides, e.g.
        // 1080 - 2 * 24 = 1032 px; the padding is truncated to int before doubling.
        int popupWidth;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            popupWidth = MyMoviesApp.shorterSide;
        else
            popupWidth = MyMoviesApp.longerSide;

        popupWidth -= (int)getResources().getDimension(R.dimen.overflow_menu_padding) * 2;
        overflowMenu.setPopupWidth(popupWidth);
    }

    /**
     * Runs after the layout is inflated; each RemoteControlButton and Button under the container
     * gets this fragment's onTouch, then the pad is wired for the player type.
     */
    private void setupRemoteView(MediaSource selectedTarget, View rootView) {
        flipper = (ViewFlipper)rootView.findViewById(R.id.flipper);
        pageMark1 = (ImageView)rootView.findViewById(R.id.page_mark1);
        pageMark2 = (ImageView)rootView.findViewById(R.id.page_mark2);
        setButtonListeners(remoteContainer);

        if (selectedTarget.getType() == MediaSource.SourceType.WMC) {
            setupWmcDirections(rootView);
        }
        else if (selectedTarget.getType() == MediaSource.SourceType.DUNE) {
            setupDuneDirections(rootView);
        }
        else if (selectedTarget.getType() == MediaSource.SourceType.XBMC) {
            setupXbmcDirections(rootView);
        }
    }

    /**
     * Same gesture, highlight and timer handling as setupDuneDirections; only the command strings
     * differ, and the pad view is used without a null check.
     */
    private void setupWmcDirections(View view) {
        directionsButton = (RelativeLayout)view.findViewById(R.id.remote_directions_button);
        directionsButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                String irCode = "";
                View toShow = null;

                RemoteControlDirectionButton.Direction direction = directionAt(v, event.getX(), event.getY());
                switch (direction) {
                    case UP:
                        irCode = "Up";
                        toShow = upButton;
                        break;
                    case RIGHT:
                        irCode = "Right";
                        toShow = rightButton;
                        break;
                    case DOWN:
                        irCode = "Down";
                        toShow = downButton;
                        break;
                    case LEFT:
                        irCode = "Left";
                        toShow = leftButton;
                        break;
                    default:
                        return true;

                }

                // The highlight follows the finger while down or moving; ACTION_UP clears all
                // four.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        toShow.setVisibility(View.VISIBLE);
                        if (!upButton.equals(toShow))
                            upButton.setVisibility(View.GONE);
                        if (!rightButton.equals(toShow))
                            rightButton.setVisibility(View.GONE);
                        if (!downButton.equals(toShow))
                            downButton.setVisibility(View.GONE);
                        if (!leftButton.equals(toShow))
                            leftButton.setVisibility(View.GONE);
                        break;

                    case MotionEvent.ACTION_UP:
                        upButton.setVisibility(View.GONE);
                        rightButton.setVisibility(View.GONE);
                        downButton.setVisibility(View.GONE);
                        leftButton.setVisibility(View.GONE);
                        break;
                }

                // Arms the same 300 ms one-shot and 500/150 ms repeat as the other pads;
                // ACTION_MOVE leaves running timers alone.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pendingCommand = irCode;

                    pressTimer = new Timer();
                    pressTimer.schedule(new PressTask(), 300);

                    if (holdTimer == null) {
                        holdTimer = new Timer();
                        holdTimer.schedule(new PressTask(), 500, 150);
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Do nothing
                }
                else {
                    cancelHoldTimer();
                }

                return true;
            }
        });

        upButton = (RemoteControlDirectionButton)view.findViewById(R.id.remote_direction_button_up);
        rightButton = (RemoteControlDirectionButton)view.findViewById(R.id.remote_direction_button_right);
        downButton = (RemoteControlDirectionButton)view.findViewById(R.id.remote_direction_button_down);
        leftButton = (RemoteControlDirectionButton)view.findViewById(R.id.remote_direction_button_left);
    }

    /**
     * Same handling as the other two pad setups, sending lower-case direction names.
     */
    private void setupXbmcDirections(View view) {
        directionsButton = (RelativeLayout)view.findViewById(R.id.remote_directions_button);
        directionsButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                String irCode = "";
                View toShow = null;

                RemoteControlDirectionButton.Direction direction = directionAt(v, event.getX(), event.getY());
                switch (direction) {
                    case UP:
                        irCode = "up";
                        toShow = upButton;
                        break;
                    case RIGHT:
                        irCode = "right";
                        toShow = rightButton;
                        break;
                    case DOWN:
                        irCode = "down";
                        toShow = downButton;
                        break;
                    case LEFT:
                        irCode = "left";
                        toShow = leftButton;
                        break;
                    default:
                        return true;

                }

                // Keeps exactly one highlight visible for the current triangle.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        toShow.setVisibility(View.VISIBLE);
                        if (!upButton.equals(toShow))
                            upButton.setVisibility(View.GONE);
                        if (!rightButton.equals(toShow))
                            rightButton.setVisibility(View.GONE);
                        if (!downButton.equals(toShow))
                            downButton.setVisibility(View.GONE);
                        if (!leftButton.equals(toShow))
                            leftButton.setVisibility(View.GONE);
                        break;

                    case MotionEvent.ACTION_UP:
                        upButton.setVisibility(View.GONE);
                        rightButton.setVisibility(View.GONE);
                        downButton.setVisibility(View.GONE);
                        leftButton.setVisibility(View.GONE);
                        break;
                }

                // The command is fixed at ACTION_DOWN; later moves only change which highlight
                // shows.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pendingCommand = irCode;

                    pressTimer = new Timer();
                    pressTimer.schedule(new PressTask(), 300);

                    if (holdTimer == null) {
                        holdTimer = new Timer();
                        holdTimer.schedule(new PressTask(), 500, 150);
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Do nothing
                }
                else {
                    cancelHoldTimer();
                }

                return true;
            }
        });

        upButton = (RemoteControlDirectionButton)view.findViewById(R.id.remote_direction_button_up);
        rightButton = (RemoteControlDirectionButton)view.findViewById(R.id.remote_direction_button_right);
        downButton = (RemoteControlDirectionButton)view.findViewById(R.id.remote_direction_button_down);
        leftButton = (RemoteControlDirectionButton)view.findViewById(R.id.remote_direction_button_left);
    }

    /**
     * Walks the view tree depth first: each RemoteControlButton is enabled only when its String
     * tag is in tags, and a null or empty list disables all. Nested ViewGroups are searched, but a
     * view that is a RemoteControlButton is not descended into.
     */
    private void setButtonsEnabledByTag(ViewGroup container, List<String> tags) {
        if (container == null)
            return;

        int childCount = container.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View child = container.getChildAt(index);
            if (child instanceof RemoteControlButton) {
                RemoteControlButton button = (RemoteControlButton)child;
                if (tags != null) {
                    String tag = (String)button.getTag();
                    boolean isEnabled = tags.contains(tag);
                    if (isEnabled)
                        button.setEnabled(true);
                    else
                        button.setEnabled(false);
                }
                else {
                    button.setEnabled(false);
                }
            }
            else if (child instanceof ViewGroup) {
                setButtonsEnabledByTag((ViewGroup)child, tags);
            }
        }
    }

    /**
     * Same depth-first walk as setButtonsEnabledByTag, setting every RemoteControlButton to one
     * value.
     */
    private void setButtonsEnabled(ViewGroup container, boolean enabled) {
        if (container == null)
            return;

        int childCount = container.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View child = container.getChildAt(index);
            if (child instanceof RemoteControlButton) {
                ((RemoteControlButton)child).setEnabled(enabled);
            }
            else if (child instanceof ViewGroup) {
                setButtonsEnabled((ViewGroup)child, enabled);
            }
        }
    }

    /**
     * Routes each RemoteControlButton and Button under container to onTouch, where the view's tag
     * is the command sent; also used for the custom-buttons page.
     */
    private void setButtonListeners(ViewGroup container) {
        if (container == null)
            return;

        int childCount = container.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View child = container.getChildAt(index);
            if (child instanceof RemoteControlButton) {
                child.setOnTouchListener(this);
            }
            else if (child instanceof Button) {
                child.setOnTouchListener(this);
            }
            else if (child instanceof ViewGroup) {
                setButtonListeners((ViewGroup) child);
            }
        }
    }

    /**
     * Enables or disables the pad. The four highlight overlays are hidden while the pad is
     * enabled, where a touch shows them one at a time, and all shown while it is disabled.
     */
    private void setDirectionsVisible(boolean isVisible) {
        if (directionsButton != null)
            directionsButton.setEnabled(isVisible);

        if (upButton != null)
            upButton.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        if (rightButton != null)
            rightButton.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        if (downButton != null)
            downButton.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        if (leftButton != null)
            leftButton.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Offers every player the tracker knows, by name and in list order. Choosing one rebuilds the
     * remote and connects through connectTo. With no players the dialog instead offers to open the
     * remote settings screen.
     */
    private void showPlayerPicker() {
        final List<MediaSource> players = ServerTracker.getInstance().getAllPlayers();
        if (players.size() > 0) {
            CharSequence[] pNames = new CharSequence[players.size()];
            for (int index = 0; index < pNames.length; index++) {
                pNames[index] = players.get(index).getName();
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.select_target)
                    .setSingleChoiceItems(pNames, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // No item is preselected (-1); the index is checked against the list
                            // read when the dialog was built.
                            if (which >= 0 && which < players.size()) {
                                selectedTarget = players.get(which);
                                connectTo(selectedTarget);
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        }
        else {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.select_target)
                    .setMessage(R.string.no_hosts_or_players_found)
                    .setPositiveButton(R.string.add_manually, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((MainBaseActivity)getActivity()).openFragment(NavigationHelper.Screen.REMOTE_SETTINGS);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
	}

    /**
     * Shows a blocking progress dialog and starts the state poller, which is what dismisses it.
     */
    private void suspendPlayer(final BridgeRemoteConnection presenter) {
        suspendDialog = ProgressDialog.show(getActivity(), "", getString(R.string.suspending), true, false);
        suspendDialog.show();

        startSuspendPolling(presenter);
    }

    /**
     * Runs on the handler thread for both timers. Zeroing touchStartX keeps a press that has sent
     * a command from also counting as a swipe. Nothing is sent while there is no connection.
     */
    private Runnable repeatCommandTask = new Runnable() {
        @Override
        public void run() {
            touchStartX = 0;

            if (presenter != null)
                presenter.pressKey(pendingCommand);
        }
    };

    /**
     * Runs on a Timer thread and only posts repeatCommandTask, so pressKey is called on the
     * handler thread.
     */
    private class PressTask extends TimerTask {
        @Override
        public void run() {
            handler.post(repeatCommandTask);
        }
    }

    /**
     * Only Record targets carry a host to pass; for any other target this does nothing. The host
     * goes to the keyboard screen under the IP key.
     */
    private void openKeyboard() {
        if (selectedTarget != null && selectedTarget instanceof Record) {
            Record wmcServer = (Record)selectedTarget;

            Bundle args = new Bundle();
            args.putString("IP", wmcServer.getHost());
            ((MainBaseActivity)getActivity()).openFragmentWithArgs(NavigationHelper.Screen.REMOTE_MOUSE_AND_KEYBOARD, args);
        }
    }

    /**
     * Replaces the container's content with the layout for the player type: one WMC layout, three
     * Dune layouts chosen by the entry's detail level, or one XBMC layout. isSimpleRemote is reset
     * first and set for the simple Dune and XBMC layouts; swipe and custom-button handling read
     * it. An unknown type leaves the container empty and skips the wiring.
     */
    private void inflateRemoteLayout(MediaSource target)
	{
        LayoutInflater inflater = getActivity().getLayoutInflater();

        remoteContainer.removeAllViews();
        View rootView = null;
        isSimpleRemote = false;
		if (target.getType() == MediaSource.SourceType.WMC) {
            // Inflating with attachToRoot true returns remoteContainer itself, so the lookups that
            // follow search the container.
            rootView = inflater.inflate(R.layout.remote_wmc, remoteContainer, true);
        }
        else if (target.getType() == MediaSource.SourceType.DUNE) {
            SearchFilter2 duneServer = (SearchFilter2)target;
            // SIMPLE and MEDIUM pick reduced layouts; any other detail level falls back to the
            // full layout.
            if (ServerTracker.DunePlayerType.fromType(duneServer.getDetailLevel()) == ServerTracker.DunePlayerType.SIMPLE) {
                rootView = inflater.inflate(R.layout.remote_dune_simple, remoteContainer, true);
                isSimpleRemote = true;
            }
            else if (ServerTracker.DunePlayerType.fromType(duneServer.getDetailLevel()) == ServerTracker.DunePlayerType.MEDIUM) {
                rootView = inflater.inflate(R.layout.remote_dune_medium, remoteContainer, true);
            }
            else {
                rootView = inflater.inflate(R.layout.remote_dune_full, remoteContainer, true);
            }
        }
        else if (target.getType() == MediaSource.SourceType.XBMC) {
            rootView = inflater.inflate(R.layout.remote_xbmc, remoteContainer, true);
            isSimpleRemote = true;
        }

        if (rootView == null)
            return;

        setupRemoteView(target, rootView);
    }

    @Override
    public int getTitleResId() {
        return R.string.tab_remote;
    }

    /**
     * Starts the 10 second countdown unless the fragment is unavailable; a second loss while it
     * runs is ignored by startLimitCountdown.
     */
    @Override
	public void onConnectionLost() {
        if (isUnavailable())
            return;

		startLimitCountdown();
	}

    /**
     * Asks the activity to start the server tracker so the player lists fill, caches the density,
     * and reads the requested player. The type is stored as an ordinal into SourceType.values(),
     * and missing int keys read as 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        ((MainBaseActivity) getActivity()).startServerTracker();

        displayDensity = getActivity().getResources().getDisplayMetrics().density;

        if (getArguments() != null) {
            hasPlayerToSelect = getArguments().getBoolean("has_player_to_select");
            playerToSelectType = MediaSource.SourceType.values()[getArguments().getInt("player_to_select_type")];
            playerToSelectName = getArguments().getString("player_to_select_name");
            playerToSelectIp = getArguments().getString("player_to_select_ip");
            playerToSelectPort = getArguments().getInt("player_to_select_port");
        }
        else {
            hasPlayerToSelect = false;
        }
    }

    /**
     * Inflates only the shell; refreshTarget adds the player-specific remote later. The overflow
     * popup is rebuilt here so its rows belong to this view.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.remote, container, false);

        remoteContainer = (RelativeLayout)view.findViewById(R.id.remote_layout_container);

        emptyText = (TextView)view.findViewById(android.R.id.empty);

        setupOverflowMenu();

        return view;
    }

    /**
     * Pauses the connection and detaches this fragment so the connection has no listener while
     * paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (presenter != null) {
            presenter.pause();
            presenter.setListener(null);
        }
    }

    /**
     * Replaces the menu with one always-shown overflow item; nothing is added while detached from
     * an activity.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (getActivity() == null)
            return;

        menu.clear();

        MenuItem actionItem;
        actionItem = menu.add(Menu.NONE, R.id.action_bar_btn_overflow_menu, Menu.NONE, getString(R.string.menu));
        actionItem.setIcon(ThemeUtils.getThemedIcon(getActivity(), R.drawable.ic_overflow_menu));
        actionItem.setOnMenuItemClickListener(new MenuClickListener());
        actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * refreshTarget may replace the connection first; the resume and listener calls then apply to
     * whichever connection is current.
     */
    @Override
    public void onResume() {
        super.onResume();

        refreshTarget();

        if (presenter != null) {
            presenter.resume();
            presenter.setListener(this);
        }
    }

	// The sign tells on which side of the line r-q the point p lies
	private float crossProduct(Point p, Point q, Point r) {
    	// Coordinates are shifted so r is the origin; with p (100,10), q (0,0) and r (200,0) the
    	// result is (-100)(0) - (-200)(10) = 2000. It is computed in int and widened to float.
    	int px = p.x - r.x;     int py = p.y - r.y;
    	int qx = q.x - r.x;     int qy = q.y - r.y;

	    return px * qy - qx * py;
	}

	/**
	 * Shared touch handler for remote and custom buttons. On ACTION_DOWN a view with a tag arms
	 * the same timers as the pad and uses the tag as the command; a view without a tag sends
	 * nothing. Up, cancel and other actions stop the repeats. Returning false lets the button's
	 * own touch handling still run, so it shows its pressed state.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                String irCode = (String)v.getTag();
                if (irCode != null) {
                    pendingCommand = irCode;

                    pressTimer = new Timer();
                    pressTimer.schedule(new PressTask(), 300);

                    if (holdTimer == null) {
                        holdTimer = new Timer();
                        holdTimer.schedule(new PressTask(), 500, 150);
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Do nothing
                break;

            default:
                cancelHoldTimer();
                break;
        }

        return false;
	}

    /**
     * Layout first, then connection, so state callbacks raised by connecting find the buttons they
     * update.
     */
    private void connectTo(MediaSource target) {
        inflateRemoteLayout(target);
        connectPresenter(target);
    }

    /**
     * Cancels a pending one-shot press; only the swipe handling calls it.
     */
    private void cancelPressTimer() {
		if (pressTimer != null) {
			pressTimer.cancel();
			pressTimer = null;
		}
	}

	/**
	 * Nulling the field lets the next ACTION_DOWN create a fresh repeating timer.
	 */
	private void cancelHoldTimer() {
		if (holdTimer != null) {
			holdTimer.cancel();
			holdTimer = null;
		}
	}

    /**
     * Returns true only for ACTION_DOWN while swiping is blocked. A horizontal move over 50 dp
     * stops any pending press and repeat, and an ACTION_UP over 50 dp flips the page. Page 0 to 1
     * needs a non-tablet, non-simple remote or custom buttons; page 1 to 2 needs custom buttons
     * and a non-tablet, non-simple remote; backward swipes check only the page index. At density
     * 2.0, moving from x 400 to 250 (150 px) flips forward.
     */
    public boolean onTouchSwipe(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                // The direction of travel is ignored here; movement either way cancels the press.
                if (touchStartX != 0 && Math.abs(touchStartX - event.getX()) > displayDensity * 50) {
                    // ACTION_UP and ACTION_MOVE overlaps, so stop button press when sliding left or right
                    cancelHoldTimer();
                    cancelPressTimer();
                }
                break;

            case MotionEvent.ACTION_UP:
                // Handle left/right scrolling
                if (flipper == null)
                    return false;

                // touchStartX of 0 means no tracked swipe, including after repeatCommandTask has
                // fired.
                if (touchStartX != 0) {
                    float touchEndX = event.getX();
                    // A positive difference means the finger moved left, which shows the next
                    // page.
                    if (touchStartX - touchEndX > displayDensity * 50 && flipper.getDisplayedChild() == 0 && ((!getActivity().getResources().getBoolean(R.bool.isTablet) && !isSimpleRemote) || hasCustomButtons)) {    // From page 0 to page 1 (or custom buttons)
                        cancelHoldTimer();

                        flipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_in));
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_out));
                        flipper.showNext();

                        setPageMark(2);
                    }
                    else if (touchStartX - touchEndX < displayDensity * -50 && flipper.getDisplayedChild() == 1) {    // From page 1 to page 0
                        cancelHoldTimer();

                        flipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_in));
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_out));
                        flipper.showPrevious();

                        setPageMark(1);
                    }
                    else if (touchStartX - touchEndX > displayDensity * 50 && flipper.getDisplayedChild() == 1 && hasCustomButtons && !getActivity().getResources().getBoolean(R.bool.isTablet) && !isSimpleRemote) {    // From page 1 to page 2
                        cancelHoldTimer();

                        flipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_in));
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_out));
                        flipper.showNext();

                        setPageMark(3);
                    }
                    else if (touchStartX - touchEndX < displayDensity * -50 && flipper.getDisplayedChild() == 2) {    // From page 2 to page 1
                        cancelHoldTimer();

                        flipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_in));
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_out));
                        flipper.showPrevious();

                        setPageMark(2);
                    }
                }

                break;
        }

        // While the countdown runs, ACTION_DOWN is reported as handled to the caller.
        if (!canSwipe && event.getAction() == MotionEvent.ACTION_DOWN)
            return true;

        return false;
    }

    /**
     * Posted once per second; from 10 the count reaches -1 on the eleventh tick, at 10 s because
     * the first tick runs at once, and stopLimit then ends the block.
     */
    private Runnable limitTickTask = new Runnable() {
		@Override
		public void run() {
			limitCountdown--;
			if (limitCountdown < 0)
				stopLimit();
		}
	};

	/**
	 * Moves each tick from the Timer thread to the handler.
	 */
	private class LimitTask extends TimerTask {
		@Override
		public void run() {
			handler.post(limitTickTask);
		}
	}

	/**
	 * Only one countdown runs at a time; an existing limitTimer ends the call. It blocks swiping
	 * and shows a dialog the user cannot dismiss until stopLimit.
	 */
	private void startLimitCountdown() {
		if (limitTimer != null)
			return;

		limitCountdown = 10;
		canSwipe = false;

		// Show a progress dialog
		if (limitDialog == null) {
			limitDialog = ProgressDialog.show(getActivity(), "", getString(R.string.remote_limit), true, false);
			limitDialog.setCanceledOnTouchOutside(false);
		}

		limitTimer = new Timer();
		// First tick at once (delay 0), then every 1000 ms.
		limitTimer.schedule(new LimitTask(), 0, 1000);
	}

	/**
	 * Tears down the timer and dialog, re-enables swiping and asks the connection to clear its
	 * retries.
	 */
	private void stopLimit() {
        if (limitTimer != null) {
            limitTimer.cancel();
            limitTimer = null;
        }

        if (limitDialog != null) {
            limitDialog.dismiss();
            limitDialog = null;
        }

        canSwipe = true;

        presenter.clearRetries();
	}

    /**
     * Polls on a Timer thread from 5 s after the start, once a second, and dismisses the dialog on
     * the handler once the connection leaves CONNECTED_AND_ENABLED or the poll budget runs out.
     * Trace: polls at 5 to 29 s count 25 down to 0, and the poll at 30 s gives up. A second call
     * while polling returns early.
     */
    private void startSuspendPolling(final BridgeRemoteConnection presenter) {
        if (suspendTimer != null)
            return;

        suspendTimer = new Timer();
        suspendCountdown = 25;
        suspendTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The state field is read directly from the Timer thread.
                if (presenter.state != RemoteConnection.ConnectionState.CONNECTED_AND_ENABLED) {
                    if (suspendTimer != null) {
                        suspendTimer.cancel();
                        suspendTimer = null;
                    }

                    suspendCountdown = 0;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (suspendDialog != null) {
                                suspendDialog.dismiss();
                                suspendDialog = null;
                            }
                        }
                    });
                }
                else if (suspendCountdown <= 0) {
                    if (suspendTimer != null) {
                        suspendTimer.cancel();
                        suspendTimer = null;
                    }

                    suspendCountdown = 0;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (suspendDialog != null) {
                                suspendDialog.dismiss();
                                suspendDialog = null;
                            }
                        }
                    });
                }
                else {
                    suspendCountdown--;
                }
            }
        }, 5000, 1000);
    }

    /**
     * The keyboard row is usable only for a WMC target whose connection is CONNECTED_AND_ENABLED;
     * otherwise it is disabled and drawn in the dimmer text color. Nothing changes before both a
     * target and a connection exist.
     */
    private void updateKeyboardButton() {
        if (selectedTarget == null || presenter == null)
            return;

        if (selectedTarget.getType() == MediaSource.SourceType.WMC && presenter.getState() == RemoteConnection.ConnectionState.CONNECTED_AND_ENABLED) {
            showKeyboardText.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));
            showKeyboardLayout.setEnabled(true);
        }
        else {
            showKeyboardText.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_5Color));
            showKeyboardLayout.setEnabled(false);
        }
    }

    /**
     * Dispatches by the connection's concrete class and ignores other classes; refreshTarget also
     * calls it to replay the current state.
     */
    @Override
    public void onStateChanged(RemoteConnection presenter, RemoteConnection.ConnectionState oldState, RemoteConnection.ConnectionState newState, String errorMessage) {
        if (isUnavailable())
            return;

        if (presenter instanceof MyMoviesRemoteConnection)
            applyWmcState((MyMoviesRemoteConnection)presenter, oldState, newState);
        else if (presenter instanceof BridgeRemoteConnection)
            applyDuneState((BridgeRemoteConnection)presenter, oldState, newState);
        else if (presenter instanceof XbmcRemoteConnection)
            applyXbmcState((XbmcRemoteConnection)presenter, oldState, newState);
    }

    /**
     * Builds a scrollable page of custom buttons inside the activity's custom buttons screen. Rows
     * are expected grouped contiguously: each change of Group starts a header and a new set of
     * rows, so a group name appearing in two separate runs gets two headers. Buttons are tagged
     * "customButton" plus their Name, which onTouch sends as the command. It then marks the remote
     * as having custom buttons and reveals the page dots.
     */
    @Override
    public void onCustomButtons(RemoteConnection presenter, ArrayList groups) {
        if (isUnavailable())
            return;

        // Kept on the fragment; the page is rebuilt from scratch on every call.
        this.groups = groups;

        LinearLayout customButtonsScreen = new LinearLayout(getActivity());
        ViewGroup.LayoutParams arlParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        customButtonsScreen.setLayoutParams(arlParams);
        customButtonsScreen.setOrientation(LinearLayout.VERTICAL);
        customButtonsScreen.setPadding(0, (int)getResources().getDimension(R.dimen.lists_divider_padding), 0, 0);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout groupLayout = null;
        TextView groupHeader = null;

        int screenWidth = 0;
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            screenWidth = MyMoviesApp.shorterSide;
        else
            screenWidth = MyMoviesApp.longerSide;

        // Sizes in px from 70 dp buttons and 10 dp gaps. Example: densityDpi 240 and width 720
        // give button 105, gap 15, cell 135, 5 columns, and sidePadding (720 - 675) / 2 = 22 to
        // center the rows.
        int buttonWidth = MyMoviesApp.densityDpi * 70 / 160;
        int paddingWidth = MyMoviesApp.densityDpi * 10 / 160;
        int columns = screenWidth / (buttonWidth + paddingWidth * 2);
        int sidePadding =  (screenWidth - (buttonWidth + paddingWidth * 2) * columns) / 2;
        String groupName = "";
        int position = 0;
        for (Object obj : groups) {
            HashMap<String,String> row = (HashMap<String,String>)obj;
            String rowGroupName = row.get("Group");
            // A new group finishes the previous group's current row with bottom padding, adds a
            // full-width header and starts a fresh row; the first row takes this path for any
            // non-empty group name.
            if (!groupName.equals(rowGroupName)) {
                if (groupLayout != null) {
                    // End all rows of old group
                    groupLayout.setPadding(sidePadding, paddingWidth, sidePadding, paddingWidth);
                    customButtonsScreen.addView(groupLayout);
                }

                groupHeader = new TextView(getActivity());
                // The header is screenWidth px wide, so it spans the page regardless of the row
                // padding.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = (int)getResources().getDimension(R.dimen.lists_divider_padding);
                groupHeader.setLayoutParams(params);
                groupHeader.setBackgroundColor(ThemeUtils.getThemeColor(getActivity(), R.attr.toolbarColor));
                groupHeader.setPadding(0, (int)getResources().getDimension(R.dimen.lists_divider_padding), 0, (int)getResources().getDimension(R.dimen.lists_divider_padding));
                groupHeader.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                groupHeader.setText(rowGroupName);
                customButtonsScreen.addView(groupHeader);

                groupName = rowGroupName;
                groupLayout = new LinearLayout(getActivity());
                ViewGroup.LayoutParams llParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                groupLayout.setLayoutParams(llParams);
                // Rows start without bottom padding; it is added only when their group ends.
                groupLayout.setPadding(sidePadding, paddingWidth, sidePadding, 0);
                groupLayout.setGravity(Gravity.CENTER_HORIZONTAL);

                position = 0;
            }

            position++;
            // After columns buttons the row is added as it is and a new row begins with this
            // button at position 1, e.g. with 5 columns the 6th button opens row two.
            if (position > columns) {
                customButtonsScreen.addView(groupLayout);

                groupLayout = new LinearLayout(getActivity());
                ViewGroup.LayoutParams llParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                groupLayout.setLayoutParams(llParams);
                groupLayout.setPadding(sidePadding, paddingWidth, sidePadding, 0);
                groupLayout.setGravity(Gravity.CENTER_HORIZONTAL);

                position = 1;
            }

            // Attached to the row, so this returns the row layout itself
            View customButtonLayout = inflater.inflate(R.layout.remote_custom_button, groupLayout);
            customButtonLayout.setPadding(paddingWidth, 0, paddingWidth, 0);
            Button customButton = (Button)customButtonLayout.findViewById(R.id.remote_custom_button);
            // The ids are cleared so the next lookups in the same row find the newly inflated
            // button and label rather than earlier ones.
            customButton.setId(View.NO_ID);
            TextView customLabel = (TextView)customButtonLayout.findViewById(R.id.remote_custom_label);
            customLabel.setId(View.NO_ID);
            // This tag is the command onTouch sends for the custom button.
            customButton.setTag("customButton" + row.get("Name"));	// Command
            customLabel.setText(row.get("Label"));
            customLabel.setTextColor(Color.WHITE);
        }
		
        // Adds the last row of the last group; nothing is added when there were no rows.
        if (groupLayout != null) {
            customButtonsScreen.addView(groupLayout);
        }

        // The target container belongs to the activity's view hierarchy, so it is found through
        // the activity; earlier custom pages are removed so repeated callbacks do not stack.
        LinearLayout customButtonsScreenMainLayout = (LinearLayout)getActivity().findViewById(R.id.custom_buttons_screen_main_layout);
        customButtonsScreenMainLayout.removeAllViews();

        // Use a scrollview in case number of rows exceeds visible space
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.addView(customButtonsScreen);
        customButtonsScreenMainLayout.addView(scrollView);

        hasCustomButtons = true;
        // On tablets or simple remotes the custom buttons form the second page and two dots show;
        // otherwise they form a third page and the third dot is looked up and shown.
        if (getActivity().getResources().getBoolean(R.bool.isTablet) || isSimpleRemote) {
            pageMark1.setVisibility(View.VISIBLE);
            pageMark2.setVisibility(View.VISIBLE);
        }
        else {
            pageMark3 = (ImageView)getActivity().findViewById(R.id.page_mark3);
            pageMark3.setVisibility(View.VISIBLE);
        }

        // The buttons are wired after they are in the hierarchy so the activity lookup finds them.
        setButtonListeners((ViewGroup) getActivity().findViewById(R.id.custom_buttons_screen));
    }

    /**
     * Asks the user whether to send the code to the Dune player; the dialog cannot be dismissed
     * without a choice. Yes sends the code, then shows the suspend dialog and starts polling; No
     * does nothing.
     */
    @Override
    public void onConnectRequested(final BridgeRemoteConnection presenter) {
        if (isUnavailable())
            return;

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.remote_control)
                .setMessage(R.string.power_dune)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        presenter.sendIrCode("BC43BF00");
                        suspendPlayer(presenter);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create()
                .show();
    }

    /**
     * Shows the given text as an error. For a MyMoviesRemoteConnection it uses an ErrorDialog
     * whose dismissal clears that connection's serverName; for other connections the activity
     * shows it.
     */
    @Override
    public void onDeviceNameChanged(final RemoteConnection presenter, String name) {
        if (isUnavailable())
            return;

        if (presenter instanceof MyMoviesRemoteConnection) {
            new ErrorDialog(getActivity(), name, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {        // Clear the server name
                    ((MyMoviesRemoteConnection)presenter).serverName = "";
                }
            });
        }
        else {
            ((MainBaseActivity)getActivity()).showErrorMessage(name);
        }
    }

    @Override
    public NavigationHelper.Screen getScreen() {
        return NavigationHelper.Screen.REMOTE;
    }
}
