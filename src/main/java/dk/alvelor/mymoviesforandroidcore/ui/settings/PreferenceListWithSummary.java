/*
 * A list preference whose bound row also carries a rating bar and can hide its summary text.
 * Rating, rating visibility and summary visibility are cached in fields, and each setter writes to
 * the row only once a row has been bound. onBindViewHolder stores the row, sets its background and
 * the title colour by enabled state, then replays the cached values through the same setters. The
 * summaryConfigured flag leaves the layout's defaults untouched until some setter has been called.
 */
package dk.alvelor.mymoviesforandroidcore.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import dk.alvelor.mymovies4forandroidfree.R;

import app.ui.ThemeUtils;

public class PreferenceListWithSummary extends ListPreference {

    /**
     * Row view from the most recent bind; null until the first bind, and while it is null the
     * setters only cache their values.
     */
    private View summaryView = null;

    private int highlightColor = 0;
    private boolean highlighted = false;
    /**
     * Set by any of the three setters, and never cleared; it gates the replay in onBindViewHolder.
     */
    private boolean summaryConfigured = false;
    private float rating = 0;
    private int ratingVisibility = View.GONE;
    private int summaryVisibility = View.VISIBLE;

    public PreferenceListWithSummary(Context context) {
        super(context);
    }

    public PreferenceListWithSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceListWithSummary(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        summaryView = holder.itemView;
        if (highlighted) {
            summaryView.setBackgroundColor(highlightColor);
        } else {
            // Clearing the background on every bind keeps a recycled row from showing a highlight
            // colour left over from earlier.
            summaryView.setBackground(null);
        }

        TextView titleView = holder.itemView.findViewById(android.R.id.title);
        // The title colour is chosen from a theme attribute for enabled or disabled text on each
        // bind, so a row always matches the current enabled state.
        if (isEnabled()) {
            titleView.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.text_1Color));
        } else {
            titleView.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.text_7Color));
        }
        // Reapply values set before the view was bound
        if (summaryConfigured) {
            setRating(rating);
            setSummaryVisibility(summaryVisibility);
            setRatingVisibility(ratingVisibility);
        }
    }

    public void setRating(float rating) {
        summaryConfigured = true;
        this.rating = rating;
        if (summaryView == null) {
            return;
        }
        // The row layout must contain a RatingBar with this id; the lookup runs again on every
        // call rather than being cached.
        RatingBar ratingBar = summaryView.findViewById(R.id.rating_summary);
        ratingBar.setRating(rating);
    }

    public void setRatingVisibility(int ratingVisibility) {
        summaryConfigured = true;
        this.ratingVisibility = ratingVisibility;
        if (summaryView == null) {
            return;
        }
        RatingBar ratingBar = summaryView.findViewById(R.id.rating_summary);
        ratingBar.setVisibility(ratingVisibility);
    }

    public void setSummaryVisibility(int summaryVisibility) {
        summaryConfigured = true;
        this.summaryVisibility = summaryVisibility;
        if (summaryView == null) {
            return;
        }
        TextView summaryTextView = summaryView.findViewById(android.R.id.summary);
        summaryTextView.setVisibility(summaryVisibility);
    }
}
