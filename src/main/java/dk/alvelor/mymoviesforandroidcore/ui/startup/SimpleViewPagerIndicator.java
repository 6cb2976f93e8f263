/*
 * Draws one image mark per adapter page in an inner LinearLayout, with the current page's mark
 * shown in its "on" drawable; tapping a mark moves the pager to the page index stored in the
 * mark's tag. Calls must come in order: setViewPager registers this view as a page listener,
 * populateMarks then builds the marks once the pager has an adapter, and each page selection
 * redraws every mark through updateMarks. Building takes drawables from theme attributes, while
 * updates choose fixed drawables by whether the session theme mode is BLACK.
 */
package dk.alvelor.mymoviesforandroidcore.ui.startup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import dk.alvelor.mymovies4forandroidfree.R;

import settings.AppSettings;

import app.ui.ThemeUtils;

public class SimpleViewPagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    private Context context;
    private LinearLayout marksContainer;
    /**
     * Holds the ImageViews in page order, so index i is always the mark for page i.
     */
    private List marks;
    private ViewPager viewPager;
    private View.OnClickListener markClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the Integer page index set in populateMarks and is unboxed here.
            int position = (int)v.getTag();
            viewPager.setCurrentItem(position);
        }
    };

    public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public SimpleViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        marksContainer = new LinearLayout(context);
        addView(marksContainer);
        marks = new ArrayList();
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // This adds a listener instead of replacing one, so calling it twice with the same pager
        // delivers each selection twice.
        viewPager.addOnPageChangeListener(this);
    }

    public void populateMarks() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }

        marksContainer.removeAllViews();
        // Emptying the list alongside the container keeps list indexes aligned with page indexes
        // after a rebuild.
        marks.removeAll(marks);

        // getDimension gives pixels as a float and the cast truncates. The size also sets spacing:
        // each mark after the first gets a left margin of one size, and all marks get a bottom
        // margin of half a size; with 12 px, that is a 12 px gap and a 6 px bottom margin.
        int size = (int)getContext().getResources().getDimension(R.dimen.pager_indicator_icon_size);

        LinearLayout.LayoutParams firstMarkParams = new LinearLayout.LayoutParams(size, size);
        firstMarkParams.setMargins(0, 0, 0, size / 2);

        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(size, size);
        markParams.setMargins(size, 0, 0, size / 2);

        // The page count is read once per pass; if the adapter count changes later, marks stay as
        // they are until populateMarks runs again.
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            ImageView v = new ImageView(context);
            if (i == 0) {
                v.setLayoutParams(firstMarkParams);
            } else {
                v.setLayoutParams(markParams);
            }

            if (i == viewPager.getCurrentItem()) {
                v.setImageResource(ThemeUtils.getThemeResourceId(context, R.attr.welcome_pager_mark_on_drawable));
            } else {
                v.setImageResource(ThemeUtils.getThemeResourceId(context, R.attr.welcome_pager_mark_off_drawable));
            }
            v.setTag(i);
            v.setOnClickListener(markClickListener);
            marks.add(v);
            marksContainer.addView(v);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        updateMarks(position);
    }

    /**
     * Returns quietly without a pager or adapter, and otherwise restyles every existing mark
     * instead of rebuilding the views.
     */
    private void updateMarks(int position) {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }

        int count = viewPager.getAdapter().getCount();
        // Only the BLACK theme mode selects the black drawables; every other mode uses the white
        // ones.
        boolean darkMode = AppSettings.session.getThemeMode() == AppSettings.ThemeMode.BLACK;
        for (int i = 0; i < count; i++) {
            // Requires marks built for the current adapter count, because index i must exist in
            // the list.
            ImageView mark = (ImageView)marks.get(i);
            if (mark == null) {
                continue;
            }

            if (i == position) {
                if (darkMode) {
                    mark.setImageResource(R.drawable.page_mark_on_black);
                } else {
                    mark.setImageResource(R.drawable.page_mark_on_white);
                }
            } else {
                if (darkMode) {
                    mark.setImageResource(R.drawable.page_mark_off_black);
                } else {
                    mark.setImageResource(R.drawable.page_mark_off_white);
                }
            }
        }
    }
}
