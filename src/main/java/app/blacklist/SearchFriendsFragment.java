/*
 * Runs a screen that searches users by text and sends friend requests to them. The search field
 * and Search button in the action bar start a background query through CommandResponseParser. The
 * response's "users" list is parsed into SearchUser entries in users, which SearchResultsAdapter
 * renders, loading avatars on worker threads. pendingTasks records each running search and whether
 * it was cancelled from the progress dialog, so a cancelled result is dropped when it arrives. The
 * fragment listens to FriendsManager between onResume and onPause and rebinds rows when friend
 * state changes.
 */
package app.blacklist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.common.views.EditTextWithClearButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.friends.FriendsManager;
import app.image.CoverImages;
import app.params.CommandResponseParser;
import app.ui.NavigationHelper;
import app.ui.ScreenFragment;
import app.ui.ThemeUtils;
import ui.dialogs.ErrorDialog;

public class SearchFriendsFragment
		extends ScreenFragment implements FriendsManager.FriendsListener
{
	/**
	 * SearchUser entries shared by the adapter, the avatar callbacks and the FriendsManager
	 * callbacks. The background halves of the tasks never touch it, so it is only read and changed
	 * on the UI thread.
	 */
	private ArrayList users;

	private Button searchButton = null;
	private EditTextWithClearButton searchField = null;
	private ListView listView = null;
	/**
	 * Avatar edge length in pixels, read in onActivityCreated and passed as both dimensions when a
	 * row downloads its avatar.
	 */
	private int avatarSize = 0;
	private TextView promptView = null;

	private SearchResultsAdapter adapter = null;

	// Maps each running search task to whether it has been cancelled
	private HashMap pendingTasks = null;

	/**
	 * The most recently started search. The progress dialog's cancel button marks only this task
	 * in pendingTasks.
	 */
	private AsyncTask searchTask = null;

	public SearchFriendsFragment()
	{
		super();

		users = new ArrayList();
		pendingTasks = new HashMap();
		searchField = null;
	}

	@Override
	public NavigationHelper.Screen getScreen() {
		return NavigationHelper.Screen.SEARCH_FRIENDS;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		Resources r = getResources();
		// getDimension returns pixels as a float; the cast truncates any fraction.
		avatarSize = (int) r.getDimension(R.dimen.list_item_avatar_size);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootLayout = null;

		rootLayout = inflater.inflate(R.layout.search_friends_fragment, container, false);
		bindViews(rootLayout);

		return rootLayout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Recycles every avatar bitmap still held by the results and detaches the search field's
		// listeners, so neither outlives the fragment.
		clearUsers();
		if(searchField != null)
		{
			searchField.clearListeners();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pairs with addListener in onResume, so FriendsManager callbacks only reach a resumed
		// fragment.
		FriendsManager.getInstance().removeListener(this);
		if(searchField != null)
		{
			((MainBaseActivity)getActivity()).hideKeyboardFor(searchField.getEditText());
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		// The menu is rebuilt from scratch on each call, and each call creates a new search view,
		// replacing searchField and searchButton.
		menu.clear();

		View actionBarView = buildSearchActionView();

		MenuItem addFriendMenuItem = menu.add(0, R.id.action_bar_view_for_add_friends_fragment, 0, getActivity().getString(R.string.menu_Search));
		addFriendMenuItem.setActionView(actionBarView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Expanding the item, focusing the field and toggling the soft input opens the keyboard on
		// the search field right away.
		addFriendMenuItem.expandActionView();
		searchField.getEditText().requestFocus();
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onResume() {
		super.onResume();

		FriendsManager.getInstance().addListener(this);
	}

	/**
	 * Builds the action-bar view: a RelativeLayout that centres a horizontal row holding the
	 * search field and a Search button. The button stays hidden until the field has text.
	 */
	private View buildSearchActionView()
	{
		RelativeLayout layout = new RelativeLayout(getActivity());
		LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lParam.weight = 1;
		lParam.gravity = Gravity.FILL;
		layout.setLayoutParams(lParam);

		LinearLayout linearLayout = new LinearLayout(getActivity());
		RelativeLayout.LayoutParams rParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		linearLayout.setLayoutParams(rParam);
		layout.addView(linearLayout);

		searchField = new EditTextWithClearButton(getActivity());
		// A zero width with weight 1 gives the field all the row width the button does not use.
		LinearLayout.LayoutParams searchFieldParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		searchFieldParams.weight = 1;
		Resources r = getActivity().getResources();
		int padding = (int)r.getDimension(R.dimen.lists_divider_vertical_padding);
		searchFieldParams.setMargins(0, 0, padding, 0);
		searchField.setLayoutParams(searchFieldParams);
		searchField.setShapeColor(ThemeUtils.getThemeColor(getActivity(), R.attr.toolbarColor));
		searchField.setClearClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainBaseActivity)(getActivity())).showKeyboard(searchField.getEditText());
			}
		});
		searchField.getEditText().setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchField.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean returnValue = false;

				// On the keyboard's search action, empty text only hides the button and non-empty
				// text starts a search. Returning true marks the action as consumed.
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					if ( TextUtils.isEmpty(searchField.getEditText().getText()) )
					{
						searchButton.setVisibility(View.GONE);
					}
					else
						{
						startSearch();
					}

					returnValue = true;
				}

				return returnValue;
			}
		});
		searchField.getEditText().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
			}
		});

		linearLayout.addView(searchField);

		searchButton = new Button(getActivity(), null);
		LinearLayout.LayoutParams searchButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		searchButtonParams.setMargins(0, 0, padding, 0);
		searchButton.setLayoutParams(searchButtonParams);
		searchButton.setGravity(Gravity.CENTER);
		searchButton.setBackground(null);
		searchButton.setVisibility(View.GONE);
		searchButton.setText(R.string.menu_Search);
		searchButton.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// Same rule as the keyboard action, so both ways of searching behave alike.
				if ( TextUtils.isEmpty(searchField.getEditText().getText()) )
				{
					searchButton.setVisibility(View.GONE);
				}
				else
					{
					startSearch();
				}
			}
		});
		linearLayout.addView(searchButton);

		searchField.setTextWatcher(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s)
			{
				// Keeps the button's visibility tied to the text: length 0 gives GONE, and
				// anything else gives VISIBLE.
				searchButton.setVisibility((s.length() == 0) ? View.GONE : View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		} );

		return layout;
	}

	private void bindViews(View rootLayout)
	{
		promptView = (TextView)rootLayout.findViewById(R.id.search_friends_list_prompt);
		listView = (ListView)rootLayout.findViewById(R.id.search_friends_list);
	}

	private void showEmptyState()
	{
		// Shows the prompt, hides the list and detaches the adapter so no stale rows stay bound.
		promptView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		listView.setAdapter(null);
	}

	/**
	 * Shows a progress dialog with a cancel button, then creates the search task. The task is
	 * registered in pendingTasks as not cancelled before it runs. THREAD_POOL_EXECUTOR lets it run
	 * in parallel with other AsyncTasks, such as avatar loads, instead of queueing behind them.
	 */
	private void startSearch()
	{
		((MainBaseActivity)getActivity()).showProgressDialogWithButton(
				getString(R.string.wait), getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The dialog can fire after the fragment has detached, so there is no activity
				// whose dialog can be dismissed.
				if(getActivity() == null)
				{
					return;
				}

				((MainBaseActivity) getActivity()).dismissProgressDialog();

				if(pendingTasks == null)
				{
					return;
				}

				// Cancelling only sets the flag to true; the request keeps running and its result
				// is discarded on arrival. The containsKey check avoids adding an entry for a task
				// that has already finished and removed itself.
				if(pendingTasks.containsKey(searchTask))
				{
					pendingTasks.put(searchTask, true);
				}
			}
		});

		searchTask = new AsyncTask()
		{
			private StringBuffer errorMessage = new StringBuffer();
			private String query = "";

			@Override
			protected HashMap doInBackground(Object[] params)
			{
				return searchUsers((Void[])params);
			}

			@Override
			protected void onPostExecute(Object result)
			{
				showSearchResults((HashMap)result);
			}

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();

				// The query is read on the UI thread before the background step starts, so
				// doInBackground never touches the view.
				query = String.valueOf(searchField.getEditText().getText());
			}

			protected HashMap searchUsers(Void... params)
			{
				// Empty query gives a null result, which showResults treats as no matches.
				if(TextUtils.isEmpty(query))
				{
					return null;
				}

				CommandResponseParser responseParser = new CommandResponseParser();

				HashMap requestParams = new HashMap();
				// Asks for up to 15 matches for the query text. errorMessage goes to sendCommand
				// and is checked afterwards; any non-empty content takes the error path, whatever
				// the response holds.
				requestParams.put("searchstring", query);
				requestParams.put("results", "15");
				HashMap response = responseParser.sendCommand(CommandResponseParser.Command.CommandSearchUsers, requestParams, errorMessage, 30000);

				return response;
			}

			protected void showSearchResults(HashMap result)
			{
				super.onPostExecute(result);

				// A task marked cancelled removes its entry and returns without touching the
				// dialog, which the cancel handler has already dismissed. Otherwise the entry is
				// removed first, so the map does not grow with finished tasks.
				if(pendingTasks != null && pendingTasks.containsKey(this))
				{
					if((Boolean)pendingTasks.get(this))
					{
						pendingTasks.remove(this);
						return;
					}
				}

				if(pendingTasks != null)
				{
					pendingTasks.remove(this);
				}

				// A detached fragment has no activity for the dialog or views, so the result is
				// dropped.
				if(getActivity() == null)
				{
					return ;
				}

				((MainBaseActivity)getActivity()).dismissProgressDialog();

				// For example, a non-empty error message shows an ErrorDialog and leaves the
				// current list untouched.
				if(!TextUtils.isEmpty(errorMessage.toString()))
				{
					new ErrorDialog(getActivity(), errorMessage.toString());
				}
				else
					{
					showResults(result);
				}
			}
		};

		pendingTasks.put(searchTask, false);
		searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	private void showResults(HashMap result)
	{
		// The adapter is detached before clearUsers recycles the bitmaps, so the list never draws
		// from a cleared list. A null or empty response map gives the empty state.
		listView.setAdapter(null);
		clearUsers();

		if((result == null) || (result.size() == 0))
		{
			showEmptyState();
		}
		else
			{
			// A non-empty response is expected to carry a "users" list of maps. A missing key in
			// an entry leaves the SearchUser default for that field.
			ArrayList jsonResults = (ArrayList)result.get("users");
			HashMap single;
			SearchUser user;
			// The user is appended in the loop's update clause, so each entry is added only after
			// its fields are filled.
			for (Iterator<HashMap> it = jsonResults.iterator(); it.hasNext(); users.add(user))
			{
				single = it.next();
				user = new SearchUser();
				if(single.containsKey("AddAble"))
				{
					// The check ignores case: "TRUE" or "True" gives canAdd true, and any other
					// string gives false.
					user.canAdd = ((String)single.get("AddAble")).toLowerCase().equals("true");
				}
				if(single.containsKey("Name"))
				{
					user.name = (String)single.get("Name");
				}
				if(single.containsKey("UserName"))
				{
					user.userName = (String)single.get("UserName");
				}
				if(single.containsKey("Avatar"))
				{
					user.avatarUrl = (String)single.get("Avatar");
				}
			}

			if(searchField != null)
			{
				((MainBaseActivity)getActivity()).hideKeyboardFor(searchField.getEditText());
			}
			promptView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// A new adapter is made for each result set. onDataChanged and the avatar callbacks
			// refresh whichever adapter is current.
			adapter = new SearchResultsAdapter();
			listView.setAdapter(adapter);
		}
	}

	private void clearUsers()
	{
		if (users == null) {
			return;
		}

		for(Iterator<SearchUser> it = users.iterator(); it.hasNext();) {
			SearchUser user = it.next();
			// Only bitmaps not yet recycled are recycled, and each reference is nulled so no row
			// can draw a recycled bitmap.
			if((user.avatar != null) && (!user.avatar.isRecycled())) {
				user.avatar.recycle();
				user.avatar = null;
			}
		}

		users.clear();
	}

	@Override
	public int getTitleResId()
	{
		return R.string.empty_string;
	}

	/**
	 * One search result. The empty-string defaults keep setText and the equals call in
	 * onFriendRemoved working when the response omits a key. avatar is filled later by a row's
	 * download task.
	 */
	private class SearchUser
	{
		public String name = "";
		public String userName = "";
		public String avatarUrl = "";
		public Bitmap avatar = null;
		public boolean canAdd = false;
	}

	private class SearchResultsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Rows are recycled. Name, username, button handler, icon and progress state are set
			// again on every bind.
			if(convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService("layout_inflater");
				convertView = inflater.inflate(R.layout.search_friends_list_item, null);
			}

			TextView name = (TextView)convertView.findViewById(R.id.name);
			TextView userName = (TextView)convertView.findViewById(R.id.username);
			RelativeLayout addCancelButton = (RelativeLayout)convertView.findViewById(R.id.add_cancel_friend_button);
			ImageView addFriendIcon = (ImageView)convertView.findViewById(R.id.add_friend_button_icon);
			ImageView avatar = (ImageView)convertView.findViewById(R.id.avatar);
			RelativeLayout progressBar = (RelativeLayout)convertView.findViewById(R.id.adding_progress_container);

			name.setText(((SearchUser)users.get(position)).name);
			userName.setText(((SearchUser)users.get(position)).userName);

			if(((SearchUser)users.get(position)).canAdd)
			{
				// The tag carries the username, so the one shared addClickListener knows whom to
				// invite.
				addCancelButton.setOnClickListener(addClickListener);
				addCancelButton.setTag(((SearchUser)users.get(position)).userName);
				addFriendIcon.setImageDrawable(ThemeUtils.getThemeDrawable(getActivity(), R.attr.add_friend_button_icon_drawable));
			}
			else
				{
				addCancelButton.setOnClickListener(null);
				addFriendIcon.setImageDrawable(ThemeUtils.getThemeDrawable(getActivity(), R.attr.add_friend_button_icon_inactive_drawable));
			}


			// A loaded avatar is cached on its SearchUser. A bind without one starts a download,
			// and the notifyDataSetChanged after storing it makes the next bind use the cached
			// bitmap.
			if(((SearchUser)users.get(position)).avatar != null)
			{
				avatar.setImageBitmap(((SearchUser)users.get(position)).avatar);
			}
			else
			{
				if(!TextUtils.isEmpty(((SearchUser)users.get(position)).avatarUrl))
				{
					final String avatarUrl = ((SearchUser)users.get(position)).avatarUrl;
					final SearchUser boundUser = (SearchUser)users.get(position);
					AsyncTask asyncTask = new AsyncTask() {
						@Override
						protected Bitmap doInBackground(Object[] params) { return loadAvatar((Void[])params); }

						@Override
						protected void onPostExecute(Object result) { showAvatar((Bitmap)result); }

						protected Bitmap loadAvatar(Void... params)
						{
							Bitmap avatarBitmap = null;

							if(!TextUtils.isEmpty(avatarUrl))
							{
								avatarBitmap = CoverImages.downloadBitmap(avatarUrl, true, avatarSize, avatarSize);
							}

							return avatarBitmap;
						}

						protected void showAvatar(Bitmap result)
						{
							super.onPostExecute(result);

							// With the fragment detached nothing can show the bitmap, so it is
							// recycled to free its memory.
							if(getActivity() == null)
							{
								if(result != null && !result.isRecycled())
								{
									result.recycle();
								}

								return ;
							}

							// position and user were captured when the row was bound. If a new
							// search has replaced the user at that position, the bitmap has no
							// owner and is recycled instead of stored.
							if(users.size() > position && users.get(position) == boundUser)
							{
								((SearchUser)users.get(position)).avatar = result;

								// Rebinding makes every visible row pick up cached avatars.
								if(adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
							else
							{
								if(result != null && !result.isRecycled())
								{
									result.recycle();
								}
							}
						}
					};
					asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
				else
					{
					avatar.setImageBitmap(null);
				}
			}

			// While FriendsManager has a request pending for this user, a progress indicator
			// replaces the add button. onDataChanged rebinds rows so this flips when the request
			// ends.
			if(FriendsManager.getInstance().isRequestPending(((SearchUser)users.get(position)).userName))
			{
				addCancelButton.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}
			else {
				addCancelButton.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}

			return convertView;
		}
		/**
		 * Wraps the single tagged username in a list, because sendFriendRequests takes a list of
		 * names.
		 */
		private View.OnClickListener addClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				String userName = (String)v.getTag();
				ArrayList userNames = new ArrayList();
				userNames.add(userName);
				FriendsManager.getInstance().sendFriendRequests(userNames);
			}
		};
	}

	@Override
	public void onDataChanged(String action) {
		// The action string is ignored; any change just rebinds visible rows, which re-reads the
		// pending state.
		if((getActivity() == null) || (adapter == null))
		{
			return;
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onFriendAdded(String userName, String message) {
		if ((getActivity() == null) || (adapter == null))
		{
			return;
		}

		// The server's message is shown in an ErrorDialog, and the rows are rebound so the pending
		// indicator clears.
		new ErrorDialog(getActivity(), message);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onFriendRemoved(String userName) {
		// Sets canAdd to false on the first user whose userName matches, then rebinds, which gives
		// that row the inactive icon and no click handler. Without an adapter nothing is shown, so
		// nothing is updated.
		if((users != null) && (adapter != null))
		{
			for(Iterator it = users.iterator(); it.hasNext();)
			{
				SearchUser user = (SearchUser)it.next();
				if(user.userName.equals(userName))
				{
					user.canAdd = false;
					break;
				}

			}
			adapter.notifyDataSetChanged();
		}
		else
			{
			return;
		}
	}
}
