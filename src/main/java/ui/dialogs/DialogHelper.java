/*
 * Builds the app's pick-one dialogs and drop-down popups. Each static show method inflates or
 * builds a list, attaches an adapter, shows an AlertDialog, DatePickerDialog or PopupMenuView, and
 * reports the user's choice through a small listener interface declared next to it. Every list
 * adapter puts a click listener on its own rows and reads the chosen item back from the row's tag,
 * then the dialog or popup is dismissed. Most show methods create the dialog before the adapter,
 * because the adapter needs it in order to dismiss it, and scroll to the current value only in a
 * Runnable posted after show(). Star ratings travel as integers at twice the star count, with -1
 * meaning reset or not assigned. The currency dialog alone keeps state between calls, remembering
 * the last chosen currency in the app preferences.
 */
package ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import app.movies.AspectRatio;
import app.movies.AudioChannelLayout;
import app.movies.AudioFormat;
import app.movies.AudioTrack;
import app.movies.BackdropAlignment;
import app.movies.BackdropContentType;
import app.movies.Currency;
import app.movies.Country;
import app.movies.DiscType;
import app.movies.HdrType;
import app.movies.Language;
import app.movies.MetadataSource;
import app.movies.SearchFilter;
import app.movies.ProductionStatus;
import app.movies.SeriesStatus;
import app.movies.SortOption;
import app.movies.SortOrder;
import app.movies.Subtitle;
import app.movies.VideoFormat;
import app.movies.VideoSource;

import details.CollectionNumberInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import settings.SettingKey;
import settings.AppSettings;

import app.database.ItemDatabase;
import app.popup.PopupMenuView;
import app.ui.ThemeUtils;

/**
 * Abstract only so that it is never instantiated; every member is static or a nested type, and
 * callers go through the show methods.
 */
public abstract class DialogHelper {

    /**
     * Lists one "other" row followed by one row per selectable language. A tap reports that row's
     * kind and language and closes the dialog; Cancel only dismisses and reports nothing. There is
     * no not-assigned button in this dialog.
     */
    public static void showSubtitleLanguageDialog(final Context context, final Subtitle.SubtitleKind selectedType, Language currentLanguage, final SubtitleLanguageListener listener) {
        View view = View.inflate(context, R.layout.dialog_select_language, (ViewGroup) null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.subtitle_language);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // create() is used instead of show() on the builder, so the adapter below can keep the
        // dialog it has to dismiss after a pick.
        AlertDialog dialog = builder.create();
        ListView list = (ListView) view.findViewById(android.R.id.list);
        // The adapter gets both the listener and the dialog, so a row tap reports the pick and
        // closes the dialog in one step, without going through the builder's buttons.
        final SubtitleLanguageAdapter adapter = new SubtitleLanguageAdapter(context, selectedType, currentLanguage, listener, dialog);
        list.setAdapter(adapter);
        dialog.show();
        // UNDEFINED means no current value, so there is no row to bring into view.
        if (selectedType != Subtitle.SubtitleKind.UNDEFINED) {
            // Posted so that it runs after show() has attached the list and laid it out; calling
            // setSelection before that would have no rows to work with.
            list.post(new Runnable() {
                @Override
                public void run() {
                    // For the OTHER kind this finds the fixed row only when currentLanguage is
                    // UNDEFINED, because that row stores UNDEFINED as its language. Any other
                    // pairing returns -1 and leaves the list at the top.
                    final int pos = adapter.indexOfSelection(selectedType, currentLanguage);
                    if (pos != -1) {
                        list.setSelection(pos);
                    }
                }
            });
        }
    }

