/*
 * Adds a button to a preference category header, looked up by id in the bound row. The text, click
 * listener and visibility are kept in fields so they can be set before any row exists, and each
 * bind copies them onto the button. setButton only stores its values, so they appear at the next
 * bind, while setButtonVisibility also updates a button that is already bound.
 */
package dk.alvelor.mymoviesforandroidcore.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import dk.alvelor.mymovies4forandroidfree.R;
import androidx.preference.PreferenceViewHolder;

public class PreferenceCategoryWithButton extends PreferenceCategory {
    private String buttonText = "";
    private View.OnClickListener buttonClickListener = null;
    private TextView button = null;
    private int buttonVisibility = View.GONE;

    public PreferenceCategoryWithButton(Context context) {
        super(context);
    }

    public PreferenceCategoryWithButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceCategoryWithButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The row layout used for this category must contain a TextView with this id.
        button = (TextView)holder.itemView.findViewById(R.id.button);
        button.setText(buttonText);
        button.setVisibility(buttonVisibility);
        // The click listener is attached to the button only
        button.setOnClickListener(buttonClickListener);
    }

    /**
     * The visibility is stored as well as applied, so a later bind, for example on a recycled row,
     * shows the same state.
     */
    void setButtonVisibility(int buttonVisibility) {
        if (button != null) {
            button.setVisibility(buttonVisibility);
        }
        this.buttonVisibility = buttonVisibility;
    }

    /**
     * Stores only; a button already on screen keeps its old text and listener until the category
     * is bound again.
     */
    void setButton(String text, View.OnClickListener clickListener) {
        this.buttonClickListener = clickListener;
        this.buttonText = text;
    }
}
