/*
 * Turns the screen into a remote touchpad and keyboard. Touches on the pad area become relative
 * mouse moves, two-finger drags become wheel steps, and touches on the two button areas become
 * left or right press and release commands. Every action is built as a string map and passed to
 * sendCommand, which adds the target address and port and sends it asynchronously. With
 * tap-to-click on, a quick tap starts a Timer whose ticks drive tapState through a left click or a
 * double click. A screen wake lock is held from onResume to onPause, and typing arrives through a
 * one-character EditText whose text changes become key commands.
 */
package remote.mouse;

import app.params.RemoteCommandClient;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import app.ui.ScreenFragment;
import app.ui.NavigationHelper.Screen;
import app.ui.ThemeUtils;
import settings.AppSettings;

public class MouseKeyboardFragment extends ScreenFragment {
	private PowerManager.WakeLock wakeLock;
	
	/**
	 * Last pointer position in view coordinates; during a two-finger scroll lastY holds the
	 * average y of both pointers, and handleMultiTouchMove overwrites both with the second
	 * pointer's position.
	 */
	private float lastX;
	private float lastY;
	/**
	 * Pointer count of the previous event; movement is only measured when the count matches the
	 * previous one, so adding or lifting a finger does not make the cursor jump.
	 */
	private int lastPointerCount = 0;
	private FrameLayout leftButtonLayout;
	private FrameLayout rightButtonLayout;
	private boolean multiTouchSupported;
	private String serverIp;
	private EditText editText;
	private boolean tapToClick;
	private boolean invertScroll;
	private int tapSpeed;
	private int mouseSensitivity;
	private double mouseAccelExponent;
	private int scrollSpeed;
	private float scrollThreshold;
	/**
	 * Set and cancelled both from the touch thread and from timer threads, which is why the tap
	 * logic locks on this fragment.
	 */
	private Timer tapTimer;
	/**
	 * Time in milliseconds of the last down or quick tap; 0 means no tap is being timed.
	 */
	private long lastTapTime = 0;
	private int tapState = 0; // 0 = idle, 1 = left button held after a tap, 2 = touched again after a tap, 3-4 = double click in progress, 5 = right button awaiting release
	/**
	 * Created when the fragment is constructed; button background updates are posted through it
	 * because presses and releases can also come from Timer threads.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Vertical distance summed since the last wheel step; cleared on down and up so each gesture
	 * starts from zero.
	 */
	private float scrollAccumulator = 0.0f;
	private int scrollCount = 0;
	private boolean scrolledSinceDown = false;
	
	public MouseKeyboardFragment() {
	}
	
	@Override
	public int getTitleResId() {
		return R.string.keyboard_mouse;
	}
	
	@Override
	public Screen getScreen() {
		return Screen.REMOTE_MOUSE_AND_KEYBOARD;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// Must run before the derived values below, which read mouseSensitivity and scrollSpeed.
		loadSettings();

		// The null check means the wake lock and the derived values are only set up the first time
		// onCreate runs on this instance.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager)getActivity().getApplicationContext().getSystemService(
					Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "RemoteDroid");

			multiTouchSupported = TouchEvents.isMultiTouchSupported();

			// Exponent of the pointer acceleration curve
			mouseAccelExponent = 1.0 + (double)mouseSensitivity / 100;