    /**
     * Lists up to eight series ratings whose texts come from country-specific string resources. A
     * row tap reports the rating number and its text. "Not assigned" reports -1 with an empty
     * label, and the listener is called there without a null check, so it must not be null.
     */
    public static void showSeriesParentalRatingDialog(final Context context, final Country country, final int selectedRating, final SeriesParentalRatingListener listener) {
        View view = View.inflate(context, R.layout.dialog_select_language, (ViewGroup) null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.details_parental_rating);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The neutral button is the only way to clear the rating. It reports the same -1 that this
        // method treats as "nothing selected".
        builder.setNeutralButton(R.string.not_assigned, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onRatingSelected(-1, "");
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        ListView list = (ListView) view.findViewById(android.R.id.list);
        // The adapter reads its labels from resources when it is built, so the rating list is
        // fixed for the life of this dialog.
        final SeriesParentalRatingAdapter adapter = new SeriesParentalRatingAdapter(context, country, selectedRating, listener, dialog);
        list.setAdapter(adapter);
        dialog.show();
        // -1 is the no-rating value, so there is nothing to scroll to.
        if (selectedRating != -1) {
            list.post(new Runnable() {
                @Override
                public void run() {
                    // Returns -1 when the stored rating was dropped because its text repeated an
                    // earlier rating's text. The list then stays at the top and no row is
                    // highlighted.
                    int v = adapter.indexOfRating(selectedRating);
                    if (-1 != v) {
                        list.setSelection(v);
                    }
                }
            });
        }
    }

    /**
     * Lists every SeriesStatus except UNDEFINED. "Not assigned" reports UNDEFINED itself, which is
     * the only way that value reaches the listener. The listener must not be null, because the
     * neutral button calls it directly.
     */
    public static void showMediaStatusDialog(final Context context, final SeriesStatus selected, final MediaStatusListener listener) {
        View view = View.inflate(context, R.layout.dialog_select_language, (ViewGroup) null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.details_status);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.not_assigned, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No null check here, unlike the adapter's row handler, which does check.
                listener.onSelected(SeriesStatus.UNDEFINED);
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        ListView list = (ListView) view.findViewById(android.R.id.list);
        final MediaStatusAdapter adapter = new MediaStatusAdapter(context, selected, listener, dialog);
        list.setAdapter(adapter);
        dialog.show();
        // An UNDEFINED selection has no row in the adapter, so it is skipped before the lookup.
        if (!(selected == SeriesStatus.UNDEFINED)) {
            list.post(new Runnable() {
                @Override
                public void run() {
                    int v = adapter.indexOfStatus(selected);
                    if (-1 != v) {
                        list.setSelection(v);
                    }
                }
            });
        }
    }

    /**
     * Lists every VideoFormat except UNDEFINED by its label. A row tap reports that format, and
     * "not assigned" reports UNDEFINED. The listener must be non-null for the neutral button.
     */
    public static void showVideoStandardDialog(final Context context, final VideoFormat selected, final VideoStandardListener listener) {
        View view = View.inflate(context, R.layout.dialog_select_language, (ViewGroup) null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.details_video_standard);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.not_assigned, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reports UNDEFINED before dismissing, so the listener runs while the dialog is
                // still showing.
                listener.onSelected(VideoFormat.UNDEFINED);
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        ListView list = (ListView) view.findViewById(android.R.id.list);
        final VideoStandardAdapter adapter = new VideoStandardAdapter(context, selected, listener, dialog);
        list.setAdapter(adapter);
        dialog.show();
        // Only a real format can be found among the rows, since the adapter leaves UNDEFINED out.
        if (!(selected == VideoFormat.UNDEFINED)) {
            list.post(new Runnable() {
                @Override
                public void run() {
                    int v = adapter.indexOfStandard(selected);
                    if (-1 != v) {
                        list.setSelection(v);
                    }
                }
            });
        }
    }

    /**
     * Shows AudioChannelLayout values, every one except UNDEFINED, under the high_dynamic_range
     * title string. A row tap reports the value, and "not assigned" reports
     * AudioChannelLayout.UNDEFINED through a listener that must not be null.
     */
    public static void showHighDynamicRangeDialog(final Context context, final AudioChannelLayout selected, final HdrFormatListener listener) {
        View view = View.inflate(context, R.layout.dialog_select_language, (ViewGroup) null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.high_dynamic_range);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.not_assigned, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onSelected(AudioChannelLayout.UNDEFINED);
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        ListView list = (ListView) view.findViewById(android.R.id.list);
        // HdrFormatAdapter highlights the row identical to selected and reports through the same
        // listener as the neutral button, so both paths end in HdrFormatListener.onSelected.
        final HdrFormatAdapter adapter = new HdrFormatAdapter(context, selected, listener, dialog);
        list.setAdapter(adapter);
        dialog.show();
        // UNDEFINED is not among the rows, so the lookup is skipped for it.
        if (!(selected == AudioChannelLayout.UNDEFINED)) {
            list.post(new Runnable() {
                @Override
                public void run() {
                    int v = adapter.indexOfFormat(selected);
                    if (-1 != v) {
                        list.setSelection(v);
                    }
                }
            });
        }
    }

    /**
     * Shows AudioFormat values, every one except UNDEFINED, under the high_dynamic_range title
     * string. A row tap reports the chosen AudioFormat, and "not assigned" reports
     * AudioFormat.UNDEFINED. The listener must not be null for the neutral button.
     */
    public static void showColorSpaceDialog(final Context context, final AudioFormat selected, final ColorSpaceListener listener) {
        View view = View.inflate(context, R.layout.dialog_select_language, (ViewGroup) null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.high_dynamic_range);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.not_assigned, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onSelected(AudioFormat.UNDEFINED);
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        ListView list = (ListView) view.findViewById(android.R.id.list);
        final ColorSpaceAdapter adapter = new ColorSpaceAdapter(context, selected, listener, dialog);
        list.setAdapter(adapter);
        dialog.show();
        // Skips the posted scroll when there is no current value, because UNDEFINED has no row.
        if (!(selected == AudioFormat.UNDEFINED)) {
            list.post(new Runnable() {
                @Override
                public void run() {
                    int v = adapter.indexOfColorSpace(selected);
                    if (-1 != v) {
                        list.setSelection(v);
                    }
                }
            });
        }
    }

    /**
     * Shows a centred popup that lists BackdropAlignment entries by their localized names.
     * selected.getLabel() picks the highlighted row, so selected must not be null. The width comes
     * from a fixed dimension resource, unlike the country and language drop-downs, which measure
     * their longest entry. No current row is scrolled to.
     */
    public static void showCountryDropDown(Context context, BackdropAlignment selected, CountryDropDownListener listener) {
        final PopupMenuView popup = new PopupMenuView(context);
        LinearLayout rootView = (LinearLayout) popup.inflateContent(R.layout.drop_down_menu_add_title_languages, null);
        ListView list = (ListView) rootView.findViewById(R.id.languages_list);
        // The adapter dismisses the popup itself after reporting a tap, so the popup is handed to
        // it.
        list.setAdapter(new CountryDropDownAdapter(context, selected.getLabel(), listener, popup));
        // WRAP_CONTENT lets the popup grow with the number of rows.
        popup.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setPopupWidth((int) context.getResources().getDimension(R.dimen.drop_down_menu_item_width));
        popup.showAtLocation(Gravity.CENTER, 0, 0);
    }

    /**
     * Lists three fixed rows (commentary, music, other) followed by one row per selectable
     * language. A tap reports the row's kind and language. Cancel only closes the dialog, and
     * there is no not-assigned button.
     */
    public static void showAudioTrackLanguageDialog(final Context context, final AudioTrack.AudioKind selectedType, final Language currentLanguage, final AudioLanguageListener listener) {
        View view = View.inflate(context, R.layout.dialog_select_language, (ViewGroup) null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.audiotrack_language);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        ListView list = (ListView) view.findViewById(android.R.id.list);
        final AudioLanguageAdapter adapter = new AudioLanguageAdapter(context, selectedType, currentLanguage, listener, dialog);
        list.setAdapter(adapter);
        dialog.show();
        // UNDEFINED means no current track kind, so nothing is looked up.
        if (selectedType != AudioTrack.AudioKind.UNDEFINED) {
            list.post(new Runnable() {
                @Override
                public void run() {
                    // A fixed-kind row is found only when currentLanguage is UNDEFINED, since the
                    // three fixed rows carry UNDEFINED as their language.
                    int pos = adapter.indexOfSelection(selectedType, currentLanguage);
                    if (pos != -1) {
                        list.setSelection(pos);
                    }
                }
            });
        }
    }

    /**
     * Shows a centred popup of BackdropContentType entries by localized name. selected.getLabel()
     * marks the current row, so selected must not be null. A tap reports the type parsed back from
     * its label and closes the popup.
     */
    public static void showLocalizedLanguageDropDown(Context context, BackdropContentType selected, LocalizedLanguageListener listener) {
        final PopupMenuView popup = new PopupMenuView(context);
        LinearLayout rootView = (LinearLayout) popup.inflateContent(R.layout.drop_down_menu_add_title_languages, null);
        ListView list = (ListView) rootView.findViewById(R.id.languages_list);
        // The adapter compares labels rather than enum constants, so the selection is passed in as
        // its label string.
        list.setAdapter(new LocalizedLanguageAdapter(context, selected.getLabel(), listener, popup));
        popup.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setPopupWidth((int) context.getResources().getDimension(R.dimen.drop_down_menu_item_width));
        popup.showAtLocation(Gravity.CENTER, 0, 0);
    }

    /**
     * The two rows are fixed by position: index 0 stands for true and index 1 for false, so
     * inCharSequence must list the true label first. Example: isUnset false with value false
     * checks row 1, and pressing OK then reports false.
     */
    public static void showBooleanChoiceDialog(Context context, CharSequence[] inCharSequence, boolean value, boolean isUnset, String title, final BooleanChoiceListener listener, final ButtonOption neutralButton) {
        int selectedIndex;
        // An unset value pre-checks no row, so OK reports nothing until the user picks one.
        if (isUnset) {
            selectedIndex = -1;
        } else if (value) {
            selectedIndex = 0;
        } else {
            selectedIndex = 1;
        }
        AlertDialog.Builder d = new AlertDialog.Builder(context);
        // A null item listener means a tap only moves the check mark and does not close the
        // dialog; the value is read when OK is pressed.
        d.setSingleChoiceItems(inCharSequence, selectedIndex, (DialogInterface.OnClickListener) null).setTitle(title).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                AlertDialog alertDialog = (AlertDialog) di;
                alertDialog.dismiss();
                // getCheckedItemPosition returns -1 when no row is checked, which happens when the
                // dialog opened unset and the user pressed OK without picking.
                int selectedValue = alertDialog.getListView().getCheckedItemPosition();
                // A -1 position or a null listener ends the click with no report, even though the
                // dialog has already been dismissed.
                if (listener != null && selectedValue != -1) {
                    // Position 0 maps to true; any other checked position maps to false.
                    listener.onBooleanChosen(selectedValue == 0);
                }
            }
        });
        d.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Optional third button. Its handler receives the raw dialog and button code, and
        // AlertDialog closes the dialog after the handler returns.
        if (neutralButton != null) {
            d.setNeutralButton(neutralButton.label, neutralButton.listener);
        }
        d.show();
    }

    /**
     * Label and handler for an optional neutral button. The boolean-choice dialog and
     * showTextInputDialogWithButtons pass both straight to setNeutralButton. A null listener gives
     * a button that only closes the dialog.
     */
    public static class ButtonOption {
        public String label;
        public DialogInterface.OnClickListener listener;

        public ButtonOption(String label, DialogInterface.OnClickListener listener) {
            this.label = label;
            this.listener = listener;
        }
    }

    /**
     * Offers the preset strings from R.array.conditions together with a free-text field prefilled
     * with selected. Tapping a preset reports it immediately; Done reports whatever the field
     * holds, edited or not. There is no Cancel button, and closing with Back reports nothing.
     */
    public static void showConditionDialog(Context context, String selected, final ConditionListener listener) {
        View view = View.inflate(context, R.layout.condition, (ViewGroup) null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Kept final so the item click handler can index it by the tapped position; rows and array
        // entries line up because the ArrayAdapter is built from this same array.
        final String[] conditionsString = context.getResources().getStringArray(R.array.conditions);
        final EditText conditionEditText = (EditText) view.findViewById(R.id.custom_condition);
        conditionEditText.setText(selected);
        ListView conditionList = (ListView) view.findViewById(R.id.condition_list);
        conditionList.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, conditionsString));
        // Rows stay unfocusable, so a tap goes to the item click listener rather than to a child
        // view.
        conditionList.setItemsCanFocus(false);
        conditionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        builder.setInverseBackgroundForced(true);
        builder.setView(view);
        builder.setTitle(R.string.condition);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                if (listener != null) {
                    // Reports the field text as is, which may be empty if the user cleared it.
                    listener.onConditionSet(conditionEditText.getText().toString());
                }
                di.dismiss();
            }
        });
        // Created before the item click listener is attached, because that listener dismisses this
        // dialog.
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Attached after show(); this still works because taps can only arrive once the dialog is
        // on screen.
        conditionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The preset is copied into the field first, so the value reported below is the
                // field text, identical to the tapped preset.
                conditionEditText.setText(conditionsString[position]);
                if (listener != null) {
                    listener.onConditionSet(conditionEditText.getText().toString());
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows a message that the user cannot close with Back. The only exit is the single button,
     * whose label is the string titleId, not a dialog title. Clicking it cancels the dialog.
     */
    public static void showMessageDialog(Context context, int resource, int titleId) {
        new AlertDialog.Builder(context).setMessage(resource).setCancelable(false).setPositiveButton(context.getString(titleId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).create().show();
    }

    /**
     * Each item pairs a stored value with a shown label. The row whose value equals selectedValue
     * is highlighted, and a tap reports the value, not the label. There is no scroll to the
     * current row.
     */
    public static void showLocalizedStringDialog(final Context context, final String title, final String selectedValue, final LocalizedStringItem[] items, final LocalizedStringListener listener) {
        View view = View.inflate(context, R.layout.dialog_select_localized_string_item, (ViewGroup) null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Created first, because the adapter built on the next line needs it in order to close the
        // dialog after a tap.
        AlertDialog dialog = builder.create();
        ((ListView) view.findViewById(android.R.id.list)).setAdapter(new StringListAdapter(context, selectedValue, items, listener, dialog));
        dialog.show();
    }

    /**
     * Row model for StringListAdapter. value is what gets reported and compared with the
     * selection, and label is only displayed. value must not be null, because the adapter calls
     * equals on it.
     */
    public static class LocalizedStringItem {
        public String value;
        public String label;

        public LocalizedStringItem(String value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    /**
     * Lists VideoSource labels together with a free-text field. A tapped row reports the matching
     * VideoSource with empty custom text. Done reports VideoSource.UNDEFINED with the typed text.
     * "Not assigned" calls onClear, and both Cancel and Back call onCancel.
     */
    public static void showTypeDialog(Activity activity, String selected, final TypeListener listener) {
        View view = View.inflate(activity, R.layout.condition, (ViewGroup) null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The cast requires getLabels to return an ArrayList; any other List type throws
        // ClassCastException here.
        final ArrayList<String> types = (ArrayList<String>) VideoSource.Companion.getLabels();
        final EditText conditionEditText = (EditText) view.findViewById(R.id.custom_condition);
        // The field starts with selected, so pressing Done without editing reports the same text
        // back as custom text.
        conditionEditText.setText(selected);
        conditionEditText.setHint(R.string.custom_type);
        ListView conditionList = (ListView) view.findViewById(R.id.condition_list);
        conditionList.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, types));
        conditionList.setItemsCanFocus(false);
        conditionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        builder.setInverseBackgroundForced(true);
        builder.setView(view);
        builder.setTitle(R.string.type);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                if (listener != null) {
                    // UNDEFINED marks the value as typed text rather than a listed source; the
                    // text may be empty if the user cleared the field.
                    listener.onTypeSelected(VideoSource.UNDEFINED, conditionEditText.getText().toString());
                }
                di.dismiss();
            }
        });
        builder.setNeutralButton(R.string.not_assigned, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                if (listener != null) {
                    listener.onClear();
                }
                di.dismiss();
            }
        });
        // Runs on Back or an outside touch. The Cancel button dismisses rather than cancels, so it
        // calls onCancel itself, and the listener hears onCancel once on either path.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                if (listener != null) {
                    listener.onCancel();
                }
                di.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                if (listener != null) {
                    listener.onCancel();
                }
                di.dismiss();
            }
        });
        // Created before the item click listener, which dismisses it after a row tap.
        final AlertDialog v = builder.create();
        conditionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (listener != null) {
                    // fromLabel turns the tapped label back into its VideoSource; the custom text
                    // is left empty to mark a listed pick.
                    listener.onTypeSelected(VideoSource.Companion.fromLabel(types.get(position)), "");
                }
                v.dismiss();
            }
        });
        v.show();
    }

    /**
     * The movie version of the parental-rating picker: the labels come from the parent_rating_
     * string resources for the country. A row tap reports the rating and its text. "Not assigned"
     * reports -1 with an empty label, through a listener that must be non-null.
     */
    public static void showParentalRatingDialog(Context context, Country country, int selectedRating, final ParentalRatingListener listener) {
        View view = View.inflate(context, R.layout.dialog_select_language, (ViewGroup) null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.details_parental_rating);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.not_assigned, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // -1 and an empty label are the cleared values, matching the -1 this method treats
                // as "no rating" below.
                listener.onRatingSelected(-1, "");
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        ListView list = (ListView) view.findViewById(android.R.id.list);
        final ParentalRatingAdapter adapter = new ParentalRatingAdapter(context, country, selectedRating, listener, dialog);
        list.setAdapter(adapter);
        dialog.show();
        // A -1 rating has no row, so no scroll is posted.
        if (selectedRating != -1) {
            list.post(new Runnable() {
                @Override
                public void run() {
                    // indexOfRating matches the rating number, not the label, so a rating whose
                    // text repeated an earlier one gives -1.
                    int v = adapter.indexOfRating(selectedRating);
                    if (-1 != v) {
                        list.setSelection(v);
                    }
                }
            });
        }
    }

    /**
     * Shows a centred country popup whose width fits the widest name. With showNotAssigned, an ANY
     * row heads the list. selected is compared by identity to highlight the current row, and a tap
     * reports the Country and closes the popup.
     */
    public static void showCountryParentalDropDown(Context context, final Country selected, boolean showNotAssigned, CountryListener listener) {
        final PopupMenuView popupMenuView = new PopupMenuView(context);
        LinearLayout rootView = (LinearLayout) popupMenuView.inflateContent(R.layout.drop_down_menu_add_title_countries, null);
        final ListView list = (ListView) rootView.findViewById(R.id.countries_list);
        // The adapter works out its longest name while it is being built, so it must exist before
        // the width is measured.
        final CountryAdapter adapter = new CountryAdapter(context, selected, showNotAssigned, listener, popupMenuView);
        list.setAdapter(adapter);
        popupMenuView.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Measured with the United States flag as a sample icon; the text is the adapter's longest
        // name by character count, not by drawn width.
        popupMenuView.setPopupWidth(measureItemWidth(context, adapter.getLongestLabel(), R.drawable.unitedstates));
        popupMenuView.showAtLocation(Gravity.CENTER, 0, 0);
        // UNDEFINED has no row, so the scroll is skipped.
        if (selected != Country.UNDEFINED) {
            list.post(new Runnable() {
                @Override
                public void run() {
                    int pos = adapter.indexOfCountry(selected);
                    if (pos != -1) {
                        // The list takes focus from touch only for the setSelection call and gives
                        // it up straight afterwards, so it is positioned but left unfocused.
                        list.requestFocusFromTouch();
                        list.setSelection(pos);
                        list.clearFocus();
                    }
                }
            });
        }
    }

    // Width of a drop-down row holding the given text and icon, plus icon padding.
    private static int measureItemWidth(Context context, String longestShortLabel, int resource) {
        // Inflates a throwaway row with no parent, gives it the same text and left icon a real row
        // would have, and measures it.
        TextView view = (TextView) ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.drop_down_menu_trailers_list_countries_item, (ViewGroup) null, false);
        view.setText(longestShortLabel);
        // The icon is placed at the left, as in CountryAdapter rows, so the measured width
        // includes it.
        view.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(resource), null, null, null);
        // Both specs are 0, which is MeasureSpec.UNSPECIFIED with size 0, so the row reports its
        // natural width for this text and icon.
        view.measure(0, 0);
        // Adds four times the icon padding to the measured width. For example, a 180 px row with 8
        // px padding gives 180 + 32 = 212 px, cast down to an int.
        return (int) (((float) view.getMeasuredWidth()) + (context.getResources().getDimension(R.dimen.tab_button_icon_padding) * 4.0f));
    }

    /**
     * Row model for CurrencyAdapter. selected is fixed when the adapter is built and only controls
     * highlighting.
     */
    public static class CurrencyItem {
        public Currency value;
        public boolean selected;

        public CurrencyItem(Currency value, boolean selected) {
            this.value = value;
            this.selected = selected;
        }
    }

    /**
     * Row model for CreditedAsAdapter; selected is set once, by comparing identity with the
     * current role.
     */
    public static class CreditedAsItem {
        public SearchFilter.PersonRole value;
        public boolean selected;

        public CreditedAsItem(SearchFilter.PersonRole value, boolean selected) {
            this.value = value;
            this.selected = selected;
        }
    }

    /**
     * Builds one row per given role, in list order, and flags the one identical to selected. A tap
     * is reported through CreditedAsSelectionListener; closing the dialog is left to whoever
     * supplies that listener.
     */
    private static class CreditedAsAdapter extends BaseAdapter {
        private Context context = null;
        private ArrayList<CreditedAsItem> items = new ArrayList<>();
        private CreditedAsSelectionListener listener;

        private void bindView(View view, CreditedAsItem item) {
            LinearLayout sortItemView = (LinearLayout) view.findViewById(R.id.sort_item_view);
            // A new click listener is attached on every bind, recycled rows included. It reads the
            // item from the view's tag, which is set further down, so the callback always matches
            // the row now shown.
            sortItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (CreditedAsAdapter.this.listener != null) {
                        CreditedAsAdapter.this.listener.onItemSelected(((CreditedAsItem) view.getTag()).value);
                    }
                }
            });
            // Background and text colour both follow the selected flag, so a recycled row that was
            // showing the selected item is reset to plain colours.
            sortItemView.setSelected(item.selected);
            if (item.selected) {
                sortItemView.setBackgroundColor(ThemeUtils.getThemeColor(this.context, R.attr.overflow_menu_item_background_selected_drawable));
            } else {
                sortItemView.setBackgroundColor(ThemeUtils.getThemeColor(this.context, R.attr.overflow_menu_backgroundColor));
            }
            sortItemView.setTag(item);
            TextView sortItemValue = (TextView) view.findViewById(R.id.sort_item_value);
            // The role supplies a string resource id, so the shown text follows the device
            // language.
            sortItemValue.setText(this.context.getString(item.value.getLabelRes()));
            sortItemValue.setTextColor(ThemeUtils.getThemeColor(this.context, item.selected ? R.attr.blue_selectedColor : R.attr.text_1Color));
        }

        public interface CreditedAsSelectionListener {
            void onItemSelected(SearchFilter.PersonRole personRole);
        }

        /**
         * sortFields is copied into row items once, so later changes to the caller's list do not
         * show in this adapter.
         */
        public CreditedAsAdapter(Context ctx, List<SearchFilter.PersonRole> sortFields, SearchFilter.PersonRole selected, CreditedAsSelectionListener itemListener) {
            this.context = ctx;
            this.listener = itemListener;
            for (SearchFilter.PersonRole item : sortFields) {
                // Identity comparison suits enum constants; if sortFields holds the same role
                // twice, both rows are marked selected.
                this.items.add(new CreditedAsItem(item, item == selected));
            }
        }

        @Override
        public int getCount() {
            // The count equals the number of roles passed in.
            ArrayList<CreditedAsItem> arrayList = this.items;
            if (arrayList != null) {
                return arrayList.size();
            }
            return 0;
        }

        @Override
        public CreditedAsItem getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                // Inflates sort_list_row only when there is no recycled view; otherwise the old
                // row is bound again with the new item.
                row = View.inflate(this.context, R.layout.sort_list_row, (ViewGroup) null);
            }
            bindView(row, getItem(position));
            return row;
        }
    }

    /**
     * onCancel fires only when the dialog is cancelled by Back or an outside touch, never after a
     * pick.
     */
    public interface CreditedAsListener {

        void onSelected(SearchFilter.PersonRole personRole);

        void onCancel();
    }

    /**
     * Row model for CreditedInAdapter, one per media kind given to the dialog.
     */
    public static class CreditedInItem {
        public SearchFilter.MediaKind value;
        public boolean selected;

        public CreditedInItem(SearchFilter.MediaKind value, boolean selected) {
            this.value = value;
            this.selected = selected;
        }
    }

    /**
     * Same row mechanics as CreditedAsAdapter, over media kinds: one row per given kind in order,
     * the identical one highlighted, and taps passed to CreditedInSelectionListener.
     */
    private static class CreditedInAdapter extends BaseAdapter {
        private Context context = null;
        private ArrayList<CreditedInItem> items = new ArrayList<>();
        private CreditedInSelectionListener listener;

        public interface CreditedInSelectionListener {
            void onItemSelected(SearchFilter.MediaKind mediaKind);
        }

        public CreditedInAdapter(Context ctx, List<SearchFilter.MediaKind> sortFields, SearchFilter.MediaKind selected, CreditedInSelectionListener itemListener) {
            this.context = ctx;
            this.listener = itemListener;
            for (SearchFilter.MediaKind item : sortFields) {
                // A null selected matches no row, so every row is drawn plain.
                this.items.add(new CreditedInItem(item, item == selected));
            }
        }

        @Override
        public int getCount() {
            ArrayList<CreditedInItem> arrayList = this.items;
            if (arrayList != null) {
                return arrayList.size();
            }
            return 0;
        }

        @Override
        public CreditedInItem getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        private void bindView(View view, CreditedInItem item) {
            LinearLayout sortItemView = (LinearLayout) view.findViewById(R.id.sort_item_view);
            // Set on every bind and read through the tag, so recycled rows report the kind they
            // currently show.
            sortItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (CreditedInAdapter.this.listener != null) {
                        CreditedInAdapter.this.listener.onItemSelected(((CreditedInItem) view.getTag()).value);
                    }
                }
            });
            sortItemView.setSelected(item.selected);
            if (item.selected) {
                sortItemView.setBackgroundColor(ThemeUtils.getThemeColor(this.context, R.attr.overflow_menu_item_background_selected_drawable));
            } else {
                sortItemView.setBackgroundColor(ThemeUtils.getThemeColor(this.context, R.attr.overflow_menu_backgroundColor));
            }
            sortItemView.setTag(item);
            TextView sortItemValue = (TextView) view.findViewById(R.id.sort_item_value);
            // Label text comes from the kind's string resource.
            sortItemValue.setText(this.context.getString(item.value.getLabelRes()));
            sortItemValue.setTextColor(ThemeUtils.getThemeColor(this.context, item.selected ? R.attr.blue_selectedColor : R.attr.text_1Color));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = View.inflate(this.context, R.layout.sort_list_row, (ViewGroup) null);
            }
            bindView(row, getItem(position));
            return row;
        }
    }

    /**
     * onSelected gets the tapped kind; onCancel comes only from cancelling, since a pick dismisses
     * rather than cancels.
     */
    public interface CreditedInListener {

        void onSelected(SearchFilter.MediaKind mediaKind);

        void onCancel();
    }

    /**
     * Shows the given media kinds in a ListView built in code, under a custom header view. A tap
     * reports the kind and dismisses; Back or an outside touch reports onCancel. There are no
     * buttons.
     */
    public static void showCreditedInDialog(Activity activity, ArrayList<SearchFilter.MediaKind> creditedInTypes, SearchFilter.MediaKind selection, final CreditedInListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View titleView = activity.getLayoutInflater().inflate(R.layout.dialog_header_layout, (ViewGroup) null);
        ((TextView) titleView.findViewById(R.id.dialog_title_view)).setText(R.string.persons_credited_in);
        builder.setCustomTitle(titleView);
        builder.setInverseBackgroundForced(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        final AlertDialog dialog = builder.create();
        // Position in the caller's list, which matches row order because the adapter keeps every
        // entry; -1 if selection is absent.
        final int selectedPosition = creditedInTypes.indexOf(selection);
        CreditedInAdapter adapter = new CreditedInAdapter(activity, creditedInTypes, selection, new CreditedInAdapter.CreditedInSelectionListener() {
            @Override
            public void onItemSelected(SearchFilter.MediaKind item) {
                if (listener != null) {
                    listener.onSelected(item);
                }
                // dismiss() does not fire the cancel listener, so a pick is never followed by
                // onCancel.
                dialog.dismiss();
            }
        });
        // The list is built in code with the overflow-menu background and no dividers, and becomes
        // the dialog's whole content.
        final ListView list = new ListView(activity);
        list.setBackgroundColor(ThemeUtils.getThemeColor(activity, R.attr.overflow_menu_backgroundColor));
        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setDividerHeight(0);
        list.setDivider(null);
        // setView is called on the already-created dialog; this is allowed because it happens
        // before show().
        dialog.setView(list);
        dialog.show();
        // Posted so that the animated scroll starts after show() has laid out the list.
        list.post(new Runnable() {
            @Override
            public void run() {
                list.smoothScrollToPosition(selectedPosition);
            }
        });
    }

    /**
     * Same flow as showCreditedInDialog, for person roles: custom header, list built in code, a
     * tap reports and dismisses, and cancelling reports onCancel.
     */
    public static void showCreditedAsDialog(Activity c, ArrayList<SearchFilter.PersonRole> creditedAsTypes, SearchFilter.PersonRole selection, final CreditedAsListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        View titleView = c.getLayoutInflater().inflate(R.layout.dialog_header_layout, (ViewGroup) null);
        ((TextView) titleView.findViewById(R.id.dialog_title_view)).setText(R.string.persons_credited_as);
        builder.setCustomTitle(titleView);
        builder.setInverseBackgroundForced(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        final AlertDialog dialog = builder.create();
        // -1 when selection is not in creditedAsTypes, for example a null selection.
        final int selectedPosition = creditedAsTypes.indexOf(selection);
        CreditedAsAdapter adapter = new CreditedAsAdapter(c, creditedAsTypes, selection, new CreditedAsAdapter.CreditedAsSelectionListener() {
            @Override
            public void onItemSelected(SearchFilter.PersonRole item) {
                if (listener != null) {
                    listener.onSelected(item);
                }
                // Dismissed after the listener returns, so the listener runs while the dialog is
                // still up.
                dialog.dismiss();
            }
        });
        final ListView list = new ListView(c);
        list.setBackgroundColor(ThemeUtils.getThemeColor(c, R.attr.overflow_menu_backgroundColor));
        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setDividerHeight(0);
        list.setDivider(null);
        dialog.setView(list);
        dialog.show();
        list.post(new Runnable() {
            @Override
            public void run() {
                list.smoothScrollToPosition(selectedPosition);
            }
        });
    }

    /**
     * Skips Currency.UNDEFINED and shows each remaining currency by its constant name rather than
     * a localized label.
     */
    private static class CurrencyAdapter extends BaseAdapter {
        private Context context = null;
        private ArrayList<CurrencyItem> items = new ArrayList<>();
        private CurrencyItemListener listener;

        private void bindView(View view, CurrencyItem item) {
            LinearLayout sortItemView = (LinearLayout) view.findViewById(R.id.sort_item_view);
            sortItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (CurrencyAdapter.this.listener != null) {
                        // The tag holds the CurrencyItem bound last, so a recycled row reports the
                        // currency it currently shows.
                        CurrencyAdapter.this.listener.onItemSelected(((CurrencyItem) view.getTag()).value);
                    }
                }
            });
            sortItemView.setSelected(item.selected);
            if (item.selected) {
                sortItemView.setBackgroundColor(ThemeUtils.getThemeColor(this.context, R.attr.overflow_menu_item_background_selected_drawable));
            } else {
                sortItemView.setBackgroundColor(ThemeUtils.getThemeColor(this.context, R.attr.overflow_menu_backgroundColor));
            }
            sortItemView.setTag(item);
            TextView sortItemValue = (TextView) view.findViewById(R.id.sort_item_value);
            // name() is the enum constant name, so renaming a constant changes what the user sees.
            sortItemValue.setText(item.value.name());
            sortItemValue.setTextColor(ThemeUtils.getThemeColor(this.context, item.selected ? R.attr.blue_selectedColor : R.attr.text_1Color));
        }

        public interface CurrencyItemListener {
            void onItemSelected(Currency currency);
        }

        public CurrencyAdapter(Context ctx, List<Currency> sortFields, Currency selected, CurrencyItemListener itemListener) {
            this.context = ctx;
            this.listener = itemListener;
            for (Currency item : sortFields) {
                // UNDEFINED never gets a row; clearing is done through the dialog's neutral button
                // instead.
                if (item != Currency.UNDEFINED) {
                    ArrayList<CurrencyItem> arrayList = this.items;
                    arrayList.add(new CurrencyItem(item, item == selected));
                }
            }
        }

        @Override
        public int getCount() {
            ArrayList<CurrencyItem> arrayList = this.items;
            if (arrayList != null) {
                return arrayList.size();
            }
            return 0;
        }

        @Override
        public CurrencyItem getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = View.inflate(this.context, R.layout.sort_list_row, (ViewGroup) null);
            }
            bindView(row, getItem(position));
            return row;
        }
    }

    /**
     * onSelected receives a listed currency, or UNDEFINED from "not assigned"; onCancel comes only
     * from cancelling the dialog.
     */
    public interface CurrencyListener {
        void onSelected(Currency currency);

        void onCancel();
    }

    /**
     * A cancelled dialog is already closing, so only the listener is told; the dialog argument is
     * not needed.
     */
    private static void notifyCurrencyCancelled(CurrencyListener listener, DialogInterface dialogInterface) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Saves the pick before telling the listener, so the next dialog opened with UNDEFINED starts
     * on this currency.
     */
    private static void saveCurrencySelection(CurrencyListener listener, AlertDialog alertDialog, Currency selected) {
        // commit() writes synchronously. The key is the constant name of LAST_SELECTED_CURRENCY
        // and the value is the currency's constant name, which showCurrencyDialog later reads back
        // with valueOf.
        AppSettings.INSTANCE.getPreferences().edit().putString(SettingKey.LAST_SELECTED_CURRENCY.name(), selected.name()).commit();
        if (listener != null) {
            listener.onSelected(selected);
        }
        alertDialog.dismiss();
    }

    /**
     * An UNDEFINED selection falls back to the last saved currency. A row tap saves and reports
     * the currency. "Not assigned" reports UNDEFINED without saving, Cancel only dismisses, and
     * Back or an outside touch reports onCancel.
     */
    public static void showCurrencyDialog(Activity activity, Currency selection, final CurrencyListener listener) {
        Currency currencyToSelect;
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View titleView = activity.getLayoutInflater().inflate(R.layout.dialog_header_layout, (ViewGroup) null);
        ((TextView) titleView.findViewById(R.id.dialog_title_view)).setText(R.string.currency);
        builder.setCustomTitle(titleView);
        builder.setInverseBackgroundForced(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                DialogHelper.notifyCurrencyCancelled(listener, dialogInterface);
            }
        });
        // dismiss() does not trigger the cancel listener, so this button closes the dialog without
        // calling onCancel.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Reports UNDEFINED but does not touch the saved preference, so the last real pick is
        // still offered next time.
        builder.setNeutralButton(R.string.not_assigned, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onSelected(Currency.UNDEFINED);
                }
                dialog.dismiss();
            }
        });
        // Every constant, UNDEFINED included; the adapter drops UNDEFINED itself.
        ArrayList<Currency> currencies = new ArrayList<>(Arrays.asList(Currency.values()));
        final AlertDialog dialog = builder.create();
        if (selection == Currency.UNDEFINED) {
            // Defaults to UNDEFINED's name when nothing has been saved yet, so on a first run no
            // row is highlighted.
            String lastSelectedCurrency = AppSettings.INSTANCE.getPreferences().getString(SettingKey.LAST_SELECTED_CURRENCY.name(), Currency.UNDEFINED.name());
            // valueOf throws IllegalArgumentException if the stored string is not the name of an
            // existing constant.
            currencyToSelect = Currency.valueOf(lastSelectedCurrency);
        } else {
            currencyToSelect = selection;
        }
        // Looked up in the full values list, UNDEFINED included; -1 when currencyToSelect is not
        // found.
        final int selectedPosition = currencies.indexOf(currencyToSelect);
        CurrencyAdapter adapter = new CurrencyAdapter(activity, currencies, currencyToSelect, new CurrencyAdapter.CurrencyItemListener() {
            @Override
            public void onItemSelected(Currency item) {
                // Routed through saveCurrencySelection, so the preference is written before the
                // listener hears the pick.
                DialogHelper.saveCurrencySelection(listener, dialog, item);
            }
        });
        final ListView list = new ListView(activity);
        list.setBackgroundColor(ThemeUtils.getThemeColor(activity, R.attr.overflow_menu_backgroundColor));
        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setDividerHeight(0);
        list.setDivider(null);
        dialog.setView(list);
        dialog.show();
        list.post(new Runnable() {
            @Override
            public void run() {
                DialogHelper.scrollListToPosition(list, selectedPosition);
            }
        });
    }

    /**
     * Animated scroll. Callers run it from a posted Runnable, so the list already has its layout.
     */
    private static void scrollListToPosition(ListView list, int pos) {
        list.smoothScrollToPosition(pos);
    }

    /**
     * Each call sets one case: cleared is true with a null date, currentDate is true with the
     * present moment, or both are false with the picked day.
     */
    public interface DateSelectionListener {
        void onDateSet(boolean cleared, boolean currentDate, Date date);
    }

    /**
     * Builds the date from the picker's own getters, not from y, m and d. Date's deprecated
     * constructor takes years since 1900 and a 0-based month, so the picker's year is reduced by
     * 1900, the month passes through as is, and the result is local midnight.
     */
    private static void onDatePicked(DateSelectionListener listener, DatePicker view, int y, int m, int d) {
        Date selected = new Date(view.getYear() - 1900, view.getMonth(), view.getDayOfMonth());
        if (listener != null) {
            listener.onDateSet(false, false, selected);
        }
    }

    /**
     * Reports a cleared date with no value, then dismisses explicitly, because a button set
     * through setButton here must close the dialog itself to be sure.
     */
    private static void onDateCleared(DateSelectionListener listener, DialogInterface dialog, int id) {
        if (listener != null) {
            listener.onDateSet(true, false, null);
        }
        dialog.dismiss();
    }

    /**
     * new Date() carries the current time of day, unlike picked dates, which fall at midnight.
     */
    private static void onTodayPicked(DateSelectionListener listener, DialogInterface dialog, int id) {
        if (listener != null) {
            listener.onDateSet(false, true, new Date());
        }
        dialog.dismiss();
    }

    /**
     * value must not be null, because its time seeds the picker. Without showNotAssigned the
     * picker keeps its own Cancel button, and without showCurrentDate there is no neutral button.
     * The picker's OK path reports the chosen day through onDatePicked.
     */
    public static void showDatePickerDialog(Context context, Date value, boolean showNotAssigned, boolean showCurrentDate, DateSelectionListener listener) {
        Calendar cal = new GregorianCalendar();
        // The calendar uses the default time zone to split the millisecond value into year, month
        // and day for the picker.
        cal.setTimeInMillis(value.getTime());
        // MONTH is 0-based, which is
        // what DatePickerDialog expects.
        final DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int d) {
                DialogHelper.onDatePicked(listener, view, y, m, d);
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        if (showNotAssigned) {
            // "Not assigned" takes the slot of the
            // picker's own Cancel button.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.not_assigned), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    DialogHelper.onDateCleared(listener, dialogInterface, i);
                }
            });
        }
        if (showCurrentDate) {
            // Neutral slot for "current date"; it reports the present moment whatever day the
            // picker shows.
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.current_date), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    DialogHelper.onTodayPicked(listener, dialogInterface, i);
                }
            });
        }
        dialog.show();
    }

    /**
     * Lists every MetadataSource except UNDEFINED by its name resource. A row tap reports the
     * source; "not assigned" reports UNDEFINED through a listener that must be non-null.
     */
    public static void showDescriptionSourceDialog(Context context, final MetadataSource selected, final DescriptionSourceListener listener) {
        View view = View.inflate(context, R.layout.dialog_select_language, (ViewGroup) null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.details_description_source);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.not_assigned, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onSelected(MetadataSource.UNDEFINED);
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        ListView list = (ListView) view.findViewById(android.R.id.list);
        final DescriptionSourceAdapter adapter = new DescriptionSourceAdapter(context, selected, listener, dialog);
        list.setAdapter(adapter);
        dialog.show();
        // UNDEFINED has no row, so nothing is looked up for it.
        if (selected != MetadataSource.UNDEFINED) {
            list.post(new Runnable() {
                @Override
                public void run() {
                    int v = adapter.indexOfSource(selected);
                    if (-1 != v) {
                        list.setSelection(v);
                    }
                }
            });
        }
    }

    public interface DescriptionSourceListener {
        void onSelected(MetadataSource metadataSource);
    }

    /**
     * Rows are the non-UNDEFINED MetadataSource values in enum order; the one identical to
     * selectedSource is drawn in the selected colour.
     */
    private static class DescriptionSourceAdapter extends BaseAdapter {
        private String placeholder = "";
        private final Context context;
        private final MetadataSource selectedSource;
        private final DescriptionSourceListener listener;
        private final AlertDialog dialog;
        private final ArrayList<DescriptionSourceItem> items;

        private class DescriptionSourceItem {
            public final MetadataSource source;

            public DescriptionSourceItem(MetadataSource source) {
                this.source = source;
            }
        }

        public DescriptionSourceAdapter(Context ctx, MetadataSource selectedSource, DescriptionSourceListener listener, AlertDialog dialog) {
            this.context = ctx;
            this.selectedSource = selectedSource;
            this.listener = listener;
            this.dialog = dialog;
            // Sized for every constant, one slot more than the rows it will hold.
            this.items = new ArrayList<>(MetadataSource.values().length);
            for (MetadataSource source : MetadataSource.values()) {
                if (source != MetadataSource.UNDEFINED) {
                    this.items.add(new DescriptionSourceItem(source));
                }
            }
        }

        /**
         * Linear search by identity; returns -1 for UNDEFINED or null, since neither has a row.
         */
        public int indexOfSource(MetadataSource source) {
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.get(i).source == source) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        /**
         * A click listener is attached only when a row is inflated. Recycled rows keep it, and
         * because the tag is set again on every bind, the listener reads whichever item the row
         * now shows.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            View item;
            if (view != null) {
                item = view;
            } else {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
                item = inflater.inflate(R.layout.language_list_item, viewgroup, false);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DescriptionSourceItem selection = (DescriptionSourceItem) v.getTag();
                        if (DescriptionSourceAdapter.this.listener != null) {
                            DescriptionSourceAdapter.this.listener.onSelected(selection.source);
                        }
                        // The adapter closes the dialog itself after reporting, since its rows are
                        // not the builder's buttons.
                        DescriptionSourceAdapter.this.dialog.dismiss();
                    }
                });
            }
            DescriptionSourceItem availableSource = this.items.get(position);
            ((TextView) item.findViewById(R.id.language_name)).setText(availableSource.source.getNameResId());
            ((ImageView) item.findViewById(R.id.language_flag)).setImageResource(R.drawable.empty_flag);
            // Identity comparison; an UNDEFINED selection matches no row.
            if (this.selectedSource == availableSource.source) {
                ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.blue_selectedColor));
            } else {
                ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.text_1Color));
            }
            // The flag image is set and then hidden, so the row shows text only.
            item.findViewById(R.id.language_flag).setVisibility(View.GONE);
            item.setTag(availableSource);
            return item;
        }

        /**
         * Every row reports itself disabled, so the ListView's own item-click and selection
         * handling stay out of the way, and taps go to the row's click listener.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * Both values are star counts times two; -1 for both means reset.
     */
    public interface PersonalRatingListener {
        void onPersonalRatingSet(int discRating, int movieRating);
    }

    /**
     * Shows a disc bar and a movie bar. Until the user touches the movie bar, moving the disc bar
     * copies its rating into the movie bar; the first change the user makes on the movie bar stops
     * that. OK reports both ratings doubled, Reset reports -1 twice, and Cancel reports nothing.
     */
    public static void showPersonalRatingDialog(Context context, String title, int drating, int mrating, final PersonalRatingListener listener) {
        AlertDialog.Builder ratingDialog = new AlertDialog.Builder(context);
        View v = View.inflate(context, R.layout.disc_and_movie_personal_rating_dialog, (ViewGroup) null);
        final RatingBar mRatingBar = (RatingBar) v.findViewById(R.id.movie_rating_bar);
        final RatingBar dRatingBar = (RatingBar) v.findViewById(R.id.disc_rating_bar);
        // Values of zero or below leave the bar at its layout default; for example, drating 7
        // shows 3.5 stars.
        if (drating > 0) {
            dRatingBar.setRating(((float) drating) / 2.0f);
        }
        // Attached after the disc bar gets its start value and before the movie bar gets its own,
        // so neither start value triggers the copy.
        dRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The movie bar's tag stays null until the user changes that bar; a Boolean TRUE
                // means the movie rating was set by hand and must not be overwritten.
                if (mRatingBar.getTag() == null || !((Boolean) mRatingBar.getTag()).booleanValue()) {
                    mRatingBar.setRating(rating);
                }
            }
        });
        if (mrating > 0) {
            mRatingBar.setRating(((float) mrating) / 2.0f);
        }
        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Programmatic changes, including the copy from the disc bar, arrive with fromUser
                // false and leave the tag alone.
                if (fromUser) {
                    ratingBar.setTag(Boolean.TRUE);
                }
            }
        });
        ratingDialog.setTitle(title);
        ratingDialog.setView(v);
        ratingDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Converts back to the doubled scale and truncates: 3.5 stars gives 7, and an
                // untouched empty bar gives 0, not -1.
                int discRating = (int) (dRatingBar.getRating() * 2.0f);
                int movieRating = (int) (mRatingBar.getRating() * 2.0f);
                if (listener != null) {
                    listener.onPersonalRatingSet(discRating, movieRating);
                }
                dialog.dismiss();
            }
        });
        ratingDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ratingDialog.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // -1 for both marks a reset, which is distinct from a 0 rating.
                    listener.onPersonalRatingSet(-1, -1);
                }
                dialog.dismiss();
            }
        });
        ratingDialog.create().show();
    }

    /**
     * Receives the DiscType parsed from the tapped row's tag in the disc-type popup.
     */
    public interface CountryFilterListener {
        void onSelected(DiscType discType);
    }

    /**
     * Receives a listed ProductionStatus, or UNDEFINED from the not-assigned button.
     */
    public interface ProductionStatusListener {
        void onSelected(ProductionStatus productionStatus);
    }

    /**
     * Lists every ProductionStatus except UNDEFINED by its string resource. A row tap reports the
     * status; "not assigned" reports UNDEFINED through a listener that must be non-null.
     */
    public static void showProductionStatusDialog(Context context, final ProductionStatus selected, final ProductionStatusListener listener) {
        View view = View.inflate(context, R.layout.dialog_select_language, (ViewGroup) null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.details_status);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.not_assigned, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Called without a null check, unlike the adapter's row path.
                listener.onSelected(ProductionStatus.UNDEFINED);
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        ListView list = (ListView) view.findViewById(android.R.id.list);
        final ProductionStatusAdapter adapter = new ProductionStatusAdapter(context, selected, listener, dialog);
        list.setAdapter(adapter);
        dialog.show();
        // UNDEFINED has no row, so no scroll is posted for it.
        if (!(selected == ProductionStatus.UNDEFINED)) {
            list.post(new Runnable() {
                @Override
                public void run() {
                    int v = adapter.indexOfStatus(selected);
                    if (-1 != v) {
                        list.setSelection(v);
                    }
                }
            });
        }
    }

    /**
     * Same row pattern as the other enum pickers: the non-UNDEFINED ProductionStatus values in
     * enum order, the identical one highlighted, and the tag read back on tap.
     */
    private static class ProductionStatusAdapter extends BaseAdapter {
        private String placeholder = "";
        private final Context context;
        private final ArrayList<ProductionStatusItem> items;
        private final ProductionStatus selectedStatus;
        private final ProductionStatusListener listener;
        private final AlertDialog dialog;

        private class ProductionStatusItem {
            public final ProductionStatus status;

            public ProductionStatusItem(ProductionStatus status) {
                this.status = status;
            }
        }

        public ProductionStatusAdapter(Context ctx, ProductionStatus selectedStatus, ProductionStatusListener listener, AlertDialog dialog) {
            this.context = ctx;
            this.selectedStatus = selectedStatus;
            this.listener = listener;
            this.dialog = dialog;
            this.items = new ArrayList<>(ProductionStatus.values().length);
            for (ProductionStatus status : ProductionStatus.values()) {
                if (status != ProductionStatus.UNDEFINED) {
                    this.items.add(new ProductionStatusItem(status));
                }
            }
        }

        /**
         * Identity search over the rows; -1 when the status is UNDEFINED or absent.
         */
        public int indexOfStatus(ProductionStatus status) {
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.get(i).status == status) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            View item;
            if (view != null) {
                item = view;
            } else {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
                item = inflater.inflate(R.layout.language_list_item, viewgroup, false);
                // Set once at inflation; the tag written below on each bind keeps it pointing at
                // the current status.
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProductionStatusItem selection = (ProductionStatusItem) v.getTag();
                        if (ProductionStatusAdapter.this.listener != null) {
                            ProductionStatusAdapter.this.listener.onSelected(selection.status);
                        }
                        ProductionStatusAdapter.this.dialog.dismiss();
                    }
                });
            }
            ProductionStatusItem availableStatus = this.items.get(position);
            ((TextView) item.findViewById(R.id.language_name)).setText(availableStatus.status.getStringRes());
            ((ImageView) item.findViewById(R.id.language_flag)).setImageResource(R.drawable.empty_flag);
            // Only the text colour marks the selection; the row background is left as it is.
            if (this.selectedStatus == availableStatus.status) {
                ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.blue_selectedColor));
            } else {
                ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.text_1Color));
            }
            item.findViewById(R.id.language_flag).setVisibility(View.GONE);
            item.setTag(availableStatus);
            return item;
        }

        /**
         * Rows are disabled for the ListView, so taps are handled only by the row click listener
         * above.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * onTypeSelected carries UNDEFINED plus typed text for custom entries, or a listed VideoSource
     * with empty text. onClear comes from "not assigned", and onCancel from Cancel or Back.
     */
    public interface TypeListener {
        void onClear();

        void onTypeSelected(VideoSource videoSource, String customText);

        void onCancel();
    }

    /**
     * onNumberSet is reachable only for new discs, and onNextNumber only for existing ones.
     * onNotSpecified comes from the neutral button for new discs and from the in-view button for
     * existing ones. onDoNotAssign is offered only for series discs.
     */
    public interface CollectionNumberListener {
        void onNextNumber();

        void onNumberSet(int number);

        void onNotSpecified();

        void onDoNotAssign();
    }

    /**
     * Serves two cases in one view. For a new disc it shows an editable number with OK and a "not
     * specified" neutral button. For an existing disc the number field is hidden, and the in-view
     * next-number and not-specified buttons act at once. The do-not-assign button appears only for
     * series discs. activity must be a MainBaseActivity, because invalid input is reported through
     * it.
     */
    public static void showCollectionNumberDialog(final Activity activity, boolean newDisc, CollectionNumberInfo.CollectionNumberValue currentValue, boolean isSeriesDisc, final CollectionNumberListener listener) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_edit_collection_number, (ViewGroup) null);
        final EditText numberInput = (EditText) view.findViewById(R.id.value);
        if (newDisc) {
            // NOT_SET and VARIES start empty with a placeholder hint, NEXT_NUMBER is filled from
            // the database's next free number, and any other mode shows the stored number as both
            // text and hint.
            if (currentValue.getMode() == CollectionNumberInfo.CollectionNumberMode.NOT_SET) {
                numberInput.setText("");
                numberInput.setHint(activity.getString(R.string.not_set_value_placeholder));
            } else if (currentValue.getMode() == CollectionNumberInfo.CollectionNumberMode.NEXT_NUMBER) {
                numberInput.setText(String.valueOf(ItemDatabase.instance.getNextCollectionNum()));
            } else if (currentValue.getMode() == CollectionNumberInfo.CollectionNumberMode.VARIES) {
                numberInput.setText("");
                numberInput.setHint(activity.getString(R.string.varies_value_placeholder));
            } else {
                numberInput.setText(String.valueOf(currentValue.getNumber()));
                numberInput.setHint(String.valueOf(currentValue.getNumber()));
            }
        } else {
            // Existing discs never type a number; they pick one of the in-view actions instead.
            numberInput.setVisibility(View.GONE);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.collection_number));
        builder.setView(view);
        builder.setCancelable(true);
        // A null listener still closes the dialog; nothing is reported on Cancel.
        builder.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null);
        if (newDisc) {
            // Registered with a null listener only so that the button exists; its real handler is
            // installed after show().
            builder.setPositiveButton(R.string.ok, (DialogInterface.OnClickListener) null);
            // AlertDialog closes itself after a builder button's handler runs, so this handler
            // only reports.
            builder.setNeutralButton(R.string.not_specified, (d, which) -> onNotSpecifiedClicked(listener, d, which));
        }
        // show() on the builder creates and shows the dialog in one step; getButton only returns
        // the buttons once the dialog is shown.
        final AlertDialog dialog = builder.show();
        if (newDisc) {
            // Replacing the button's View click listener bypasses AlertDialog's automatic dismiss,
            // so the dialog stays open when the input is not a valid number.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // parseInt throws on empty text, such as a blank NOT_SET field, on
                        // non-digits, and on values outside the int range. The catch then shows
                        // the fill-all-fields message and keeps the dialog open.
                        int number = Integer.parseInt(numberInput.getText().toString());
                        if (listener != null) {
                            listener.onNumberSet(number);
                        }
                        dialog.dismiss();
                    } catch (Exception e) {
                        ((MainBaseActivity) activity).showErrorMessage(activity.getString(R.string.fill_all_fields));
                    }
                }
            });
        }
        Button doNotAssignButton = (Button) view.findViewById(R.id.do_not_assign);
        // The button is wired only for series discs and hidden otherwise, for new and existing
        // discs alike.
        if (isSeriesDisc) {
            doNotAssignButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDoNotAssign();
                    }
                    dialog.dismiss();
                }
            });
        } else {
            doNotAssignButton.setVisibility(View.GONE);
        }
        Button nextNumberButton = (Button) view.findViewById(R.id.next_number);
        // Wired only for existing discs, where it reports onNextNumber and closes; for new discs
        // it is hidden.
        if (!newDisc) {
            nextNumberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (newDisc) {
                        numberInput.setText(String.valueOf(ItemDatabase.instance.getNextCollectionNum()));
                    } else {
                        if (listener != null) {
                            listener.onNextNumber();
                        }
                        dialog.dismiss();
                    }
                }
            });
        } else {
            nextNumberButton.setVisibility(View.GONE);
        }
        Button notSpecifiedButton = (Button) view.findViewById(R.id.not_specified);
        // New discs use the neutral button instead, so the in-view not-specified button and its
        // three separators are hidden, and setup ends here.
        if (newDisc) {
            notSpecifiedButton.setVisibility(View.GONE);
            view.findViewById(R.id.separator_1).setVisibility(View.GONE);
            view.findViewById(R.id.separator_2).setVisibility(View.GONE);
            view.findViewById(R.id.separator_3).setVisibility(View.GONE);
            return;
        }
        // Reached only for existing discs; reports and closes at once, with no confirmation.
        notSpecifiedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNotSpecified();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * A builder button handler: the dialog closes on its own after this returns, so only the
     * listener is told.
     */
    private static void onNotSpecifiedClicked(CollectionNumberListener listener, DialogInterface d, int which) {
        if (listener != null) {
            listener.onNotSpecified();
        }
    }

    /**
     * Shows disc types in a centred popup; usePlural adds an "all" row for UNDEFINED. usePlural is
     * unboxed, so it must not be null. discTypes.getLabel() marks the current row, and no row is
     * scrolled to.
     */
    public static void showCountryFilterDropDown(Context context, DiscType discTypes, Boolean usePlural, CountryFilterListener listener) {
        final PopupMenuView popup = new PopupMenuView(context);
        LinearLayout rootView = (LinearLayout) popup.inflateContent(R.layout.drop_down_menu_add_title_countries, null);
        ListView list = (ListView) rootView.findViewById(R.id.countries_list);
        CountryFilterAdapter adapter = new CountryFilterAdapter(context, discTypes.getLabel(), usePlural, listener, popup);
        list.setAdapter(adapter);
        popup.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Width fits the adapter's longest label by character count, measured with a flag icon as
        // in the country popup.
        popup.setPopupWidth(measureItemWidth(context, adapter.getLongestLabel(), R.drawable.unitedstates));
        popup.showAtLocation(Gravity.CENTER, 0, 0);
    }

    /**
     * Lists every HdrType except UNDEFINED by its label under the high_dynamic_range title. A row
     * tap reports the type; "not assigned" reports HdrType.UNDEFINED through a listener that must
     * be non-null.
     */
    public static void showReleaseStatusDialog(Context context, final HdrType selected, final ReleaseStatusListener listener) {
        View view = View.inflate(context, R.layout.dialog_select_language, (ViewGroup) null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.high_dynamic_range);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.not_assigned, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onSelected(HdrType.UNDEFINED);
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        ListView list = (ListView) view.findViewById(android.R.id.list);
        final ReleaseStatusAdapter adapter = new ReleaseStatusAdapter(context, selected, listener, dialog);
        list.setAdapter(adapter);
        dialog.show();
        // UNDEFINED has no row, so the scroll is skipped.
        if (!(selected == HdrType.UNDEFINED)) {
            list.post(new Runnable() {
                @Override
                public void run() {
                    int v = adapter.indexOfStatus(selected);
                    if (-1 != v) {
                        list.setSelection(v);
                    }
                }
            });
        }
    }

    /**
     * Shows selectable languages in a centred popup sized to the longest display name. With
     * addEmptyItem, a NEUTRAL row comes first. A tap reports the Language and closes the popup.
     */
    public static void showLanguageFilterDropDown(Context context, final Language selected, boolean addEmptyItem, LanguageListener listener) {
        final PopupMenuView popup = new PopupMenuView(context);
        LinearLayout rootView = (LinearLayout) popup.inflateContent(R.layout.drop_down_menu_add_title_languages, null);
        final ListView list = (ListView) rootView.findViewById(R.id.languages_list);
        final LanguageAdapter adapter = new LanguageAdapter(context, selected, addEmptyItem, listener, popup);
        list.setAdapter(adapter);
        popup.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The longest name is collected in the adapter's constructor, so the adapter must be built
        // before this call.
        popup.setPopupWidth(measureItemWidth(context, adapter.getLongestLabel(), R.drawable.unitedstates));
        popup.showAtLocation(Gravity.CENTER, 0, 0);
        if (selected != Language.UNDEFINED) {
            list.post(new Runnable() {
                // Posted because the popup has just been shown and its list is not laid out yet.
                @Override
                public void run() {
                    int pos = adapter.indexOfLanguage(selected);
                    if (pos != -1) {
                        // Focus is held only for the setSelection call and then dropped, leaving
                        // the list positioned but unfocused.
                        list.requestFocusFromTouch();
                        list.setSelection(pos);
                        list.clearFocus();
                    }
                }
            });
        }
    }

    /**
     * Row model for SortFieldAdapter; selected is fixed at construction by comparing identity with
     * the current sort option.
     */
    public static class SortFieldItem {
        public SortOption value;
        public boolean selected;

        public SortFieldItem(SortOption value, boolean selected) {
            this.value = value;
            this.selected = selected;
        }
    }

    /**
     * Row model for SortDirectionAdapter; value is one of the two orders shown.
     */
    public static class SortDirectionItem {
        public SortOrder value;
        public boolean selected;

        public SortDirectionItem(SortOrder value, boolean selected) {
            this.value = value;
            this.selected = selected;
        }
    }

    /**
     * Shows the given sort options under a custom header in a ListView built in code. A tap
     * reports the option and dismisses; Back or an outside touch reports onCancel. No buttons are
     * shown.
     */
    public static void showSortDialog(Activity c, ArrayList<SortOption> sortFields, SortOption selection, final SortSelectionListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        View titleView = c.getLayoutInflater().inflate(R.layout.dialog_header_layout, (ViewGroup) null);
        ((TextView) titleView.findViewById(R.id.dialog_title_view)).setText(R.string.menu_Sort);
        builder.setCustomTitle(titleView);
        builder.setInverseBackgroundForced(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        final AlertDialog dialog = builder.create();
        // Index in the caller's list, which matches row order because the adapter keeps every
        // option; -1 if selection is absent.
        final int selectedPosition = sortFields.indexOf(selection);
        SortFieldAdapter adapter = new SortFieldAdapter(c, sortFields, selection, new SortFieldAdapter.SortFieldItemListener() {
            @Override
            public void onItemSelected(SortOption item) {
                if (listener != null) {
                    listener.onSelected(item);
                }
                // dismiss() rather than cancel(), so onCancel is not called after a pick.
                dialog.dismiss();
            }
        });
        final ListView list = new ListView(c);
        list.setBackgroundColor(ThemeUtils.getThemeColor(c, R.attr.overflow_menu_backgroundColor));
        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setDividerHeight(0);
        list.setDivider(null);
        dialog.setView(list);
        dialog.show();
        list.post(new Runnable() {
            @Override
            public void run() {
                list.smoothScrollToPosition(selectedPosition);
            }
        });
    }

    /**
     * onSelected carries the tapped option; onCancel is only for a cancelled dialog.
     */
    public interface SortSelectionListener {

        void onSelected(SortOption sortOption);

        void onCancel();
    }

    /**
     * Receives the chosen string itself, taken from the caller's list.
     */
    public interface SingleChoiceListener {
        void onSelected(String choice);
    }

    /**
     * One row per sort option, in the given order, with the option identical to selected
     * highlighted; taps go to SortFieldItemListener, and the show method decides what happens
     * next.
     */
    private static class SortFieldAdapter extends BaseAdapter {
        private Context context = null;
        private ArrayList<SortFieldItem> items = new ArrayList<>();
        private SortFieldItemListener listener;

        public interface SortFieldItemListener {
            void onItemSelected(SortOption sortOption);
        }

        public SortFieldAdapter(Context ctx, List<SortOption> sortFields, SortOption selected, SortFieldItemListener itemListener) {
            this.context = ctx;
            this.listener = itemListener;
            for (SortOption item : sortFields) {
                // Identity comparison: a sort option listed twice is highlighted twice.
                this.items.add(new SortFieldItem(item, item == selected));
            }
        }

        @Override
        public int getCount() {
            ArrayList<SortFieldItem> arrayList = this.items;
            if (arrayList != null) {
                return arrayList.size();
            }
            return 0;
        }

        @Override
        public SortFieldItem getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        private void bindView(View view, SortFieldItem item) {
            LinearLayout sortItemView = (LinearLayout) view.findViewById(R.id.sort_item_view);
            // Attached on every bind, so even a recycled row's listener reads the item from the
            // tag set further down.
            sortItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (SortFieldAdapter.this.listener != null) {
                        SortFieldAdapter.this.listener.onItemSelected(((SortFieldItem) view.getTag()).value);
                    }
                }
            });
            sortItemView.setSelected(item.selected);
            if (item.selected) {
                sortItemView.setBackgroundColor(ThemeUtils.getThemeColor(this.context, R.attr.overflow_menu_item_background_selected_drawable));
            } else {
                sortItemView.setBackgroundColor(ThemeUtils.getThemeColor(this.context, R.attr.overflow_menu_backgroundColor));
            }
            sortItemView.setTag(item);
            TextView sortItemValue = (TextView) view.findViewById(R.id.sort_item_value);
            // Label comes from the option's string resource id.
            sortItemValue.setText(this.context.getString(item.value.getLabelResId()));
            sortItemValue.setTextColor(ThemeUtils.getThemeColor(this.context, item.selected ? R.attr.blue_selectedColor : R.attr.text_1Color));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = View.inflate(this.context, R.layout.sort_list_row, (ViewGroup) null);
            }
            bindView(row, getItem(position));
            return row;
        }
    }

    /**
     * Only ASCENDING and DESCENDING are offered, in that order. Unlike the other list dialogs, the
     * row is selected directly before show(), with no posted Runnable. A tap reports and
     * dismisses, and cancelling reports onCancel.
     */
    public static void showSortDirectionDialog(Activity c, SortOrder selection, final SortDirectionListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        View titleView = c.getLayoutInflater().inflate(R.layout.dialog_header_layout, (ViewGroup) null);
        ((TextView) titleView.findViewById(R.id.dialog_title_view)).setText(R.string.settings_sort_direction);
        builder.setCustomTitle(titleView);
        builder.setInverseBackgroundForced(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        final AlertDialog dialog = builder.create();
        ArrayList<SortOrder> directions = new ArrayList<>();
        directions.add(SortOrder.ASCENDING);
        directions.add(SortOrder.DESCENDING);
        // -1 when selection is neither of the two, for example UNDEFINED; then no row is
        // highlighted.
        int selectedPosition = directions.indexOf(selection);
        SortDirectionAdapter adapter = new SortDirectionAdapter(c, directions, selection, new SortDirectionAdapter.SortDirectionItemListener() {
            @Override
            public void onItemSelected(SortOrder item) {
                if (listener != null) {
                    // Maps a null item to UNDEFINED, so the listener never receives null.
                    listener.onSelected(item == null ? SortOrder.UNDEFINED : item);
                }
                dialog.dismiss();
            }
        });
        ListView list = new ListView(c);
        list.setBackgroundColor(ThemeUtils.getThemeColor(c, R.attr.overflow_menu_backgroundColor));
        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Set before the dialog is shown; this works because the adapter is already attached.
        list.setSelection(selectedPosition);
        list.setDividerHeight(0);
        list.setDivider(null);
        dialog.setView(list);
        dialog.show();
    }

    public interface SortDirectionListener {
        void onSelected(SortOrder sortOrder);

        void onCancel();
    }

    /**
     * Two-row adapter for the sort direction dialog; labels come from a string array indexed by
     * each order's getOrder().
     */
    private static class SortDirectionAdapter extends BaseAdapter {
        private Context context = null;
        private ArrayList<SortDirectionItem> items = new ArrayList<>();
        private SortDirectionItemListener listener;

        public interface SortDirectionItemListener {
            void onItemSelected(SortOrder sortOrder);
        }

        public SortDirectionAdapter(Context ctx, List<SortOrder> directions, SortOrder selected, SortDirectionItemListener itemListener) {
            this.context = ctx;
            this.listener = itemListener;
            for (SortOrder item : directions) {
                this.items.add(new SortDirectionItem(item, item == selected));
            }
        }

        private void bindView(View view, SortDirectionItem item) {
            LinearLayout sortItemView = (LinearLayout) view.findViewById(R.id.sort_item_view);
            sortItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (SortDirectionAdapter.this.listener != null) {
                        // The tag, reset on every bind, tells which direction the tapped row
                        // holds.
                        SortDirectionAdapter.this.listener.onItemSelected(((SortDirectionItem) view.getTag()).value);
                    }
                }
            });
            sortItemView.setSelected(item.selected);
            if (item.selected) {
                sortItemView.setBackgroundColor(ThemeUtils.getThemeColor(this.context, R.attr.overflow_menu_item_background_selected_drawable));
            } else {
                sortItemView.setBackgroundColor(ThemeUtils.getThemeColor(this.context, R.attr.overflow_menu_backgroundColor));
            }
            sortItemView.setTag(item);
            TextView directionName = (TextView) view.findViewById(R.id.sort_item_value);
            // The label is read from R.array.settings_sort_direction at getOrder(). If the array
            // is not longer than that index, the first entry is used; for example, a two-entry
            // array and order 2 show entry 0.
            if (this.context.getResources().getStringArray(R.array.settings_sort_direction).length > item.value.getOrder()) {
                directionName.setText(this.context.getResources().getStringArray(R.array.settings_sort_direction)[item.value.getOrder()]);
            } else {
                directionName.setText(this.context.getResources().getStringArray(R.array.settings_sort_direction)[0]);
            }
            directionName.setTextColor(ThemeUtils.getThemeColor(this.context, item.selected ? R.attr.blue_selectedColor : R.attr.text_1Color));
        }

        @Override
        public SortDirectionItem getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public int getCount() {
            ArrayList<SortDirectionItem> arrayList = this.items;
            if (arrayList != null) {
                return arrayList.size();
            }
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = View.inflate(this.context, R.layout.sort_list_row, (ViewGroup) null);
            }
            bindView(row, getItem(position));
            return row;
        }
    }

    /**
     * indexOf finds the first equal string, so with duplicates the first one is pre-checked; a
     * selection not in the list leaves nothing checked. Tapping a row only moves the check mark,
     * and OK reports the checked string.
     */
    public static void showSingleChoiceStringDialog(Context context, final ArrayList<String> list, String selection, String title, final SingleChoiceListener listener) {
        int selectedPosition = list.indexOf(selection);
        // The rows are a snapshot of the list taken here, while the OK handler later reads from
        // the live list by position.
        CharSequence[] choices = list.toArray(new CharSequence[list.size()]);
        AlertDialog.Builder d = new AlertDialog.Builder(context);
        d.setSingleChoiceItems(choices, selectedPosition, (DialogInterface.OnClickListener) null).setTitle(title).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
                AlertDialog alertDialog = (AlertDialog) di;
                // The dialog object still holds its list after dismiss(), so the checked position
                // can be read here.
                int selectedValue = alertDialog.getListView().getCheckedItemPosition();
                if (listener != null && selectedValue != -1) {
                    // Returns the string at that position in the caller's list, so the list must
                    // not change while the dialog is open.
                    listener.onSelected(list.get(selectedValue));
                }
            }
        });
        // A null handler gives a button that only closes the dialog.
        d.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null);
        d.show();
    }

    /**
     * Receives the field text exactly as typed, possibly empty.
     */
    public interface TextInputListener {
        void onTextConfirmed(String text);
    }

    /**
     * Text field from personal_edit_text, set to the caller's input type and initial value. OK
     * reports the current text, even when it is empty; Cancel and Back report nothing.
     */
    public static void showTextInputDialog(Context context, int inputType, String title, String initialValue, String hint, final TextInputListener listener) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(title);
        final EditText text = (EditText) View.inflate(context, R.layout.personal_edit_text, (ViewGroup) null);
        // inputType holds InputType flags chosen by the caller, for example a number class.
        text.setRawInputType(inputType);
        text.setText(initialValue);
        text.setHint(hint);
        b.setView(text);
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (listener != null) {
                    listener.onTextConfirmed(text.getText().toString());
                }
                d.dismiss();
            }
        });
        // Back or an outside touch only closes the dialog; no callback is made.
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                d.dismiss();
            }
        });
        b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
            }
        });
        b.create().show();
    }

    /**
     * Like showTextInputDialog, but with an optional message, an optional neutral button and
     * Cancel button, and a plain EditText built in code. An empty or null title or message is left
     * out entirely.
     */
    public static void showTextInputDialogWithButtons(Context context, int inputType, String title, String infoMessage, String hint, String initialValue, final TextInputListener textListener, ButtonOption neutralButton, boolean showCancel, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            b.setTitle(title);
        }
        if (!TextUtils.isEmpty(infoMessage)) {
            b.setMessage(infoMessage);
        }
        final EditText input = new EditText(context);
        input.setRawInputType(inputType);
        input.setHint(hint);
        input.setText(initialValue);
        b.setView(input);
        // The only button that reads the field; the neutral button's handler receives just the
        // dialog, not the text.
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (textListener != null) {
                    textListener.onTextConfirmed(input.getText().toString());
                }
                d.dismiss();
            }
        });
        // Without showCancel the dialog can still be closed by Back, unless the caller's dialog
        // settings prevent it.
        if (showCancel) {
            b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    d.dismiss();
                }
            });
        }
        if (neutralButton != null) {
            b.setNeutralButton(neutralButton.label, neutralButton.listener);
        }
        // Called on Back or an outside touch; the Cancel button dismisses and does not trigger it.
        if (cancelListener != null) {
            b.setOnCancelListener(cancelListener);
        }
        b.show();
    }

    /**
     * rating is twice the star count, or -1 after Reset.
     */
    public interface RatingListener {
        void onRatingSet(int rating);
    }

    /**
     * Single rating bar centred in a wrapper layout. OK reports the doubled star count, Reset
     * reports -1, and Cancel reports nothing.
     */
    public static void showRatingBarDialog(Context context, String title, int rating, final RatingListener listener) {
        AlertDialog.Builder ratingDialog = new AlertDialog.Builder(context);
        final RatingBar ratingBar = (RatingBar) View.inflate(context, R.layout.personal_rating_bar, (ViewGroup) null);
        // Zero or negative leaves the bar at its layout default; 7 shows 3.5 stars.
        if (rating > 0) {
            ratingBar.setRating(((float) rating) / 2.0f);
        }
        LinearLayout layout = new LinearLayout(context);
        // The gravity below
        // centres the bar.
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(ratingBar);
        ratingDialog.setTitle(title);
        ratingDialog.setView(layout);
        ratingDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 3.5 stars gives 7, and zero stars gives 0, which is distinct from Reset's -1.
                int rating = (int) (ratingBar.getRating() * 2.0f);
                if (listener != null) {
                    listener.onRatingSet(rating);
                }
                dialog.dismiss();
            }
        });
        ratingDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ratingDialog.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onRatingSet(-1);
                }
                dialog.dismiss();
            }
        });
        ratingDialog.create().show();
    }

    /**
     * Receives either an aspect-ratio label or free text, depending on which control the user
     * used.
     */
    public interface TextListener {
        void onTextSelected(String text);
    }

    /**
     * Lists the known AspectRatio labels plus a custom text field. A tapped row reports its label.
     * Done reports the field's text, which is empty unless the user typed or the selected value
     * was not in the list. "Not assigned" reports UNDEFINED's label.
     */
    public static void showAspectRatioDialog(Context context, String selectedValue, final TextListener listener) {
        View view = View.inflate(context, R.layout.dialog_with_list_and_edit, (ViewGroup) null);
        EditText input = (EditText) view.findViewById(R.id.custom_value);
        ListView list = (ListView) view.findViewById(R.id.items_list);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.details_aspect_ratio);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null);
        // Goes through clearTextSelection, which calls the listener without a null check, so
        // listener must not be null.
        builder.setNeutralButton(R.string.not_assigned, (d, which) -> clearTextSelection(listener, d, which));
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onTextSelected(input.getText().toString());
                }
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        input.setHint(R.string.aspect_ratio_hint);
        // The adapter holds the dialog so that a row tap can report and close without touching the
        // custom field.
        final LanguageOptionAdapter adapter = new LanguageOptionAdapter(context, selectedValue, listener, dialog);
        list.setAdapter(adapter);
        dialog.show();
        // Empty or null means no current value, so the field stays blank and the list stays at the
        // top.
        if (!TextUtils.isEmpty(selectedValue)) {
            list.post(new Runnable() {
                @Override
                public void run() {
                    selectOrSetText(adapter, selectedValue, list, input);
                }
            });
        }
    }

    /**
     * Reports UNDEFINED's label rather than an empty string, then closes.
     */
    private static void clearTextSelection(TextListener listener, DialogInterface dialog, int which) {
        listener.onTextSelected(AspectRatio.UNDEFINED.getLabel());
        dialog.dismiss();
    }

    // Selects a known value in the list, otherwise puts it into the custom field.
    private static void selectOrSetText(LanguageOptionAdapter adapter, String value, ListView list, EditText input) {
        // Matches by label text, so a stored value spelled differently from every label goes to
        // the custom field instead.
        int pos = adapter.indexOfValue(value);
        if (pos != -1) {
            list.setSelection(pos);
        } else if (!TextUtils.isEmpty(value)) {
            input.setText(value);
        }
    }

    /**
     * Aspect ratio rows: every AspectRatio except UNDEFINED, shown and reported by label. The row
     * equal to selectedValue, compared with the null-tolerant TextUtils.equals, is highlighted.
     */
    private static class LanguageOptionAdapter extends BaseAdapter {
        private String placeholder = "";
        private final Context context;
        private final String selectedValue;
        private final TextListener listener;
        private final AlertDialog dialog;
        private final ArrayList<AspectRatioItem> items;

        private class AspectRatioItem {
            public final AspectRatio ratio;

            public AspectRatioItem(AspectRatio ratio) {
                this.ratio = ratio;
            }
        }

        public LanguageOptionAdapter(Context ctx, String selectedValue, TextListener listener, AlertDialog dialog) {
            this.context = ctx;
            this.selectedValue = selectedValue;
            this.listener = listener;
            this.dialog = dialog;
            this.items = new ArrayList<>(AspectRatio.values().length);
            for (AspectRatio ratio : AspectRatio.values()) {
                if (ratio != AspectRatio.UNDEFINED) {
                    this.items.add(new AspectRatioItem(ratio));
                }
            }
        }

        /**
         * Linear search by label; -1 when no listed ratio has this exact text.
         */
        public int indexOfValue(String value) {
            for (int i = 0; i < this.items.size(); i++) {
                if (TextUtils.equals(this.items.get(i).ratio.getLabel(), value)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            View item;
            if (view != null) {
                item = view;
            } else {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
                item = inflater.inflate(R.layout.language_list_item, viewgroup, false);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AspectRatioItem selection = (AspectRatioItem) v.getTag();
                        if (LanguageOptionAdapter.this.listener != null) {
                            // Reports the label, not the constant, so rows and typed text reach
                            // the listener the same way.
                            LanguageOptionAdapter.this.listener.onTextSelected(selection.ratio.getLabel());
                        }
                        LanguageOptionAdapter.this.dialog.dismiss();
                    }
                });
            }
            AspectRatioItem availableRatio = this.items.get(position);
            ((TextView) item.findViewById(R.id.language_name)).setText(availableRatio.ratio.getLabel());
            ((ImageView) item.findViewById(R.id.language_flag)).setImageResource(R.drawable.empty_flag);
            // TextUtils.equals treats two nulls as equal and otherwise compares content, so a null
            // selectedValue highlights nothing here.
            if (TextUtils.equals(this.selectedValue, availableRatio.ratio.getLabel())) {
                ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.blue_selectedColor));
            } else {
                ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.text_1Color));
            }
            item.findViewById(R.id.language_flag).setVisibility(View.GONE);
            item.setTag(availableRatio);
            return item;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * Full-screen popup showing a message and a button label. A tap on the background, the message
     * or the button dismisses it, and nothing is reported to the caller.
     */
    public static void showInfoDropDown(Context context, String message, String buttonText) {
        final PopupMenuView popup = new PopupMenuView(context);
        LinearLayout rootView = (LinearLayout) popup.inflateContent(R.layout.drop_down_menu_info, null);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        TextView messageView = (TextView) rootView.findViewById(com.facebook.R.id.message);
        messageView.setText(message);
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        TextView buttonView = (TextView) rootView.findViewById(com.facebook.R.id.button);
        buttonView.setText(buttonText);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        // The popup fills both directions.
        popup.setPopupHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setPopupWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.showAtLocation(Gravity.CENTER, 0, 0);
    }

    /**
     * Audio-track rows: three fixed kinds, each paired with Language.UNDEFINED, followed by one
     * LANGUAGE row per selectable language. A tap reports the row's kind and language and closes
     * the dialog.
     */
    private static class AudioLanguageAdapter extends BaseAdapter {
        private String title = "";
        private final Context context;
        private final AlertDialog dialog;
        private final AudioLanguageListener listener;
        private final ArrayList<AudioLanguageItem> items;
        private final Language selectedLanguage;
        private final AudioTrack.AudioKind selectedType;

        private class AudioLanguageItem {
            public final AudioTrack.AudioKind type;
            public final Language language;

            public AudioLanguageItem(AudioTrack.AudioKind type, Language language) {
                this.type = type;
                this.language = language;
            }
        }

        public AudioLanguageAdapter(Context ctx, AudioTrack.AudioKind selectedType, Language selectedLanguage, AudioLanguageListener listener, AlertDialog dialog) {
            this.context = ctx;
            this.selectedType = selectedType;
            this.selectedLanguage = selectedLanguage;
            this.listener = listener;
            this.dialog = dialog;
            ArrayList<Language> languages = Language.getSelectableLanguages(ctx);
            this.items = new ArrayList<>(languages.size());
            // The fixed rows come first, so language rows start at position 3.
            this.items.add(new AudioLanguageItem(AudioTrack.AudioKind.COMMENTARY, Language.UNDEFINED));
            this.items.add(new AudioLanguageItem(AudioTrack.AudioKind.MUSIC, Language.UNDEFINED));
            this.items.add(new AudioLanguageItem(AudioTrack.AudioKind.OTHER, Language.UNDEFINED));
            Iterator<Language> it = languages.iterator();
            while (it.hasNext()) {
                this.items.add(new AudioLanguageItem(AudioTrack.AudioKind.LANGUAGE, it.next()));
            }
        }

        /**
         * Both fields must match. For example, (LANGUAGE, a listed language) finds its row at 3 or
         * later, while (MUSIC, a real language) finds nothing, because the MUSIC row holds
         * UNDEFINED.
         */
        public int indexOfSelection(AudioTrack.AudioKind kind, Language language) {
            for (int i = 0; i < this.items.size(); i++) {
                AudioLanguageItem item = this.items.get(i);
                if (item.type == kind && item.language == language) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            View item;
            if (view != null) {
                item = view;
            } else {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
                item = inflater.inflate(R.layout.language_list_item, viewgroup, false);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AudioLanguageItem langItem = (AudioLanguageItem) v.getTag();
                        if (AudioLanguageAdapter.this.listener != null) {
                            // Forwards both fields as stored in the row, so a fixed-kind row
                            // always reports UNDEFINED as its language.
                            AudioLanguageAdapter.this.listener.onSelected(langItem.type, langItem.language);
                        }
                        AudioLanguageAdapter.this.dialog.dismiss();
                    }
                });
            }
            AudioLanguageItem audioLangItem = this.items.get(position);
            // Language rows show the language's display name; fixed rows show the string for their
            // kind.
            if (audioLangItem.type == AudioTrack.AudioKind.LANGUAGE) {
                ((TextView) item.findViewById(R.id.language_name)).setText(Language.getDisplayName(this.context, audioLangItem.language));
                ((ImageView) item.findViewById(R.id.language_flag)).setImageResource(audioLangItem.language.iconResId);
                // A language row is highlighted only for that exact language, while a fixed row
                // below is highlighted for its kind alone.
                if (this.selectedType == AudioTrack.AudioKind.LANGUAGE && this.selectedLanguage == audioLangItem.language) {
                    ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.blue_selectedColor));
                } else {
                    ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.text_1Color));
                }
            } else {
                ((TextView) item.findViewById(R.id.language_name)).setText(this.context.getString(audioLangItem.type.getResId()));
                ((ImageView) item.findViewById(R.id.language_flag)).setImageResource(R.drawable.empty_flag);
                if (this.selectedType == audioLangItem.type) {
                    ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.blue_selectedColor));
                } else {
                    ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.text_1Color));
                }
            }
            // The icon is assigned on both branches but then hidden, so every row shows text only.
            item.findViewById(R.id.language_flag).setVisibility(View.GONE);
            item.setTag(audioLangItem);
            return item;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * Receives AudioChannelLayout values; UNDEFINED comes only from the not-assigned button.
     */
    public interface HdrFormatListener {
        void onSelected(AudioChannelLayout audioChannelLayout);
    }

    /**
     * Rows are the non-UNDEFINED AudioChannelLayout values in enum order, shown by label, with the
     * one identical to selectedFormat highlighted.
     */
    private static class HdrFormatAdapter extends BaseAdapter {
        private String placeholder = "";
        private final Context context;
        private final HdrFormatListener listener;
        private final AlertDialog dialog;
        private final ArrayList<HdrFormatItem> items;
        private final AudioChannelLayout selectedFormat;

        private class HdrFormatItem {
            public final AudioChannelLayout format;

            public HdrFormatItem(AudioChannelLayout format) {
                this.format = format;
            }
        }

        public HdrFormatAdapter(Context ctx, AudioChannelLayout selectedFormat, HdrFormatListener listener, AlertDialog dialog) {
            this.context = ctx;
            this.selectedFormat = selectedFormat;
            this.listener = listener;
            this.dialog = dialog;
            this.items = new ArrayList<>(AudioChannelLayout.values().length);
            for (AudioChannelLayout format : AudioChannelLayout.values()) {
                if (format != AudioChannelLayout.UNDEFINED) {
                    this.items.add(new HdrFormatItem(format));
                }
            }
        }

        /**
         * Identity search; -1 for UNDEFINED, which has no row.
         */
        public int indexOfFormat(AudioChannelLayout format) {
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.get(i).format == format) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            View item;
            if (view != null) {
                item = view;
            } else {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
                item = inflater.inflate(R.layout.language_list_item, viewgroup, false);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HdrFormatItem selection = (HdrFormatItem) v.getTag();
                        if (HdrFormatAdapter.this.listener != null) {
                            // Reports the value carried in the row's tag, which is reset on every
                            // bind.
                            HdrFormatAdapter.this.listener.onSelected(selection.format);
                        }
                        HdrFormatAdapter.this.dialog.dismiss();
                    }
                });
            }
            HdrFormatItem availableFormat = this.items.get(position);
            ((TextView) item.findViewById(R.id.language_name)).setText(availableFormat.format.getLabel());
            ((ImageView) item.findViewById(R.id.language_flag)).setImageResource(R.drawable.empty_flag);
            if (this.selectedFormat == availableFormat.format) {
                ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.blue_selectedColor));
            } else {
                ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.text_1Color));
            }
            item.findViewById(R.id.language_flag).setVisibility(View.GONE);
            item.setTag(availableFormat);
            return item;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * kind and language arrive together; language is UNDEFINED for the fixed rows.
     */
    public interface AudioLanguageListener {
        void onSelected(AudioTrack.AudioKind audioKind, Language language);
    }

    /**
     * Rows are the non-UNDEFINED AudioFormat values in enum order, shown by label, with the one
     * identical to selectedFormat highlighted.
     */
    private static class ColorSpaceAdapter extends BaseAdapter {
        private String placeholder = "";
        private final Context context;
        private final ColorSpaceListener listener;
        private final AlertDialog dialog;
        private final ArrayList<ColorSpaceItem> items;
        private final AudioFormat selectedColorSpace;

        private class ColorSpaceItem {
            public final AudioFormat colorSpace;

            public ColorSpaceItem(AudioFormat format) {
                this.colorSpace = format;
            }
        }

        public ColorSpaceAdapter(Context ctx, AudioFormat selectedFormat, ColorSpaceListener listener, AlertDialog dialog) {
            this.context = ctx;
            this.selectedColorSpace = selectedFormat;
            this.listener = listener;
            this.dialog = dialog;
            this.items = new ArrayList<>(AudioFormat.values().length);
            for (AudioFormat colorSpace : AudioFormat.values()) {
                if (colorSpace != AudioFormat.UNDEFINED) {
                    this.items.add(new ColorSpaceItem(colorSpace));
                }
            }
        }

        /**
         * Identity search over the AudioFormat rows; -1 when not listed.
         */
        public int indexOfColorSpace(AudioFormat colorSpace) {
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.get(i).colorSpace == colorSpace) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            View item;
            if (view != null) {
                item = view;
            } else {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
                item = inflater.inflate(R.layout.language_list_item, viewgroup, false);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ColorSpaceItem selection = (ColorSpaceItem) v.getTag();
                        if (ColorSpaceAdapter.this.listener != null) {
                            // The row's tag, not its position, decides which AudioFormat is
                            // reported.
                            ColorSpaceAdapter.this.listener.onSelected(selection.colorSpace);
                        }
                        ColorSpaceAdapter.this.dialog.dismiss();
                    }
                });
            }
            ColorSpaceItem availableFormat = this.items.get(position);
            ((TextView) item.findViewById(R.id.language_name)).setText(availableFormat.colorSpace.getLabel());
            ((ImageView) item.findViewById(R.id.language_flag)).setImageResource(R.drawable.empty_flag);
            if (this.selectedColorSpace == availableFormat.colorSpace) {
                ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.blue_selectedColor));
            } else {
                ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.text_1Color));
            }
            item.findViewById(R.id.language_flag).setVisibility(View.GONE);
            item.setTag(availableFormat);
            return item;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * Receives an AudioFormat; UNDEFINED comes from the not-assigned button.
     */
    public interface ColorSpaceListener {
        void onSelected(AudioFormat audioFormat);
    }

    /**
     * Receives the BackdropContentType rebuilt from the tapped row's label.
     */
    public interface LocalizedLanguageListener {
        void onSelected(BackdropContentType backdropContentType);
    }

    /**
     * Shows each BackdropContentType except UNDEFINED by its localized string and keeps a map from
     * that string back to the type's label. The row tag holds the label, and a tap turns it back
     * into a type with fromLabel.
     */
    private static class LocalizedLanguageAdapter extends BaseAdapter {
        private HashMap<String, String> valueByLabel = null;
        private ArrayList<String> labels = null;
        private Context context;
        private String selectedValue;
        private LocalizedLanguageListener listener;
        private PopupMenuView popup;

        public LocalizedLanguageAdapter(Context ctx, String selected, LocalizedLanguageListener languageListener, PopupMenuView menu) {
            this.context = ctx;
            this.selectedValue = selected;
            this.listener = languageListener;
            this.popup = menu;
            this.valueByLabel = new HashMap<>(BackdropContentType.values().length);
            this.labels = new ArrayList<>(BackdropContentType.values().length);
            for (BackdropContentType language : BackdropContentType.values()) {
                if (language != BackdropContentType.UNDEFINED) {
                    // Keyed by the shown text: if two types share a localized string, the later
                    // type's label wins, and both rows carry it.
                    this.valueByLabel.put(ctx.getString(language.getResId()), language.getLabel());
                    this.labels.add(ctx.getString(language.getResId()));
                }
            }
        }

        @Override
        public int getCount() {
            return this.labels.size();
        }

        @Override
        public Object getItem(int i) {
            return this.labels.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            TextView languageItem;
            if (view == null) {
                languageItem = (TextView) ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.drop_down_menu_trailers_list_countries_item, viewgroup, false);
                languageItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String selection = (String) v.getTag();
                        if (LocalizedLanguageAdapter.this.listener != null) {
                            // fromLabel rebuilds the type from the label stored in the tag,
                            // because the row itself holds only text.
                            LocalizedLanguageAdapter.this.listener.onSelected(BackdropContentType.Companion.fromLabel(selection));
                        }
                        LocalizedLanguageAdapter.this.popup.dismiss();
                    }
                });
            } else {
                languageItem = (TextView) view;
            }
            String name = this.labels.get(position);
            String value = this.valueByLabel.get(name);
            languageItem.setText(name);
            languageItem.setTag(value);
            // The map lookup always succeeds here, because every shown text was put into the map
            // in the constructor.
            if (value.equals(this.selectedValue)) {
                languageItem.setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.blue_selectedColor));
            } else {
                languageItem.setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.text_1Color));
            }
            return languageItem;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * Receives either a tapped preset or the field text, which may be empty.
     */
    public interface ConditionListener {
        void onConditionSet(String condition);
    }

    /**
     * Receives the item's value, never its label.
     */
    public interface LocalizedStringListener {
        void onSelected(String value);
    }

    /**
     * Keeps the caller's array itself, so its length is the row count. Each row shows an item's
     * label and reports its value on tap.
     */
    private static class StringListAdapter extends BaseAdapter {
        private Context context;
        private String selectedValue;
        private LocalizedStringListener listener;
        private AlertDialog dialog;
        private LocalizedStringItem[] items;

        public StringListAdapter(Context ctx, String selection, LocalizedStringItem[] items, LocalizedStringListener listener, AlertDialog dialog) {
            this.context = ctx;
            this.selectedValue = selection;
            this.listener = listener;
            this.dialog = dialog;
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.length;
        }

        @Override
        public Object getItem(int index) {
            return this.items[index];
        }

        @Override
        public long getItemId(int index) {
            return (long) index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.string_list_item, parent, false);
                // Attached only when the row is first inflated; the handler reads the value from
                // the row tag, which is set on every bind.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String selection = (String) v.getTag();
                        if (StringListAdapter.this.listener != null) {
                            StringListAdapter.this.listener.onSelected(selection);
                        }
                        StringListAdapter.this.dialog.dismiss();
                    }
                });
            } else {
                view = convertView;
            }
            ((TextView) view.findViewById(R.id.string_item)).setText(this.items[position].label);
            // The value is tagged on both the text view and the row; the click handler reads the
            // row's tag.
            view.findViewById(R.id.string_item).setTag(this.items[position].value);
            // value.equals throws if an item's value is null; a null selectedValue simply
            // highlights nothing.
            if (this.items[position].value.equals(this.selectedValue)) {
                ((TextView) view.findViewById(R.id.string_item)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.blue_selectedColor));
            } else {
                ((TextView) view.findViewById(R.id.string_item)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.text_1Color));
            }
            view.setTag(this.items[position].value);
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * Disc-type popup rows, with an optional "all" row; the tag holds a type label that fromLabel
     * turns back into a DiscType on tap.
     */
    private static class CountryFilterAdapter extends BaseAdapter {
        private HashMap<String, String> valueByLabel = null;
        private ArrayList<String> labels = null;
        private String longestLabel = "";
        private Context context;
        private String selectedValue;
        private CountryFilterListener listener;
        private PopupMenuView popup;

        public CountryFilterAdapter(Context ctx, String selected, Boolean usePlural, CountryFilterListener filterListener, PopupMenuView menu) {
            this.context = ctx;
            this.selectedValue = selected;
            this.listener = filterListener;
            this.popup = menu;
            this.valueByLabel = new HashMap<>(DiscType.values().length);
            this.labels = new ArrayList<>(DiscType.values().length);
            for (DiscType t : DiscType.values()) {
                // In plural mode every DiscType is listed, with UNDEFINED shown as the "all"
                // string; otherwise UNDEFINED is left out.
                if (usePlural) {
                    // The map is keyed by the type's label, while rows are looked up by their
                    // shown text, so a row whose text has no map entry gets a null value.
                    this.valueByLabel.put(t.getLabel(), t.getLabel());
                    if (t == DiscType.UNDEFINED) {
                        this.labels.add(ctx.getString(R.string.all));
                    } else {
                        this.labels.add(t.getLabel());
                    }
                    // The longest label is compared by character count, and in plural mode it
                    // includes UNDEFINED's own label rather than the "all" text.
                    if (t.getLabel().length() > this.longestLabel.length()) {
                        this.longestLabel = t.getLabel();
                    }
                } else if (t != DiscType.UNDEFINED) {
                    this.valueByLabel.put(t.getLabel(), t.getLabel());
                    this.labels.add(t.getLabel());
                    if (t.getLabel().length() > this.longestLabel.length()) {
                        this.longestLabel = t.getLabel();
                    }
                }
            }
        }

        public String getLongestLabel() {
            return this.longestLabel;
        }

        @Override
        public int getCount() {
            return this.labels.size();
        }

        @Override
        public Object getItem(int i) {
            return this.labels.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            TextView countriesItem;
            if (view == null) {
                countriesItem = (TextView) ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.drop_down_menu_trailers_list_countries_item, viewgroup, false);
                countriesItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String selection = (String) v.getTag();
                        if (CountryFilterAdapter.this.listener != null) {
                            CountryFilterAdapter.this.listener.onSelected(DiscType.Companion.fromLabel(selection));
                        }
                        CountryFilterAdapter.this.popup.dismiss();
                    }
                });
            } else {
                countriesItem = (TextView) view;
            }
            String label = this.labels.get(position);
            // May be null when no map key equals the shown text; the checks below treat null as
            // empty.
            String value = this.valueByLabel.get(label);
            countriesItem.setText(label);
            countriesItem.setTag(value);
            // A row is highlighted when both value and selection are empty, or when a non-empty
            // value equals the selection.
            if ((TextUtils.isEmpty(value) && TextUtils.isEmpty(this.selectedValue)) || (!TextUtils.isEmpty(value) && value.equals(this.selectedValue))) {
                countriesItem.setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.blue_selectedColor));
            } else {
                countriesItem.setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.text_1Color));
            }
            return countriesItem;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * Rows are the non-UNDEFINED HdrType values in enum order, shown by label, with the one
     * identical to selectedStatus highlighted.
     */
    private static class ReleaseStatusAdapter extends BaseAdapter {
        private String placeholder = "";
        private final Context context;
        private final ArrayList<ReleaseStatusItem> items;
        private final HdrType selectedStatus;
        private final ReleaseStatusListener listener;
        private final AlertDialog dialog;

        private class ReleaseStatusItem {
            public final HdrType status;

            public ReleaseStatusItem(HdrType status) {
                this.status = status;
            }
        }

        public ReleaseStatusAdapter(Context ctx, HdrType selectedStatus, ReleaseStatusListener listener, AlertDialog dialog) {
            this.context = ctx;
            this.selectedStatus = selectedStatus;
            this.listener = listener;
            this.dialog = dialog;
            this.items = new ArrayList<>(HdrType.values().length);
            for (HdrType status : HdrType.values()) {
                if (status != HdrType.UNDEFINED) {
                    this.items.add(new ReleaseStatusItem(status));
                }
            }
        }

        /**
         * Identity search over the HdrType rows; -1 for UNDEFINED or an unlisted value.
         */
        public int indexOfStatus(HdrType status) {
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.get(i).status == status) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            View item;
            if (view != null) {
                item = view;
            } else {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
                item = inflater.inflate(R.layout.language_list_item, viewgroup, false);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReleaseStatusItem selection = (ReleaseStatusItem) v.getTag();
                        if (ReleaseStatusAdapter.this.listener != null) {
                            // Reports the HdrType from the tag; the show method's neutral button
                            // is the only source of UNDEFINED.
                            ReleaseStatusAdapter.this.listener.onSelected(selection.status);
                        }
                        ReleaseStatusAdapter.this.dialog.dismiss();
                    }
                });
            }
            ReleaseStatusItem availableStatus = this.items.get(position);
            ((TextView) item.findViewById(R.id.language_name)).setText(availableStatus.status.getLabel());
            ((ImageView) item.findViewById(R.id.language_flag)).setImageResource(R.drawable.empty_flag);
            if (this.selectedStatus == availableStatus.status) {
                ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.blue_selectedColor));
            } else {
                ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.text_1Color));
            }
            item.findViewById(R.id.language_flag).setVisibility(View.GONE);
            item.setTag(availableStatus);
            return item;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * Receives an HdrType; UNDEFINED comes from the not-assigned button.
     */
    public interface ReleaseStatusListener {
        void onSelected(HdrType hdrType);
    }

    /**
     * Receives the Language held in the tapped row's tag.
     */
    public interface LanguageListener {
        void onSelected(Language language);
    }

    /**
     * Language popup rows, shown by display name and tagged with the Language itself. It also
     * tracks the longest display name so that the popup width fits it.
     */
    private static class LanguageAdapter extends BaseAdapter {
        private String longestLabel = "";
        private final Context context;
        private final Language selectedLanguage;
        private final LanguageListener listener;
        private final PopupMenuView popup;
        private final ArrayList<Language> languages;

        public LanguageAdapter(Context ctx, Language selected, boolean addEmptyItem, LanguageListener languageListener, PopupMenuView menu) {
            this.context = ctx;
            this.selectedLanguage = selected;
            this.listener = languageListener;
            this.popup = menu;
            // When addEmptyItem is set, NEUTRAL is inserted at position 0 of the list returned
            // here, moving every language down one place.
            this.languages = Language.getSelectableLanguages(ctx);
            if (addEmptyItem) {
                this.languages.add(0, Language.NEUTRAL);
            }
            // Starts from NEUTRAL's name, so the width allows for it even when no NEUTRAL row is
            // added; only a strictly longer name replaces it, counted in characters.
            this.longestLabel = ctx.getString(Language.NEUTRAL.nameResId);
            Iterator<Language> it = this.languages.iterator();
            while (it.hasNext()) {
                String displayName = Language.getDisplayName(ctx, it.next());
                if (displayName.length() > this.longestLabel.length()) {
                    this.longestLabel = displayName;
                }
            }
        }

        /**
         * Uses equals via indexOf, so it returns the first matching row, or -1.
         */
        public int indexOfLanguage(Language language) {
            return this.languages.indexOf(language);
        }

        public String getLongestLabel() {
            return this.longestLabel;
        }

        @Override
        public int getCount() {
            return this.languages.size();
        }

        @Override
        public Object getItem(int i) {
            return this.languages.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            TextView languageItem;
            if (view == null) {
                languageItem = (TextView) ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.drop_down_menu_trailers_list_countries_item, viewgroup, false);
                languageItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Language selection = (Language) v.getTag();
                        if (LanguageAdapter.this.listener != null) {
                            LanguageAdapter.this.listener.onSelected(selection);
                        }
                        LanguageAdapter.this.popup.dismiss();
                    }
                });
            } else {
                languageItem = (TextView) view;
            }
            Language language = this.languages.get(position);
            languageItem.setText(Language.getDisplayName(this.context, language));
            languageItem.setTag(language);
            // equals rather than identity, so a null selectedLanguage highlights nothing.
            if (language.equals(this.selectedLanguage)) {
                languageItem.setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.blue_selectedColor));
            } else {
                languageItem.setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.text_1Color));
            }
            return languageItem;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * Receives the Country from the tapped row, ANY included when that row is shown.
     */
    public interface CountryListener {
        void onSelected(Country country);
    }

    /**
     * Country popup rows with a flag drawn at the left. The list is sorted by the Country helper,
     * and ANY is optionally put first; the longest name is tracked for width.
     */
    private static class CountryAdapter extends BaseAdapter {
        private String longestLabel = "";
        private final Context context;
        private final Country selectedCountry;
        private final CountryListener listener;
        private final PopupMenuView popup;
        private final ArrayList<Country> countries;

        public CountryAdapter(Context ctx, Country selected, boolean addEmptyItem, CountryListener countryListener, PopupMenuView menu) {
            this.context = ctx;
            this.selectedCountry = selected;
            this.listener = countryListener;
            this.popup = menu;
            this.countries = Country.listSorted(ctx);
            if (addEmptyItem) {
                // ANY goes in front of the sorted list, so real countries start at position 1 in
                // that case.
                this.countries.add(0, Country.ANY);
            }
            // Starts from ANY's name, so the width fits it even without the ANY row; a later name
            // must be strictly longer, in characters, to replace it.
            this.longestLabel = ctx.getString(Country.ANY.nameResId);
            Iterator<Country> it = this.countries.iterator();
            while (it.hasNext()) {
                String name = ctx.getString(it.next().nameResId);
                if (name.length() > this.longestLabel.length()) {
                    this.longestLabel = name;
                }
            }
        }

        /**
         * equals-based lookup; -1 when the country is not in the list, for example UNDEFINED.
         */
        public int indexOfCountry(Country country) {
            return this.countries.indexOf(country);
        }

        public String getLongestLabel() {
            return this.longestLabel;
        }

        @Override
        public int getCount() {
            return this.countries.size();
        }

        @Override
        public Object getItem(int i) {
            return this.countries.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            TextView countriesItem;
            if (view == null) {
                countriesItem = (TextView) ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.drop_down_menu_trailers_list_countries_item, viewgroup, false);
                countriesItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Country selection = (Country) v.getTag();
                        if (CountryAdapter.this.listener != null) {
                            CountryAdapter.this.listener.onSelected(selection);
                        }
                        CountryAdapter.this.popup.dismiss();
                    }
                });
            } else {
                countriesItem = (TextView) view;
            }
            Country country = this.countries.get(i);
            String name = this.context.getString(country.nameResId);
            // The flag is a left compound drawable, the same layout measureItemWidth uses for
            // sizing.
            countriesItem.setCompoundDrawablesWithIntrinsicBounds(this.context.getResources().getDrawable(country.flagResId), null, null, null);
            countriesItem.setText(name);
            countriesItem.setTag(country);
            // Identity comparison with the selected Country.
            if (country == this.selectedCountry) {
                countriesItem.setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.blue_selectedColor));
            } else {
                countriesItem.setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.text_1Color));
            }
            return countriesItem;
        }

        @Override
        public boolean isEnabled(int i) {
            return false;
        }
    }

    /**
     * Alignment popup rows: each BackdropAlignment except UNDEFINED is shown by its localized
     * string and tagged with its label, which fromLabel turns back into the constant on tap.
     */
    private static class CountryDropDownAdapter extends BaseAdapter {
        private HashMap<String, String> valueByLabel = null;
        private ArrayList<String> labels = null;
        private Context context;
        private String selectedValue;
        private CountryDropDownListener listener;
        private PopupMenuView popup;

        public CountryDropDownAdapter(Context ctx, String selected, CountryDropDownListener alignmentListener, PopupMenuView menu) {
            this.context = ctx;
            this.selectedValue = selected;
            this.listener = alignmentListener;
            this.popup = menu;
            this.valueByLabel = new HashMap<>(BackdropAlignment.values().length);
            this.labels = new ArrayList<>(BackdropAlignment.values().length);
            for (BackdropAlignment alignment : BackdropAlignment.values()) {
                if (alignment != BackdropAlignment.UNDEFINED) {
                    // Keyed by shown text, so two alignments with the same localized string share
                    // one label.
                    this.valueByLabel.put(ctx.getString(alignment.getResId()), alignment.getLabel());
                    this.labels.add(ctx.getString(alignment.getResId()));
                }
            }
        }

        @Override
        public int getCount() {
            return this.labels.size();
        }

        @Override
        public Object getItem(int i) {
            return this.labels.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            TextView languageItem;
            if (view == null) {
                languageItem = (TextView) ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.drop_down_menu_trailers_list_countries_item, viewgroup, false);
                languageItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String selection = (String) v.getTag();
                        if (CountryDropDownAdapter.this.listener != null) {
                            CountryDropDownAdapter.this.listener.onSelected(BackdropAlignment.Companion.fromLabel(selection));
                        }
                        CountryDropDownAdapter.this.popup.dismiss();
                    }
                });
            } else {
                languageItem = (TextView) view;
            }
            String name = this.labels.get(position);
            String value = this.valueByLabel.get(name);
            languageItem.setText(name);
            languageItem.setTag(value);
            // Every shown text has a map entry, so value is not null here.
            if (value.equals(this.selectedValue)) {
                languageItem.setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.blue_selectedColor));
            } else {
                languageItem.setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.text_1Color));
            }
            return languageItem;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    public interface CountryDropDownListener {
        void onSelected(BackdropAlignment backdropAlignment);
    }

    /**
     * The movie parental-rating picker's rows: up to eight ratings whose texts come from
     * country-specific string resources, with duplicate texts removed.
     */
    private static class ParentalRatingAdapter extends BaseAdapter {
        private String placeholder = "";
        private final Context context;
        private final int selectedRating;
        private final ParentalRatingListener listener;
        private final AlertDialog dialog;
        private final ArrayList<ParentalRatingItem> items;

        private class ParentalRatingItem {
            public final int rating;
            public final String label;

            public ParentalRatingItem(String label, int rating) {
                this.rating = rating;
                this.label = label;
            }
        }

        public ParentalRatingAdapter(Context ctx, Country country, int selectedRating, ParentalRatingListener ratingListener, AlertDialog dialog) {
            this.context = ctx;
            this.selectedRating = selectedRating;
            this.listener = ratingListener;
            this.dialog = dialog;
            ArrayList<String> labels = new ArrayList<>(8);
            this.items = new ArrayList<>(8);
            // Tries ratings 1 to 8 in order; the resource name is the prefix, the country's
            // compact name and the number.
            for (int i = 1; i < 9; i++) {
                int id = ctx.getResources().getIdentifier("parent_rating_" + country.getCompactName() + i, "string", ctx.getPackageName());
                // getIdentifier returns 0 when no such string exists; the United States resource
                // with the same number is used instead, and ctx.getString throws
                // Resources.NotFoundException if that one is missing too.
                if (id == 0) {
                    id = ctx.getResources().getIdentifier("parent_rating_" + Country.UNITED_STATES.getCompactName() + i, "string", ctx.getPackageName());
                }
                String label = ctx.getString(id);
                // A text already seen is skipped, so each text appears once, under the lowest
                // rating that produced it. For example, if ratings 2 and 3 share a text, only
                // rating 2 is listed, and a stored 3 is neither highlighted nor scrolled to.
                if (!labels.contains(label)) {
                    labels.add(label);
                    this.items.add(new ParentalRatingItem(label, i));
                }
            }
        }

        /**
         * Matches the rating number; ratings dropped as duplicates return -1.
         */
        public int indexOfRating(int rating) {
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.get(i).rating == rating) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            View item;
            if (view != null) {
                item = view;
            } else {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
                item = inflater.inflate(R.layout.language_list_item, viewgroup, false);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ParentalRatingItem selection = (ParentalRatingItem) v.getTag();
                        if (ParentalRatingAdapter.this.listener != null) {
                            // Reports both the number and the shown text, so the caller can store
                            // the label as displayed.
                            ParentalRatingAdapter.this.listener.onRatingSelected(selection.rating, selection.label);
                        }
                        ParentalRatingAdapter.this.dialog.dismiss();
                    }
                });
            }
            ParentalRatingItem availableRating = this.items.get(position);
            ((TextView) item.findViewById(R.id.language_name)).setText(availableRating.label);
            ((ImageView) item.findViewById(R.id.language_flag)).setImageResource(R.drawable.empty_flag);
            // Only the row holding exactly the stored number is highlighted.
            if (this.selectedRating == availableRating.rating) {
                ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.blue_selectedColor));
            } else {
                ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.text_1Color));
            }
            item.findViewById(R.id.language_flag).setVisibility(View.GONE);
            item.setTag(availableRating);
            return item;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    public interface ParentalRatingListener {
        void onRatingSelected(int rating, String label);
    }

    /**
     * Series version of the parental-rating rows, built from serie_parent_rating_ resources with
     * the same United States fallback and removal of duplicate texts.
     */
    private static class SeriesParentalRatingAdapter extends BaseAdapter {
        private String placeholder = "";
        private final Context context;
        private final int selectedRating;
        private final SeriesParentalRatingListener listener;
        private final AlertDialog dialog;
        private final ArrayList<SeriesParentalRatingItem> items;

        private class SeriesParentalRatingItem {
            public final int rating;
            public final String label;

            public SeriesParentalRatingItem(String label, int rating) {
                this.rating = rating;
                this.label = label;
            }
        }

        public SeriesParentalRatingAdapter(Context ctx, Country country, int selectedRating, SeriesParentalRatingListener ratingListener, AlertDialog dialog) {
            this.context = ctx;
            this.selectedRating = selectedRating;
            this.listener = ratingListener;
            this.dialog = dialog;
            ArrayList<String> labels = new ArrayList<>(8);
            this.items = new ArrayList<>(8);
            // Ratings 1 to 8 are tried in turn, so at most eight rows are produced.
            for (int i = 1; i < 9; i++) {
                int id = ctx.getResources().getIdentifier("serie_parent_rating_" + country.getCompactName() + i, "string", ctx.getPackageName());
                // A missing country string falls back to the United States string with the same
                // number; getString throws if both are missing.
                if (id == 0) {
                    id = ctx.getResources().getIdentifier("serie_parent_rating_" + Country.UNITED_STATES.getCompactName() + i, "string", ctx.getPackageName());
                }
                String label = ctx.getString(id);
                // Later ratings with a repeated text are dropped, keeping the lowest number for
                // each text.
                if (!labels.contains(label)) {
                    labels.add(label);
                    this.items.add(new SeriesParentalRatingItem(label, i));
                }
            }
        }

        /**
         * -1 for a rating that was dropped as a duplicate or is outside 1 to 8.
         */
        public int indexOfRating(int rating) {
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.get(i).rating == rating) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            View item;
            if (view != null) {
                item = view;
            } else {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
                item = inflater.inflate(R.layout.language_list_item, viewgroup, false);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SeriesParentalRatingItem selection = (SeriesParentalRatingItem) v.getTag();
                        if (SeriesParentalRatingAdapter.this.listener != null) {
                            SeriesParentalRatingAdapter.this.listener.onRatingSelected(selection.rating, selection.label);
                        }
                        SeriesParentalRatingAdapter.this.dialog.dismiss();
                    }
                });
            }
            SeriesParentalRatingItem availableRating = this.items.get(position);
            ((TextView) item.findViewById(R.id.language_name)).setText(availableRating.label);
            ((ImageView) item.findViewById(R.id.language_flag)).setImageResource(R.drawable.empty_flag);
            if (this.selectedRating == availableRating.rating) {
                ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.blue_selectedColor));
            } else {
                ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.text_1Color));
            }
            item.findViewById(R.id.language_flag).setVisibility(View.GONE);
            item.setTag(availableRating);
            return item;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    public interface SeriesParentalRatingListener {
        void onRatingSelected(int rating, String label);
    }

    /**
     * Receives a SeriesStatus; UNDEFINED comes only from the not-assigned button.
     */
    public interface MediaStatusListener {
        void onSelected(SeriesStatus seriesStatus);
    }

    /**
     * Rows are the non-UNDEFINED SeriesStatus values in enum order, shown by their title resource,
     * with the one identical to selectedStatus highlighted.
     */
    private static class MediaStatusAdapter extends BaseAdapter {
        private String placeholder = "";
        private final Context context;
        private final ArrayList<MediaStatusItem> items;
        private final SeriesStatus selectedStatus;
        private final MediaStatusListener listener;
        private final AlertDialog dialog;

        private class MediaStatusItem {
            public final SeriesStatus status;

            public MediaStatusItem(SeriesStatus status) {
                this.status = status;
            }
        }

        public MediaStatusAdapter(Context ctx, SeriesStatus selectedStatus, MediaStatusListener listener, AlertDialog dialog) {
            this.context = ctx;
            this.selectedStatus = selectedStatus;
            this.listener = listener;
            this.dialog = dialog;
            this.items = new ArrayList<>(SeriesStatus.values().length);
            for (SeriesStatus status : SeriesStatus.values()) {
                if (status != SeriesStatus.UNDEFINED) {
                    this.items.add(new MediaStatusItem(status));
                }
            }
        }

        /**
         * Identity search; -1 for UNDEFINED, which is not listed.
         */
        public int indexOfStatus(SeriesStatus status) {
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.get(i).status == status) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            View item;
            if (view != null) {
                item = view;
            } else {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
                item = inflater.inflate(R.layout.language_list_item, viewgroup, false);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MediaStatusItem selection = (MediaStatusItem) v.getTag();
                        if (MediaStatusAdapter.this.listener != null) {
                            // The tag decides which status is reported, so recycled rows stay
                            // correct.
                            MediaStatusAdapter.this.listener.onSelected(selection.status);
                        }
                        MediaStatusAdapter.this.dialog.dismiss();
                    }
                });
            }
            MediaStatusItem availableStatus = this.items.get(position);
            ((TextView) item.findViewById(R.id.language_name)).setText(availableStatus.status.getTitleResId());
            ((ImageView) item.findViewById(R.id.language_flag)).setImageResource(R.drawable.empty_flag);
            if (this.selectedStatus == availableStatus.status) {
                ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.blue_selectedColor));
            } else {
                ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.text_1Color));
            }
            item.findViewById(R.id.language_flag).setVisibility(View.GONE);
            item.setTag(availableStatus);
            return item;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * Rows are the non-UNDEFINED VideoFormat values in enum order, shown by label, with the one
     * identical to selectedStandard highlighted.
     */
    private static class VideoStandardAdapter extends BaseAdapter {
        private String placeholder = "";
        private final Context context;
        private final ArrayList<VideoStandardItem> items;
        private final VideoFormat selectedStandard;
        private final VideoStandardListener listener;
        private final AlertDialog dialog;

        private class VideoStandardItem {
            public final VideoFormat standard;

            public VideoStandardItem(VideoFormat standard) {
                this.standard = standard;
            }
        }

        public VideoStandardAdapter(Context ctx, VideoFormat selectedStandard, VideoStandardListener listener, AlertDialog dialog) {
            this.context = ctx;
            this.selectedStandard = selectedStandard;
            this.listener = listener;
            this.dialog = dialog;
            this.items = new ArrayList<>(VideoFormat.values().length);
            for (VideoFormat standard : VideoFormat.values()) {
                if (standard != VideoFormat.UNDEFINED) {
                    this.items.add(new VideoStandardItem(standard));
                }
            }
        }

        /**
         * Identity search over the VideoFormat rows; -1 when the format is not listed.
         */
        public int indexOfStandard(VideoFormat standard) {
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.get(i).standard == standard) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            View item;
            if (view != null) {
                item = view;
            } else {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
                item = inflater.inflate(R.layout.language_list_item, viewgroup, false);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VideoStandardItem selection = (VideoStandardItem) v.getTag();
                        if (VideoStandardAdapter.this.listener != null) {
                            // Reports the VideoFormat stored in the tag set on the last bind.
                            VideoStandardAdapter.this.listener.onSelected(selection.standard);
                        }
                        VideoStandardAdapter.this.dialog.dismiss();
                    }
                });
            }
            VideoStandardItem availableRating = this.items.get(position);
            ((TextView) item.findViewById(R.id.language_name)).setText(availableRating.standard.getLabel());
            ((ImageView) item.findViewById(R.id.language_flag)).setImageResource(R.drawable.empty_flag);
            if (this.selectedStandard == availableRating.standard) {
                ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.blue_selectedColor));
            } else {
                ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.text_1Color));
            }
            item.findViewById(R.id.language_flag).setVisibility(View.GONE);
            item.setTag(availableRating);
            return item;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * Receives a VideoFormat; UNDEFINED comes from the not-assigned button.
     */
    public interface VideoStandardListener {
        void onSelected(VideoFormat videoFormat);
    }

    /**
     * true means row 0 was checked, and false means any other row.
     */
    public interface BooleanChoiceListener {
        void onBooleanChosen(boolean value);
    }

    /**
     * kind and language arrive together; language is UNDEFINED for the OTHER row.
     */
    public interface SubtitleLanguageListener {
        void onSelected(Subtitle.SubtitleKind subtitleKind, Language language);
    }

    /**
     * Subtitle rows: one OTHER row paired with Language.UNDEFINED, followed by one LANGUAGE row
     * per selectable language. A tap reports the row's kind and language and closes the dialog.
     */
    private static class SubtitleLanguageAdapter extends BaseAdapter {
        private String placeholder = "";
        private final Context context;
        private final Subtitle.SubtitleKind selectedKind;
        private final Language selectedLanguage;
        private final SubtitleLanguageListener listener;
        private final AlertDialog dialog;
        private final ArrayList<SubtitleLanguageItem> items;

        private class SubtitleLanguageItem {
            public final Subtitle.SubtitleKind kind;
            public final Language language;

            public SubtitleLanguageItem(Subtitle.SubtitleKind kind, Language language) {
                this.kind = kind;
                this.language = language;
            }
        }

        public SubtitleLanguageAdapter(Context ctx, Subtitle.SubtitleKind selectedKind, Language selectedLanguage, SubtitleLanguageListener listener, AlertDialog dialog) {
            this.context = ctx;
            this.selectedKind = selectedKind;
            this.selectedLanguage = selectedLanguage;
            this.listener = listener;
            this.dialog = dialog;
            ArrayList<Language> languages = Language.getSelectableLanguages(ctx);
            this.items = new ArrayList<>(languages.size());
            // The single OTHER row sits at position 0, so language rows start at 1.
            this.items.add(new SubtitleLanguageItem(Subtitle.SubtitleKind.OTHER, Language.UNDEFINED));
            Iterator<Language> it = languages.iterator();
            while (it.hasNext()) {
                this.items.add(new SubtitleLanguageItem(Subtitle.SubtitleKind.LANGUAGE, it.next()));
            }
        }

        /**
         * Both fields must match; (OTHER, UNDEFINED) gives 0, and OTHER with a real language gives
         * -1.
         */
        public int indexOfSelection(Subtitle.SubtitleKind kind, Language language) {
            for (int i = 0; i < this.items.size(); i++) {
                SubtitleLanguageItem item = this.items.get(i);
                if (item.kind == kind && item.language == language) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            View item;
            if (view != null) {
                item = view;
            } else {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
                item = inflater.inflate(R.layout.language_list_item, viewgroup, false);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SubtitleLanguageItem selection = (SubtitleLanguageItem) v.getTag();
                        if (SubtitleLanguageAdapter.this.listener != null) {
                            // Forwards both stored fields, so the OTHER row always reports
                            // UNDEFINED as its language.
                            SubtitleLanguageAdapter.this.listener.onSelected(selection.kind, selection.language);
                        }
                        SubtitleLanguageAdapter.this.dialog.dismiss();
                    }
                });
            }
            SubtitleLanguageItem subtitleLanguageItem = this.items.get(position);
            if (subtitleLanguageItem.kind == Subtitle.SubtitleKind.LANGUAGE) {
                ((TextView) item.findViewById(R.id.language_name)).setText(Language.getDisplayName(this.context, subtitleLanguageItem.language));
                ((ImageView) item.findViewById(R.id.language_flag)).setImageResource(subtitleLanguageItem.language.iconResId);
                // A language row is highlighted only when the selection is LANGUAGE and the
                // languages are identical.
                if (this.selectedKind == Subtitle.SubtitleKind.LANGUAGE && this.selectedLanguage == subtitleLanguageItem.language) {
                    ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.blue_selectedColor));
                } else {
                    ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.text_1Color));
                }
            } else {
                ((TextView) item.findViewById(R.id.language_name)).setText(this.context.getString(subtitleLanguageItem.kind.getLabelRes()));
                ((ImageView) item.findViewById(R.id.language_flag)).setImageResource(R.drawable.empty_flag);
                // The OTHER row is highlighted for its kind alone, whatever language is selected.
                if (this.selectedKind == subtitleLanguageItem.kind) {
                    ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.blue_selectedColor));
                } else {
                    ((TextView) item.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.text_1Color));
                }
            }
            // The flag set above is hidden for every row, so only text is shown.
            item.findViewById(R.id.language_flag).setVisibility(View.GONE);
            item.setTag(subtitleLanguageItem);
            return item;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }
}
