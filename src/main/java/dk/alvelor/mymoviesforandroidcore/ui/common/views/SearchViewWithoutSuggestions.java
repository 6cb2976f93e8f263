package dk.alvelor.mymoviesforandroidcore.ui.common.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import dk.alvelor.mymovies4forandroidfree.R;
import app.ui.ThemeUtils;

/**
 * SearchView with suggestions turned off in its query field, themed text, a hint with a leading
 * icon and an optional settings button. When a menu is given, the other menu items are hidden
 * while it is expanded.
 */
public class SearchViewWithoutSuggestions extends SearchView {
    public EditText queryEditText = null;
    private Menu optionsMenu = null;
    private SettingsListener settingsListener = null;
    private OnClickListener closeListener = null;
    private TextView searchWord;
    private ImageView closeButton;
    private TextView closeWord;

    public interface SettingsListener {
        public void onSettingsClicked();
    }

    public SearchViewWithoutSuggestions(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context, null, false);
    }

    public SearchViewWithoutSuggestions(final Context context, final Menu menu) {
        super(context);
        initView(context, menu, false);
    }

    public SearchViewWithoutSuggestions(final Context context, final Menu menu, final Boolean addSettings) {
        super(context);
        initView(context, menu, addSettings);
    }

    private CharSequence createHintWithIcon(EditText editText, final CharSequence hint, final Drawable icon) {
        float textSize = editText.getTextSize();
        // The icon is sized from the field's current text size. Example: 40 px text gives a 50 px
        // square icon. setBounds changes the drawable that was passed in.
        int drawableSize = (int)(textSize * 1.25);
        icon.setBounds(0, 0, drawableSize, drawableSize);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("   ");
        spannableStringBuilder.append(hint);
        ImageSpan span = new ImageSpan(icon);
        // The span covers only the middle of the three spaces, so the icon has a space on each
        // side before the hint.
        spannableStringBuilder.setSpan(span, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    private EditText findEditText(final ViewGroup view) {
        // Depth-first search that returns the first EditText in child order, or null when there is
        // none.
        for (int i = 0, count = view.getChildCount(); i < count; ++i) {
            View child = view.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
            if (child instanceof ViewGroup) {
                EditText retval = findEditText((ViewGroup) child);
                if (retval != null) {
                    return retval;
                }
            }
        }
        return null;
    }

    private void initView(final Context context, final Menu menu, final Boolean addSettings) {
        this.optionsMenu = menu;
        // The result is used without a null check, so the SearchView layout must contain an
        // EditText.
        queryEditText = findEditText(this);
        // This replaces the whole input type with plain text and this flag.
        queryEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        queryEditText.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color));
        queryEditText.setHintTextColor(ThemeUtils.getThemeColor(context, R.attr.text_8Color));
        // The hint is built before the size change below, so its icon is sized from the earlier
        // text size.
        queryEditText.setHint(createHintWithIcon(queryEditText, context.getString(R.string.search), ThemeUtils.getThemedIcon(context, R.drawable.ic_search)));
        // setTextSize(float) takes scaled pixels (sp).
        queryEditText.setTextSize(16.0f);
        // Framework view ids are looked up by name at run time.
        final ImageView searchIcon = (ImageView) findViewById(getResources().getIdentifier("android:id/search_button", null, null));
        searchIcon.setImageDrawable(ThemeUtils.getThemedIcon(context, R.drawable.ic_search));
        // The icon is placeholder art: while the search is folded its word shows under it, and a tap on the word opens
        // the search as the icon does.
        searchWord = addWord(context, R.string.menu_Search, searchIcon);
        searchWord.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        final ImageView closeIcon = (ImageView) findViewById(getResources().getIdentifier("android:id/search_close_btn", null, null));
        closeIcon.setImageDrawable(ThemeUtils.getThemeDrawable(context, R.attr.ic_search_close_drawable));
        // so is the close button's, shown with it
        closeButton = closeIcon;
        closeWord = addWord(context, R.string.close, closeIcon);
        // addSettings is unboxed here, so it must not be null.
        if (addSettings) {
            final LinearLayout linearLayout = (LinearLayout) findViewById(getResources().getIdentifier("android:id/search_plate", null, null));
            final ImageView view = new ImageView(context);
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            view.setImageDrawable(ThemeUtils.getThemedIcon(context, dk.alvelor.mymovies4forandroidfree.R.drawable.ic_settings));
            final int padding = (int)getResources().getDimension(dk.alvelor.mymovies4forandroidfree.R.dimen.content_horizontal_small_margin);
            view.setPadding(padding, 0, padding, 0);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (settingsListener != null) {
                        settingsListener.onSettingsClicked();
                    }
                }
            });
            // The settings icon is appended after the existing children of the search plate.
            linearLayout.addView(view);
            // its word stands apart from Close by the margin the icon had
            addWord(context, R.string.settings, view).setPadding(padding, 0, 0, 0);
        }
    }

    /** The word of a placeholder icon, in its place in its bar: a tap on the word does what a tap on the icon does. */
    private TextView addWord(final Context context, final int text, final ImageView icon) {
        final TextView word = new TextView(context);
        TextViewCompat.setTextAppearance(word, R.style.ToolbarWord);
        word.setText(text);
        // the icon stands above its word, so that the words leave the screen's title and the open field their room
        word.setCompoundDrawablesWithIntrinsicBounds(null, icon.getDrawable(), null, null);
        icon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        word.setGravity(Gravity.CENTER);
        word.setOnClickListener(view -> icon.performClick());
        final ViewGroup bar = (ViewGroup) icon.getParent();
        bar.addView(word, bar.indexOfChild(icon) + 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return word;
    }

    private OnClickListener closeButtonListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (closeListener != null) {
                // The close listener runs before the query is cleared, so it still sees the old
                // query.
                closeListener.onClick(view);
            }
            // With an empty query only the close listener runs.
            if (TextUtils.isEmpty(SearchViewWithoutSuggestions.this.getQuery())) {
            }
            else {
                setQuery("", true);
                int imageId = getResources().getIdentifier("android:id/search_close_btn", null, null);
                final ImageView closeIcon = (ImageView) findViewById(imageId);
                // The close button is shown again after the query is cleared.
                closeIcon.setVisibility(VISIBLE);
            }
        }
    };

    public void setupCloseButton() {
        try {
            // The edit frame is found by its framework id, as the words added beside the icons move
            // its place. Any cast or null failure is caught below, leaving the default look and the
            // default close handling.
            ViewGroup editFrame = (ViewGroup) findViewById(getResources().getIdentifier("android:id/search_edit_frame", null, null));
            // Hide the first view of the edit frame.
            View firstView = editFrame.getChildAt(0);
            firstView.setVisibility(GONE);

            // Get the default close button, override its visibility and setup
            // our own clicks.
            int imageId = getResources().getIdentifier("android:id/search_close_btn", null, null);
            ImageView imageView = (ImageView) findViewById(imageId);
            imageView.setVisibility(VISIBLE);
            imageView.setOnClickListener(closeButtonListener);
        }
        catch (Exception e) {
            // Not so important if this would fail - it is function over form.
        }
    }

    public void showCloseButton() {
        int imageId = getResources().getIdentifier("android:id/search_close_btn", null, null);
        final ImageView closeIcon = (ImageView) findViewById(imageId);
        closeIcon.setVisibility(VISIBLE);
    }

    public void setCloseListener(final OnClickListener listener) {
        closeListener = listener;
    }

    public void setHintText(final Context context, final String hintText) {
        queryEditText.setHint(createHintWithIcon(queryEditText, hintText, ThemeUtils.getThemedIcon(context, R.drawable.ic_search)));
    }

    public void setSettingsListener(final SettingsListener listener) {
        settingsListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // the word shows with the search icon, while the search is folded
        searchWord.setVisibility(isIconified() ? VISIBLE : GONE);
        closeWord.setVisibility(closeButton.getVisibility());
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onActionViewCollapsed() {
        // Without a menu this returns before calling the base class.
        if (optionsMenu == null) {
            return;
        }
        for (int i = 0; i < optionsMenu.size(); ++i) {
            // Every item is made visible, whatever its visibility was before expanding.
            optionsMenu.getItem(i).setVisible(true);
        }
        super.onActionViewCollapsed();
    }

    @Override
    public void onActionViewExpanded() {
        if (optionsMenu == null) {
            return;
        }
        for (int i = 0; i < optionsMenu.size(); ++i) {
            optionsMenu.getItem(i).setVisible(false);
        }
        super.onActionViewExpanded();
    }
}
