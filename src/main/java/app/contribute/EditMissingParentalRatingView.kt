/*
 * Lets the user supply a missing parental rating, and a free-text cause, for a disc or movie item.
 * The base class inflates the layout from getLayoutRes and passes it to bindViews, which sets up
 * the views for the item type. A popup lists the rating strings read from string resources.
 * Picking one stores it as both the text and the tag of the value view. That tag is the shared
 * state the validity checks read to tint the fragment's menu title, and toData turns it back into
 * a resource index.
 */
package app.contribute

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import app.movies.Country
import app.movies.ContributionField
import app.movies.ItemType
import app.popup.PopupMenuView
import app.ui.ThemeUtils
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

class EditMissingParentalRatingView(context: Context, private val itemCollectionType: ItemType, private val itemCountry: Country, fragmentWeakRef: WeakReference<*>)
    : ContributeEditor(context, fragmentWeakRef, ContributionField.PARENTAL_RATING) {

    /**
     * Rebuilt, and then replaced, every time the rating list changes; the rating row's click
     * listener shows whichever instance is current.
     */
    private var dropDownMenu: PopupMenuView? = null
    /**
     * Backing list for ParentalRatingAdapter, which reads this field on every call, so reassigning
     * it changes what the next popup shows.
     */
    private var parentalRatings: ArrayList<String>? = null

    /**
     * Its tag holds the chosen rating string; a null or empty tag means nothing has been chosen
     * yet.
     */
    private var ratingValueView: TextView? = null
    private var ratingCauseEdit: EditText? = null
    private var movieRatingButton: RadioButton? = null
    private var discRatingButton: RadioButton? = null

    /**
     * Maps a displayed rating back to its resource index 0..8 under the same country and series
     * prefix rules used to build the list, returning 0 when no resource matches.
     */
    private fun findRatingIndex(country: Country, ratingText: String, isSeries: Boolean): Int {
        val prefix = if (isSeries) "serie_" else ""
        // Searching downward means duplicate texts resolve to the highest index, e.g. if indices 5
        // to 8 all read the same text, 8 is returned.
        for (i in 8 downTo 0) {
            var identifier = resources.getIdentifier(prefix + "parent_rating_${country.displayName}${i}", "string", context.packageName)
            // Fall back to the US rating strings when the country has none
            if (identifier == 0) {
                identifier = resources.getIdentifier(prefix + "parent_rating_UnitedStates$i", "string", context.packageName)
            }
            val string = context.getString(identifier)
            if (string == ratingText) {
                return i
            }
        }
        return 0
    }

    /**
     * Collects the nine rating strings for a country, or the series variants, in index order, and
     * keeps only the first copy of any repeated text. A list position can therefore differ from
     * the resource index, which is why toData looks the index up again by text.
     */
    private fun buildRatingOptions(countryName: String, isSeries: Boolean): ArrayList<String> {
        val ratings = ArrayList<String>(8)
        for (i in 0..8) {
            if (isSeries) {
                var identifier = resources.getIdentifier("serie_parent_rating_$countryName$i", "string", context.packageName)
                if (identifier == 0) {
                    identifier = resources.getIdentifier("serie_parent_rating_UnitedStates$i", "string", context.packageName)
                }
                val string = context.getString(identifier)
                // With resources A, B, B, C at indices 0 to 3, the list becomes [A, B, C], so C
                // sits at position 2 but index 3.
                if (!ratings.contains(string)) {
                    ratings.add(string)
                }
            } else {
                var identifier = resources.getIdentifier("parent_rating_$countryName$i", "string", context.packageName)
                if (identifier == 0) {
                    identifier = resources.getIdentifier("parent_rating_UnitedStates$i", "string", context.packageName)
                }
                val string = context.getString(identifier)
                if (!ratings.contains(string)) {
                    ratings.add(string)
                }
            }
        }
        return ratings
    }

    /**
     * Replaces both the rating list and the popup; the popup is only built here and shown later by
     * the rating row's click listener.
     */
    private fun showRatingPopup(countryName: String, isSeries: Boolean) {
        parentalRatings = buildRatingOptions(countryName, isSeries)
        dropDownMenu = PopupMenuView(context)
        val inflateContent = dropDownMenu!!.inflateContent(R.layout.drop_down_menu_create_title_common, null) as LinearLayout
        val listView = inflateContent.findViewById(R.id.items_list) as ListView
        listView.adapter = ParentalRatingAdapter()

        dropDownMenu!!.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        dropDownMenu!!.setPopupWidth((resources.getDimension(R.dimen.drop_down_menu_item_width)).toInt())
    }

    /**
     * Same as showRatingPopup, but always uses the item's country with the non-series strings.
     */
    private fun showCountryRatingPopup() {
        parentalRatings = buildRatingOptions(itemCountry.displayName, false)
        dropDownMenu = PopupMenuView(context)
        val inflateContent = dropDownMenu!!.inflateContent(R.layout.drop_down_menu_create_title_common, null) as LinearLayout
        val listView = inflateContent.findViewById(R.id.items_list) as ListView
        listView.adapter = ParentalRatingAdapter()

        dropDownMenu!!.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        dropDownMenu!!.setPopupWidth((resources.getDimension(R.dimen.drop_down_menu_item_width)).toInt())
    }

    /**
     * Disc layout: two radio buttons choose between movie and series rating strings, and the
     * rating row stays disabled until one of them is checked.
     */
    private fun initDiscViews(view: View) {
        discRatingButton = view.findViewById(R.id.tv_rating)
        movieRatingButton = view.findViewById(R.id.movie_rating)
        // Prepares a movie-string popup so dropDownMenu is not null before any button is checked.
        showRatingPopup(itemCountry.displayName, false)
        val rlMovieOrTVRatingRail = view.findViewById(R.id.movie_vs_tv_rating) as LinearLayout
        val llRatingContainer = view.findViewById(R.id.rating) as LinearLayout
        val rbMovieRating = view.findViewById(R.id.movie_rating) as RadioButton
        val tvRatingLabel = view.findViewById(R.id.rating_label) as TextView
        val tvRatingValue = view.findViewById(R.id.rating_value) as TextView

        llRatingContainer.setEnabled(false)

        // Fires only when the checked state actually changes, so setting the other button to the
        // opposite state does not bounce back in a loop.
        rbMovieRating.setOnCheckedChangeListener { button, checked ->
            if (rbMovieRating.isEnabled) {
                // Keeps the pair mutually exclusive, then rebuilds the list and clears the old
                // pick, because a rating chosen from the other list would no longer belong to it.
                discRatingButton!!.isChecked = !checked
                showRatingPopup(itemCountry.displayName, false)
                tvRatingValue.text = "-"
                tvRatingValue.tag = null
                // The tag was cleared just above, so this check fails here and the title is
                // untinted until a new rating is picked.
                if (hasValidRating(rbMovieRating, discRatingButton!!, tvRatingValue)) {
                    (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(true)
                } else {
                    (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(false)
                }
            }
            // Runs even when the button is disabled, so the rating row is enabled and its texts
            // recoloured on any check change.
            llRatingContainer.setEnabled(true)

            tvRatingLabel.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            tvRatingValue.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
        }
        discRatingButton!!.setOnCheckedChangeListener { button, checked ->
            if (discRatingButton!!.isEnabled) {
                rbMovieRating.isChecked = !checked
                showRatingPopup(itemCountry.displayName, true)
                tvRatingValue.text = "-"
                tvRatingValue.tag = null
                if (hasValidRating(rbMovieRating, discRatingButton!!, tvRatingValue)) {
                    (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(true)
                } else {
                    (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(false)
                }
            }
            llRatingContainer.setEnabled(true)

            tvRatingLabel.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            tvRatingValue.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
        }
        // Only the United States shows the movie/series choice; for any other country the rail is
        // hidden and movie is checked, which triggers the listener above.
        if (itemCountry != Country.UNITED_STATES) {
            rlMovieOrTVRatingRail.visibility = View.GONE
            rbMovieRating.isChecked = true
        }
        llRatingContainer.setOnClickListener { dropDownMenu!!.showAtLocation(Gravity.CENTER, 0, 0) }
    }

    /**
     * Movie layout: no radio buttons, just the country list and a cause field.
     */
    private fun initMovieViews(view: View) {
        showCountryRatingPopup()
        val llRatingContainer = view.findViewById(R.id.rating) as LinearLayout
        llRatingContainer.setOnClickListener { dropDownMenu!!.showAtLocation(Gravity.CENTER, 0, 0) }

        val ratingCauseEdit = view.findViewById(R.id.rating_cause) as EditText
        val tvRatingValue = view.findViewById(R.id.rating_value) as TextView
        // Each edit of the cause re-evaluates only whether a rating has been picked; the cause
        // text itself is not checked.
        ratingCauseEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {}
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                if (isTagValid(tvRatingValue)) {
                    (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(true)
                } else {
                    (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(false)
                }
            }
        })
    }

    /**
     * True only when one of the two buttons is checked and the value view's tag is a non-empty
     * String.
     */
    private fun hasValidRating(movieRadioButton: RadioButton, discRadioButton: RadioButton, ratingTextView: TextView): Boolean {
        if (movieRadioButton.isChecked || discRadioButton.isChecked) {
            if (ratingTextView.tag != null && ratingTextView.tag is String) {
                if (!TextUtils.isEmpty(ratingTextView.tag as String)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Same tag test as hasValidRating without the radio-button condition, for layouts that have no
     * such buttons.
     */
    private fun isTagValid(ratingTextView: TextView): Boolean {
        if (ratingTextView.tag != null && ratingTextView.tag is String) {
            if (!TextUtils.isEmpty(ratingTextView.tag as String)) {
                return true
            }
        }
        return false
    }

    /**
     * Called from a popup row click with the row's rating text; it stores the text as the pick and
     * retints the title.
     */
    private fun applyDiscRating(s: String) {
        ratingValueView!!.text = s
        ratingValueView!!.tag = s
        if (hasValidRating(movieRatingButton!!, discRatingButton!!, ratingValueView!!)) {
            (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(true)
        } else {
            (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(false)
        }
    }

    private fun applyMovieRating(s: String) {
        ratingValueView!!.text = s
        ratingValueView!!.tag = s
        if (isTagValid(ratingValueView!!)) {
            (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(true)
        } else {
            (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(false)
        }
    }

    fun getItemCollectionType(): ItemType {
        return itemCollectionType
    }

    /**
     * Expects a rating to have been picked, since the value view's tag is cast to String. The
     * cause text goes into backCoverPath for both item types.
     */
    override fun toData(): MissingDataItem {
        val u = MissingDataItem()
        when (itemCollectionType) {
            ItemType.DISC -> {
                val i = findRatingIndex(itemCountry, ratingValueView!!.tag as String, discRatingButton!!.isChecked)
                // For example, index 4 with the series button checked gives "4", the separator,
                // "True", the separator, then "False".
                u.coverPath = i.toString() + separator +
                        (if (discRatingButton!!.isChecked) "True" else "False") + separator + "False"
                u.backCoverPath = ratingCauseEdit!!.text.toString()
            }
            ItemType.MOVIE -> {
                val i = findRatingIndex(itemCountry, ratingValueView!!.tag as String, false)
                // Movies store only the index, looked up among the non-series strings.
                u.coverPath = i.toString()
                u.backCoverPath = ratingCauseEdit!!.text.toString()
            }

            else -> TODO("AddMissingDataFieldFragment.getContributionData() not implemented for $missingDataField and $itemCollectionType")
        }
        return u
    }

    override fun getLayoutRes(): Int {
        when (itemCollectionType) {
            ItemType.DISC ->  return R.layout.contribute_disc_parental_rating
            ItemType.MOVIE ->  return R.layout.contribute_movie_parental_rating

            else -> TODO("EditMissingParentalRatingView.layoutResId not implemented for $itemCollectionType")
        }
    }

    /**
     * Binds the fields shared by both layouts first, because the per-type setup and the click
     * handlers rely on them.
     */
    override fun bindViews(editorView: View) {
        ratingValueView = editorView.findViewById<TextView>(R.id.rating_value)
        ratingCauseEdit = editorView.findViewById<EditText>(R.id.rating_cause)

        when (itemCollectionType) {
            ItemType.DISC ->  initDiscViews(editorView)
            ItemType.MOVIE ->  initMovieViews(editorView)

            else -> TODO("EditMissingParentalRatingView.initViews not implemented for $itemCollectionType")
        }
    }

    /**
     * Rows show the current parentalRatings and highlight the one matching the value view's tag.
     */
    private inner class ParentalRatingAdapter : BaseAdapter() {

        override fun getCount(): Int {
            return parentalRatings!!.size
        }

        override fun getItem(i: Int): Any {
            return parentalRatings!![i]
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        /**
         * Reuses a recycled row when one is given; a new row is inflated and gets its click
         * listener only the first time.
         */
        override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View {
            var view: View? = view
            val dropDownMenuItem: TextView
            when (view) {
                null -> {
                    val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    dropDownMenuItem = layoutInflater.inflate(R.layout.drop_down_menu_trailers_list_countries_item, viewGroup, false) as TextView
                    // Reads the row's tag when clicked rather than capturing the text, so a
                    // recycled row applies the rating it currently shows.
                    dropDownMenuItem.setOnClickListener { v ->
                        val o = v.tag as String
                        when (getItemCollectionType()) {
                            ItemType.DISC ->  applyDiscRating(o)
                            ItemType.MOVIE ->  applyMovieRating(o)

                            else -> TODO("EditMissingParentalRatingView.ParentalRatingAdapter.getView not implemented for ${getItemCollectionType()}")
                        }
                        // Closes the popup after the pick is applied.
                        dropDownMenu!!.dismiss()
                    }
                    view = dropDownMenuItem
                }
                else -> {
                    dropDownMenuItem = view as TextView
                }
            }

            val s = parentalRatings!![i]
            dropDownMenuItem.setText(s)
            dropDownMenuItem.tag = s
            // The safe cast makes an unset tag simply match no row.
            if (s == (ratingValueView!!.tag as? String)) {
                dropDownMenuItem.setTextColor(ThemeUtils.getThemeColor(context, R.attr.blue_selectedColor))
            } else {
                dropDownMenuItem.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            }

            @Suppress("UNNECESSARY_NOT_NULL_ASSERTION")
            return view!!
        }

        override fun isEnabled(i: Int): Boolean {
            return false
        }
    }
}
