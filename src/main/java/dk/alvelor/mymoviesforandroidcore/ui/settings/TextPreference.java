/*
 * A preference whose summary is always made visible and centred horizontally, whatever visibility
 * the base binding gave it.
 */
package dk.alvelor.mymoviesforandroidcore.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class TextPreference extends Preference {

    public TextPreference(Context context) {
        super(context);
    }

    public TextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView summary = (TextView)holder.itemView.findViewById(android.R.id.summary);
        // The null check lets a layout without a summary view bind without failing.
        if (summary != null) {
            summary.setVisibility(View.VISIBLE);
            summary.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }
}
