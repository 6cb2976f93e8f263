/*
 * Shows a read-only property table for one server item (a movie disc copy, a music disc copy, a
 * monitoring entry or a video conversion) and a thumbnail when one arrives. The item id and an
 * item-type ordinal come from the fragment arguments; onCreate asks the server for the item's
 * details, and onCommandResult picks the renderer that matches the type. Each renderer turns the
 * server's numeric code strings into localized text and appends one key/value row per field. Every
 * renderer except the video-converter one then requests the thumbnail, which onThumbnailLoaded
 * shows. The type is stored once and then drives the details command, the renderer and the
 * thumbnail command.
 */
package app.alvato;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

import app.params.ServerCommandClient;
import app.params.ServerCommandClient.ConnectionState;
import app.params.ServerCommandClient.ServerCommand;
import app.ui.NavigationHelper;
import app.ui.ScreenFragment;
import ui.dialogs.ErrorDialog;

public class ServerItemPropertiesFragment extends ScreenFragment implements ServerCommandClient.CommandListener, ServerCommandClient.ThumbnailListener {
	// ################
	// ##### VARS #####
	// ################
	private String itemId = "";
	/**
	 * UNDEFINED until onCreate decodes the "item_type" argument; loadItemDetails and
	 * onCommandResult both switch on this field.
	 */
	private NavigationHelper.Screen itemType = NavigationHelper.Screen.UNDEFINED;
	
	
	// ###############################
	// ##### IMPLEMENTED METHODS #####
	// ###############################
	@Override
	public int getTitleResId() {
		return R.string.properties;
	}
	
	@Override
	public NavigationHelper.Screen getScreen() {
		return NavigationHelper.Screen.SERVER_ITEM_PROPERTIES;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((MainBaseActivity) getActivity()).showWaitDialog();
		setHasOptionsMenu(true);
		// Both fields must be assigned before loadItemDetails runs, because that method switches
		// on the itemType field rather than on a parameter.
		itemId = getArguments().getString("id");
		itemType = NavigationHelper.Screen.fromOrdinal(getArguments().getInt("item_type"));
		// The reply comes back through onCommandResult, which finds the table via the activity, so
		// the layout from onCreateView must be attached by the time the result is handled.
		loadItemDetails(itemId);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.whs_properties, container, false);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt from scratch on each prepare, so the report item is never added
		// twice.
		menu.clear();
		
		// The report action appears only when the caller passed "report_undefined_disc" as true; a
		// missing key counts as false.
		boolean reportUndefinedDisc = getArguments().containsKey("report_undefined_disc") && getArguments().getBoolean("report_undefined_disc");
		