			// Higher scroll speed gives a lower threshold: 45 at speed 0, 6 at speed 100
			scrollThreshold = 6 + (float)(100 - scrollSpeed) * 39 / 100;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pad_layout, container, false);
		initTouchPad(view);
		initLeftButton(view);
		initRightButton(view);

		initKeyboard(view);

		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Pairs with the acquire in onResume, so the screen is only kept bright while the pad is
		// visible.
		wakeLock.release();
		// Hide the keyboard
		((MainBaseActivity)getActivity()).hideKeyboardFor(editText);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		
		menu.add(0, R.id.action_bar_btn_settings, 0, getActivity().getString(
				R.string.settings)).setIcon(R.drawable.ic_menu_mouse_set).setOnMenuItemClickListener(
				new SettingsMenuItemListener()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		wakeLock.acquire();
	}
	
	private void initKeyboard(View view) {
		editText = (EditText)view.findViewById(R.id.edit);
		editText.setInputType(InputType.TYPE_NULL); // The soft keyboard sends raw key events
		editText.setText("a"); // We put some text in our control so the backspace key is always triggered on empty input
		// The caret goes after the placeholder so a backspace deletes it and typed characters are
		// appended after it.
		editText.setSelection(1);
		editText.addTextChangedListener(keyboardTextWatcher);

		Button keyboardButton = (Button)view.findViewById(R.id.flKeyboardButton);
		keyboardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggle keyboard
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

				// toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown;
				// focusing editText makes the typed input reach keyboardTextWatcher.
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				editText.requestFocus();
			}
		});
	}

	private void initLeftButton(View view) {
		FrameLayout leftButtonLayout = (FrameLayout)view.findViewById(R.id.flLeftButton);
		leftButtonLayout.setLayoutParams(leftButtonLayout.getLayoutParams());
		leftButtonLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return onLeftButtonTouch(event);
			}
		});

		this.leftButtonLayout = leftButtonLayout;
	}
	
	private void initRightButton(View view) {
		FrameLayout rightButtonLayout = (FrameLayout)view.findViewById(R.id.flRightButton);
		rightButtonLayout.setLayoutParams(rightButtonLayout.getLayoutParams());
		rightButtonLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return onRightButtonTouch(event);
			}
		});

		this.rightButtonLayout = rightButtonLayout;
	}
	
	private void initTouchPad(View view) {
		FrameLayout tp = (FrameLayout)view.findViewById(R.id.flTouchPad);
		tp.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return onTouchPadTouch(event);
			}
		});
	}
	
	/**
	 * Each event sets distances and a mode, and the dispatch at the end sends a wheel step or a
	 * mouse move. Returning true keeps the pad receiving the rest of the gesture.
	 */
	private boolean onTouchPadTouch(MotionEvent event) {
		float distanceX = 0;
		float distanceY = 0;
		int wheelDirection = 0;
		// Without multitouch support every event counts as one pointer, so the two-finger scroll
		// branch is never taken.
		int pointerCount = multiTouchSupported ? TouchEvents.getPointerCount(event) : 1;
		int mode = 0; // 1 = up, 2 = move, -1 = wheel

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			scrollAccumulator = 0;

			// From idle, a down only starts timing. In state 1 the left button is still down from
			// a tap, so cancelling the pending release and moving to state 2 lets this touch
			// become a drag or the second tap of a double click.
			if (tapToClick && pointerCount == 1) {
				synchronized (this) {
					if (tapState == 0) {
						lastTapTime = System.currentTimeMillis();
					} else if (tapState == 1 && tapTimer != null) {
						tapTimer.cancel();
						tapTimer = null;
						tapState = 2;
						lastTapTime = System.currentTimeMillis();
					}
				}
			}

			lastX = event.getX();
			lastY = event.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			if (pointerCount == 1) {
				if (lastPointerCount == 1) { // Last time only one pointer - move mouse
					distanceX = event.getX() - lastX;
					distanceY = event.getY() - lastY;
				}

				// Updated even when the pointer count changed, so the next move is measured from
				// here.
				lastX = event.getX();
				lastY = event.getY();

				mode = 2;
			} else if (pointerCount == 2) { // Scrolling
				// Use y coordinate of first pointer
				int idx = TouchEvents.getPointerIndex(event, 0);
				float y1 = TouchEvents.getY(event, idx);

				float y = 0;
				if (lastPointerCount == 2) {
					// Last time two pointers - use average y coordinate
					idx = TouchEvents.getPointerIndex(event, 1);
					y = (y1 + TouchEvents.getY(event, idx)) / 2;

					distanceY = y - lastY;
				} else {
					distanceY = y1 - lastY;

					idx = TouchEvents.getPointerIndex(event, 1);
					y = (y1 + TouchEvents.getY(event, idx)) / 2;
				}

				lastY = y;

				mode = -1;
			}

			break;

		case MotionEvent.ACTION_UP:
			final int LEFT_TAP_END_TAP_SPEED = 10;

			// Consider the whole tap finished when pointer up
			if (tapToClick && pointerCount == 1) {
				long tapTime = System.currentTimeMillis();

				// check the tap happened within acceptable interval
				if (tapTime - lastTapTime > tapSpeed) { // too long - a drag
					lastTapTime = 0;

					if (tapState == 2) { // just ended a drag, send left - up
						tapState = 0;
						lastTapTime = 0;
						sendLeftRelease();
					}
				} else {
					// Fast tap
					if (tapState == 0) { // regular single tap
						// The fixed-rate timer with delay 0 ticks at once, pressing the left
						// button and entering state 1; the next tick, tapSpeed ms later, releases
						// it unless a new down cancels the timer first.
						lastTapTime = tapTime;
						tapTimer = new Timer();
						tapTimer.scheduleAtFixedRate(new TimerTask() {
							@Override
							public void run() {
								onTapTimerTick();
							}
						}, 0, tapSpeed);
					} else if (tapState == 2) { // second tap - finish with a double click
						// In state 2 the left button is still down; ticks every 10 ms release it,
						// press it again and release it, so the host sees a double click.
						tapTimer = new Timer();
						tapTimer.scheduleAtFixedRate(new TimerTask() {
							@Override
							public void run() {
								advanceTapSequence();
							}
						}, 0, LEFT_TAP_END_TAP_SPEED);
					}
				}
			}

			scrollAccumulator = 0;
			scrolledSinceDown = false;
			mode = 1;
			break;
		}

		if (mode == -1) { // Wheel
			// Only one wheel step is sent per event, however large the move. With threshold 25.5,
			// moves of 10, 10 and 10 reach 30 on the third event, send direction 1 and reset the
			// sum.
			float absY = scrollAccumulator += distanceY;

			// Check if beyond threshold
			if (Math.abs(absY) > scrollThreshold) {
				wheelDirection = absY > 0 ? 1 : -1;
				if (invertScroll) {
					wheelDirection = -wheelDirection;
				}
				scrollAccumulator = 0;
			}

			if (scrolledSinceDown) {
				scrollCount++;
				scrolledSinceDown = true;
			} else {
				scrollCount = 0;
				scrolledSinceDown = true;
			}
		}

		// A one-pointer move after a change in pointer count still sends a move with zero
		// distance.
		if (mode == -1 && wheelDirection != 0) {
			sendWheel(wheelDirection);
		} else if (mode == 2) {
			sendMouseMove(distanceX, distanceY);
		}

		// handleMultiTouchMove also writes this field, so the pad and the buttons share it.
		lastPointerCount = pointerCount;

		return true;
	}
	
	/**
	 * While a button is held, moves with a second pointer steer the cursor, which lets the user
	 * drag.
	 */
	private boolean onLeftButtonTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			sendLeftPress();
			break;

		case MotionEvent.ACTION_UP:
			sendLeftRelease();
			break;

		case MotionEvent.ACTION_MOVE:
			handleMultiTouchMove(event);
			break;
		}
		return true;
	}

	/**
	 * Follows the second pointer. The first event with two pointers only seeds lastX and lastY,
	 * and later ones send the difference through the same acceleration as the pad.
	 */
	private void handleMultiTouchMove(MotionEvent event) {
		if (!multiTouchSupported) {
			return;
		}

		int pointerCount = TouchEvents.getPointerCount(event);

		if (pointerCount == 2) { // Move mouse
			int idx = TouchEvents.getPointerIndex(event, 1);
			float x = TouchEvents.getX(event, idx);
			float y = TouchEvents.getY(event, idx);

			if (lastPointerCount == 2) {
				sendMouseMove(x - lastX, y - lastY);
			}

			lastX = x;
			lastY = y;
		}

		lastPointerCount = pointerCount;
	}

	private boolean onRightButtonTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			sendRightPress();
			break;

		case MotionEvent.ACTION_UP:
			sendRightClickUp();
			break;

		case MotionEvent.ACTION_MOVE:
			handleMultiTouchMove(event);
			break;
		}
		return true;
	}

	/**
	 * Each click command carries both down and up flags; the background change is posted to the
	 * handler rather than applied directly.
	 */
	private void sendRightPress() {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("command", "MouseClick");
		data.put("button", "right");
		data.put("down", "true");
		data.put("up", "false");
		sendCommand(data);

		handler.post(rightButtonPressedTask);
	}

	private void sendRightClickUp() {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("command", "MouseClick");
		data.put("button", "right");
		data.put("down", "false");
		data.put("up", "true");
		sendCommand(data);

		handler.post(rightButtonReleasedTask);
	}

	/**
	 * Synchronized because tap timer threads and the touch thread both call it, sharing one
	 * monitor with onTapTimerTick and the lock in onTouchPadTouch.
	 */
	private synchronized void sendLeftPress() {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("command", "MouseClick");
		data.put("button", "left");
		data.put("down", "true");
		data.put("up", "false");
		sendCommand(data);

		handler.post(leftButtonPressedTask);
	}

	private synchronized void sendLeftRelease() {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("command", "MouseClick");
		data.put("button", "left");
		data.put("down", "false");
		data.put("up", "true");
		sendCommand(data);

		handler.post(leftButtonReleasedTask);
	}
	
	
	/**
	 * Moves states 2, 3, 4 and back to 0 over three ticks, sending release, press and release,
	 * then cancels its own timer.
	 */
	private void advanceTapSequence() {
		// Called every 10 ms by the tap timer to finish a double click
		final int LEFT_TAP_STATE_DRAG_AWAITING_DOWN = 2;
		final int LEFT_TAP_DRAG_AWAITING_UP = 4;
		final int LEFT_TAP_DRAG_AWAITING_UP_AFTER_WAITING_DOWN = 3;

		if (tapState == LEFT_TAP_STATE_DRAG_AWAITING_DOWN) {
			sendLeftRelease();
			lastTapTime = 0;
			tapState = LEFT_TAP_DRAG_AWAITING_UP_AFTER_WAITING_DOWN;
		} else if (tapState == LEFT_TAP_DRAG_AWAITING_UP_AFTER_WAITING_DOWN) {
			sendLeftPress();
			tapState = LEFT_TAP_DRAG_AWAITING_UP;
		} else if (tapState == LEFT_TAP_DRAG_AWAITING_UP) {
			sendLeftRelease();
			tapState = 0;
			tapTimer.cancel();
			tapTimer = null;
		}
	}
	
	/**
	 * A tap runs over two ticks: the first presses the left button, and the second, tapSpeed ms
	 * later, releases it and stops the timer. State 5 instead ends a right-button press.
	 */
	private synchronized void onTapTimerTick() {

		if (tapState == 0) { // First tick: press the left button
			tapState = 1;
			sendLeftPress();
		} else if (tapState == 1) { // Expiry
			sendLeftRelease();
			tapState = 0;
			lastTapTime = 0;
			if (tapTimer != null) {
				tapTimer.cancel();
				tapTimer = null;
			}
		} else if (tapState == 5) { // Right sequence
			sendRightClickUp();
			tapState = 0;
			lastTapTime = 0;
			if (tapTimer != null) {
				tapTimer.cancel();
				tapTimer = null;
			}
		}
	}
	
	/**
	 * The drawable is looked up through a theme attribute, so the button's look follows the
	 * current theme.
	 */
	private void setButtonPressed(FrameLayout buttonLayout) {
		Drawable drawable = ThemeUtils.getThemeDrawable(getActivity(), R.attr.touchpad_emulator_button_pressed_drawable);
		buttonLayout.setBackground(drawable);
	}

	private void setButtonReleased(FrameLayout buttonLayout) {
		Drawable drawable = ThemeUtils.getThemeDrawable(getActivity(), R.attr.touchpad_emulator_button_unpressed_drawable);
		buttonLayout.setBackground(drawable);
	}

	/**
	 * These tasks run on the handler's thread, so views are only touched from there even when
	 * Timer threads trigger a press or release.
	 */
	private Runnable leftButtonPressedTask = new Runnable() {
		@Override
		public void run() {
			setButtonPressed(leftButtonLayout);
		}
	};

	private Runnable leftButtonReleasedTask = new Runnable() {
		@Override
		public void run() {
			setButtonReleased(leftButtonLayout);
		}
	};

	private Runnable rightButtonPressedTask = new Runnable() {
		@Override
		public void run() {
			setButtonPressed(rightButtonLayout);
		}
	};

	private Runnable rightButtonReleasedTask = new Runnable() {
		@Override
		public void run() {
			setButtonReleased(rightButtonLayout);
		}
	};

	/**
	 * The IP argument must be present when onCreate runs. Defaults are tap-to-click off, 100 ms
	 * tap speed and sensitivity 25, while invertScroll and scrollSpeed are fixed.
	 */
	private void loadSettings() {
		serverIp = getArguments().getString("IP");

		AppSettings settings = AppSettings.instance;
		tapToClick = settings.getPreferences().getBoolean("TapToClick", false);
		tapSpeed = settings.getPreferences().getInt("TapSpeed", 100);
		mouseSensitivity = settings.getPreferences().getInt("MouseSensitivity", 25);
		invertScroll = false;
		scrollSpeed = 50;
	}
	
	/**
	 * The sign is kept apart as plus or minus 1 because pow of a negative base with a fractional
	 * exponent is NaN. With exponent 1.25, a distance of -8 becomes 8^1.25 ≈ 13.45, which rounds
	 * to -13.
	 */
	private void sendMouseMove(float distanceX, float distanceY) {
		float xDir = distanceX == 0 ? 1 : distanceX / Math.abs(distanceX);
		float yDir = distanceY == 0 ? 1 : distanceY / Math.abs(distanceY);
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("command", "MouseMove");
		data.put("x", "" + Math.round(Math.pow(Math.abs(distanceX), mouseAccelExponent) * xDir));
		data.put("y", "" + Math.round(Math.pow(Math.abs(distanceY), mouseAccelExponent) * yDir));
		sendCommand(data);
	}

	private void sendWheel(int direction) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("command", "Wheel");
		data.put("dir", "" + direction);
		sendCommand(data);
	}
	
	/**
	 * A typed character goes as a typekey command with the character, while backspace goes as a
	 * sendkey command with the key name.
	 */
	private void sendKey(String key) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("key", key);
		data.put("command", "typekey");
		sendCommand(data);
	}
	
	private void sendBackspace() {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("key", "Backspace");
		data.put("command", "sendkey");
		sendCommand(data);
	}
	
	/**
	 * Adds the target to the caller's map, then uses a new client with the fixed port 51414 for
	 * each command.
	 */
	private void sendCommand(HashMap<String, String> data) {
		data.put("ip", serverIp);
		data.put("port", "51414");
		RemoteCommandClient client = new RemoteCommandClient();
		client.sendAsync(data);
	}
	
	private TextWatcher keyboardTextWatcher = new TextWatcher() {
		// Flips on every onTextChanged call, so every second call is ignored.
		private boolean processing = false;

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				// Skip every other call: the reset below triggers this method again
				if (!(processing = !processing)) {
					return;
				}

				// A positive count means characters were inserted; a count of zero means the
				// placeholder was deleted, which stands for backspace.
				if (count > 0) {
					sendKey(String.valueOf(s.charAt(count)));
				} else {
					sendBackspace();
				}

				// Putting the placeholder back keeps a character to delete for the next backspace;
				// this reset fires onTextChanged again, and the toggle skips that call.
				editText.setText("a");
				editText.setSelection(1);
			} catch (Exception e) {
			}
		}

		public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * Opens the mouse and keyboard settings screen from the action bar item added in
	 * onPrepareOptionsMenu.
	 */
	private class SettingsMenuItemListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem menuitem) {
			((MainBaseActivity)getActivity()).openFragment(Screen.REMOTE_MOUSE_AND_KEYBOARD_SETTINGS);
			return true;
		}
	}
}