		if (reportUndefinedDisc) {
			menu.add(Menu.NONE, R.id.menu_report_unidentified_disc, 0, getActivity().getString(R.string.report_unidentified_disc)).setIcon(android.R.drawable.ic_menu_edit).setOnMenuItemClickListener(new ReportUnidentifiedClickListener()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	
	// #############################
	// ##### METHODS (PRIVATE) #####
	// #############################
	private TableRow createPropertyRow(int keySourceId, String value) {
		return createPropertyRowWithIcon(keySourceId, value, 0);
	}
	
	private TableRow createPropertyRowWithIcon(int keySourceId, String value, int iconSourceId) {
		// Density converts the fixed icon sizes from dp to pixels, e.g. at density 2.0 the 20 dp
		// icon becomes 40 px and its left padding 10 px.
		float scale = getResources().getDisplayMetrics().density;
		float spaceHorinzontalPx = getActivity().getResources().getDimension(R.dimen.lists_divider_padding);
		float spaceVerticalPx = getActivity().getResources().getDimension(R.dimen.lists_divider_vertical_padding);
		
		
		TableRow row = new TableRow(getActivity());
		row.setPadding(0, (int) spaceVerticalPx, 0, (int) spaceVerticalPx);
		
		TextView keyView = new TextView(getActivity());
		keyView.setTextAppearance(getActivity(), R.style.ServerItemPropertyText_Key);
		keyView.setText(keySourceId);
		row.addView(keyView);
		
		TextView valueView = new TextView(getActivity());
		valueView.setPadding((int) spaceHorinzontalPx, 0, 0, 0);
		// TextUtils.isEmpty covers both null and "", so a field absent from the server map still
		// gets the unspecified-value style.
		valueView.setTextAppearance(getActivity(), TextUtils.isEmpty(value) ? R.style.ServerItemPropertyText_UnspecifiedValue : R.style.ServerItemPropertyText_Value);
		// With no text, the TextView shows this hint, so missing or blanked fields read as "no
		// info" instead of an empty cell.
		valueView.setHint(R.string.no_info);
		valueView.setText(value);
		
		// An icon id of 0 means no icon, so the value view goes straight into the row;
		// createPropertyRow always takes this path.
		if (iconSourceId == 0) {
			row.addView(valueView);
		} else {
			LinearLayout valueLayout = new LinearLayout(getActivity());
			valueLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams valueIconParams = new LinearLayout.LayoutParams((int) (20 * scale), (int) (20 * scale));
			valueIconParams.gravity = Gravity.CENTER_VERTICAL;
			ImageView valueIcon = new ImageView(getActivity());
			valueIcon.setLayoutParams(valueIconParams);
			valueIcon.setPadding((int) (5 * scale), 0, 0, 0);
			valueIcon.setImageResource(iconSourceId);
			
			valueLayout.addView(valueIcon);
			valueLayout.addView(valueView);
			
			row.addView(valueLayout);
		}
		
		
		return row;
	}
	
	private void loadThumbnail(String itemId, NavigationHelper.Screen itemType) {
		// No command listener is given because the thumbnail reply goes to the ThumbnailListener
		// passed to requestThumbnail below.
		ServerCommandClient client = new ServerCommandClient(null);
		ServerCommand command;
		
		switch (itemType) {
			case MUSIC_DISC_COPIER:
				command = ServerCommand.CommandMusicAlvaToItemThumbnail;
				break;
			case MONITORING:
				command = ServerCommand.CommandMonitoringItemThumbnail;
				break;
			// Of the callers shown, only the movie disc copier renderer reaches this branch; the
			// video-converter renderer never requests a thumbnail.
			default:
				command = ServerCommand.CommandMovieAlvaToItemThumbnail;
				break;
		}
		
		client.requestThumbnail(itemId, command, this);
	}
	
	private void loadItemDetails(String itemId) {
		// This fragment is the listener, so the server reply is delivered to onCommandResult or
		// onError.
		ServerCommandClient client = new ServerCommandClient(this);
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("id", itemId);
		ServerCommand command;
		
		switch (itemType) {
			case MUSIC_DISC_COPIER:
				command = ServerCommand.CommandMusicAlvaToItemDetails;
				break;
			case MONITORING:
				command = ServerCommand.CommandMonitoringItemDetails;
				break;
			case VIDEO_CONVERTER:
				command = ServerCommand.CommandVideoConverterItemDetails;
				break;
			// UNDEFINED and any other type fall back to the movie details command, yet
			// onCommandResult renders nothing for those types.
			default:
				command = ServerCommand.CommandMovieAlvaToItemDetails;
				break;
		}
		
		client.sendCommand(command, parameters);
	}
	
	private void showMonitoringDetails(HashMap<String, String> monitoringDetails) {
		String title = monitoringDetails.get("Title");
		String date = monitoringDetails.get("Date");
		String barcode = monitoringDetails.get("Barcode");
		String country = monitoringDetails.get("Country");
		String path = monitoringDetails.get("Path");
		String discName = monitoringDetails.get("DiscName");
		String identificationType = monitoringDetails.get("IdentificationType");
		String addedType = monitoringDetails.get("AddedType");
		
		// Both -1 and 0 mean not identified here; any code outside -1 to 6, or a missing one,
		// shows as "-".
		if ("-1".equals(identificationType) || "0".equals(identificationType)) {
			identificationType = getString(R.string.not_identified);
		} else if ("1".equals(identificationType)) {
			identificationType = getString(R.string.disc_id);
		} else if ("2".equals(identificationType)) {
			identificationType = getString(R.string.online_id);
		} else if ("3".equals(identificationType)) {
			identificationType = getString(R.string.folder_name);
		} else if ("4".equals(identificationType)) {
			identificationType = getString(R.string.data_in_folder);
		} else if ("5".equals(identificationType)) {
			identificationType = getString(R.string.without_data);
		} else if ("6".equals(identificationType)) {
			identificationType = getString(R.string.imdb_id);
		} else {
			identificationType = "-";
		}
		
		// Only codes 1 and 2 are translated; any other value, including null, is shown as
		// received.
		if ("1".equals(addedType)) {
			addedType = getString(R.string.created_new_title);
		} else if ("2".equals(addedType)) {
			addedType = getString(R.string.added_to_existing_title);
		}
		
		
		// Rows are appended, and nothing clears the table first, so a second result for the same
		// item would add a second set of rows.
		TableLayout table = (TableLayout) getActivity().findViewById(R.id.tl_details);
		table.addView(createPropertyRow(R.string.path, path));
		table.addView(createPropertyRow(R.string.title, title));
		table.addView(createPropertyRow(R.string.details_barcode, barcode));
		table.addView(createPropertyRow(R.string.details_country, country));
		table.addView(createPropertyRow(R.string.disc_name, discName));
		table.addView(createPropertyRow(R.string.identification, identificationType));
		table.addView(createPropertyRow(R.string.added, addedType));
		table.addView(createPropertyRow(R.string.date, date));
		
		// The thumbnail is requested only after the details are drawn, so the image can never
		// appear before the table.
		loadThumbnail(itemId, itemType);
	}
	
	private void showMovieDiscCopierDetails(HashMap<String, String> copyDetails) {
		String discName = copyDetails.get("DiscName");
		String barcode = copyDetails.get("Barcode");
		String country = copyDetails.get("Country");
		String title = copyDetails.get("Title");
		String type = copyDetails.get("Type");
		String started = copyDetails.get("Started");
		String ended = copyDetails.get("Ended");
		String status = copyDetails.get("Status");
		String progress = copyDetails.get("Progress");
		String path = copyDetails.get("Path");
		String label = copyDetails.get("Label");
		String details = copyDetails.get("Details");
		String identificationType = copyDetails.get("IdentificationType");
		String addedType = copyDetails.get("AddedType");
		
		// Unlike the monitoring mapping, only -1, 1 and 2 are known here, so 0 and every other
		// code show as "-".
		identificationType = "-1".equals(identificationType) ? getString(R.string.not_identified) : ("1".equals(identificationType) ? getString(R.string.original_disc_id) : ("2".equals(identificationType) ? getString(R.string.online_id) : "-"));
		addedType = "1".equals(addedType) ? getString(R.string.created_new_title) : ("2".equals(addedType) ? getString(R.string.added_to_existing_title) : addedType);
		
		// Stays 0 for any unknown status code, which makes the status row fall back to plain text
		// without a bullet.
		int statusIconResId = 0;
		
		// Status -1 gives a red bullet, 0 a green one and 1 a gray one; any other code is shown
		// unchanged with no icon.
		if ("-1".equals(status)) {
			status = getString(R.string.failed);
			statusIconResId = R.drawable.bullet_red;
		} else if ("0".equals(status)) {
			status = getString(R.string.done);
			statusIconResId = R.drawable.bullet_green;
		} else if ("1".equals(status)) {
			status = getString(R.string.copying);
			statusIconResId = R.drawable.bullet_gray;
		}
		
		
		TableLayout table = (TableLayout) getActivity().findViewById(R.id.tl_details);
		table.addView(createPropertyRow(R.string.title, title));
		table.addView(createPropertyRow(R.string.type, type));
		table.addView(createPropertyRow(R.string.details_country, country));
		table.addView(createPropertyRow(R.string.details_barcode, barcode));
		table.addView(createPropertyRow(R.string.disc_label, label));
		table.addView(createPropertyRow(R.string.disc_name, discName));
		table.addView(createPropertyRow(R.string.identification, identificationType));
		table.addView(createPropertyRow(R.string.added, addedType));
		table.addView(createPropertyRow(R.string.started, started));
		table.addView(createPropertyRow(R.string.ended, ended));
		table.addView(createPropertyRowWithIcon(R.string.status, status, statusIconResId));
		
		// The progress row is dropped once the copy reports exactly "100"; for example "42" is
		// shown as "42 %".
		if (!"100".equals(progress)) {
			table.addView(createPropertyRow(R.string.progress, progress + " %"));
		}
		
		table.addView(createPropertyRow(R.string.path, path));
		table.addView(createPropertyRow(R.string.details, details));		
		
		loadThumbnail(itemId, itemType);
	}
	
	private void showMusicDiscCopierDetails(HashMap<String, String> copyDetails) {
		String artist = copyDetails.get("Artist");
		String album = copyDetails.get("Album");
		String totalTracks = copyDetails.get("TotalTracks");
		String sourceDrive = copyDetails.get("SourceDrive");
		String path = copyDetails.get("Path");
		String started = copyDetails.get("Started");
		String ended = copyDetails.get("Ended");
		String details = copyDetails.get("Details");
		
		String status = copyDetails.get("Status");
		int statusIconResId = 0;
		
		// The music copier has more states than the movie copier; codes 3 and 4 both show as
		// waiting with a yellow bullet.
		if ("-2".equals(status)) {
			status = getString(R.string.cancelled_by_user);
			statusIconResId = R.drawable.bullet_red;
		} else if ("-1".equals(status)) {
			status = getString(R.string.failed);
			statusIconResId = R.drawable.bullet_red;
		} else if ("0".equals(status)) {
			status = getString(R.string.done);
			statusIconResId = R.drawable.bullet_green;
		} else if ("1".equals(status)) {
			status = getString(R.string.copying);
			statusIconResId = R.drawable.bullet_gray;
		} else if ("2".equals(status)) {
			status = getString(R.string.partly_done);
			statusIconResId = R.drawable.bullet_yellow;
		} else if ("3".equals(status)) {
			status = getString(R.string.waiting2);
			statusIconResId = R.drawable.bullet_yellow;
		} else if ("4".equals(status)) {
			status = getString(R.string.waiting2);
			statusIconResId = R.drawable.bullet_yellow;
		} else if ("5".equals(status)) {
			status = getString(R.string.converting);
			statusIconResId = R.drawable.bullet_yellow;
		}
		
		
		// Rows appear in this order regardless of the order of keys in the server map.
		TableLayout table = (TableLayout) getActivity().findViewById(R.id.tl_details);
		table.addView(createPropertyRow(R.string.artist, artist));
		table.addView(createPropertyRow(R.string.album, album));
		table.addView(createPropertyRow(R.string.tracks, totalTracks));
		table.addView(createPropertyRow(R.string.started, started));
		table.addView(createPropertyRow(R.string.ended, ended));
		table.addView(createPropertyRowWithIcon(R.string.status, status, statusIconResId));
		table.addView(createPropertyRow(R.string.drive, sourceDrive));
		table.addView(createPropertyRow(R.string.path, path));
		table.addView(createPropertyRow(R.string.details, details));
		
		loadThumbnail(itemId, itemType);
	}
	
	private void showVideoConverterDetails(HashMap<String, String> copyDetails) {
		String title = copyDetails.get("Title");
		String added = copyDetails.get("Added");
		String ended = copyDetails.get("Ended");
		String profile = copyDetails.get("Profile");
		String status = copyDetails.get("Status");
		String priority = copyDetails.get("Priority");
		String source = copyDetails.get("Source");
		String sourceType = copyDetails.get("SourceType");
		String destinationPath = copyDetails.get("DestinationPath");
		String details = copyDetails.get("Details");
		
		int statusIconResId = 0;
		
		// The codes differ from the copiers' codes: here 0 means waiting and 2 means done, so the
		// mappings cannot be shared.
		if ("-1".equals(status)) {
			status = getString(R.string.failed);
			statusIconResId = R.drawable.bullet_red;
		} else if ("0".equals(status)) {
			status = getString(R.string.waiting2);
			statusIconResId = R.drawable.bullet_gray;
		} else if ("1".equals(status)) {
			status = getString(R.string.running);
			statusIconResId = R.drawable.bullet_gray;
		} else if ("2".equals(status)) {
			status = getString(R.string.done);
			statusIconResId = R.drawable.bullet_green;
		} else if ("3".equals(status)) {
			status = getString(R.string.cancelled);
			statusIconResId = R.drawable.bullet_red;
		}
		
		// Source-type codes 1 to 3 map to folder, ISO and disc labels; anything else, null
		// included, becomes "-".
		sourceType = "1".equals(sourceType) ? getString(R.string.video_ts_folder) : ("2".equals(sourceType) ? getString(R.string.iso_file) : ("3".equals(sourceType) ? getString(R.string.bluray_bmdv) : "-"));
		// A minimal date value stands for "not ended yet"
		ended = "1/1/0001 12:00:00 AM".equals(ended) ? "" : ended;
		
		
		// No thumbnail is requested for conversions, so the image view stays as the layout left
		// it.
		TableLayout table = (TableLayout) getActivity().findViewById(R.id.tl_details);
		table.addView(createPropertyRow(R.string.title, title));
		table.addView(createPropertyRow(R.string.added, added));
		table.addView(createPropertyRow(R.string.priority, priority));
		table.addView(createPropertyRow(R.string.profile, profile));
		table.addView(createPropertyRow(R.string.ended, ended));
		table.addView(createPropertyRowWithIcon(R.string.status, status, statusIconResId));
		table.addView(createPropertyRow(R.string.source, source));
		table.addView(createPropertyRow(R.string.type, sourceType));
		table.addView(createPropertyRow(R.string.destination, destinationPath));
		table.addView(createPropertyRow(R.string.details, details));
	}
	
	// #############################
	// ##### EVENT LISTENERS #####
	// #############################
	private class ReportUnidentifiedClickListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			return true;
		}
	}
	
	
	// ###############################
	// ##### DEFINED INTERFACES #####
	// ###############################
	@Override
	public void onThumbnailLoaded(Bitmap thumbnail) {
		// A null bitmap leaves the image view as the layout left it, and the rest of the screen is
		// unaffected.
		if (thumbnail == null) {
			return;
		}
		
		// The image view is looked up through the activity, so this callback needs the fragment to
		// still be attached.
		ImageView imageView = (ImageView) getActivity().findViewById(R.id.whs_properties_thumb);
		imageView.setImageBitmap(thumbnail);
		imageView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Closes the progress dialog before building the error dialog with the server's message; no
	 * table rows are added.
	 */
	@Override
	public void onError(String errorMessage) {
		((MainBaseActivity) getActivity()).dismissProgressDialog();
		new ErrorDialog(getActivity(), errorMessage);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void onCommandResult(ServerCommand command, ArrayList result, ConnectionState state, String errorMessage) {
		((MainBaseActivity) getActivity()).dismissProgressDialog();
		
		// The command, state and error message are ignored; the stored item type alone picks the
		// renderer, and result must hold at least one element whose first entry is a
		// String-to-String map.
		switch (itemType) {
			case MOVIE_DISC_COPIER:
				showMovieDiscCopierDetails(((HashMap<String, String>) result.get(0)));
				break;
			case MUSIC_DISC_COPIER:
				showMusicDiscCopierDetails(((HashMap<String, String>) result.get(0)));
				break;
			case MONITORING:
				showMonitoringDetails(((HashMap<String, String>) result.get(0)));
				break;
			case VIDEO_CONVERTER:
				showVideoConverterDetails(((HashMap<String, String>) result.get(0)));
				break;
			// UNDEFINED and any other screen type only close the dialog, so the table stays empty.
			default:
				break;
		}
	}
}
