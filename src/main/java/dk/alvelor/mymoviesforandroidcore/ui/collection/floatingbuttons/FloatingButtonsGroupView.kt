package dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons

import android.animation.Animator
import android.content.Context
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import dk.alvelor.mymovies4forandroidfree.R
import settings.AppSettings as AppSession
import settings.SettingKey

class FloatingButtonsGroupView : RelativeLayout {
    private var mainFab: FloatingActionButton? = null
    private var leftFab: FloatingActionButton? = null
    private var topFab: FloatingActionButton? = null
    private var mainHintPanel: LinearLayout? = null
    /**
     * Cached top margin in pixels, relative to this view, for the main hint. It is null until the
     * hint is first shown, and a negative value counts as unset so it is recomputed next time; the
     * other hint offset fields follow the same rule.
     */
    private var mainHintTop: Int? = null
    private var mainHintLeft: Int? = null
    private var leftHintPanel: LinearLayout? = null
    private var leftHintTop: Int? = null
    private var leftHintLeft: Int? = null
    private var topHintPanel: LinearLayout? = null
    private var topHintTop: Int? = null
    private var topHintLeft: Int? = null
    private var mainHintText: TextView? = null
    private var leftHintText: TextView? = null
    private var topHintText: TextView? = null
    private var filterHintPanel: LinearLayout? = null
    private var filterHintText: TextView? = null
    private var filterHintCloseButton: TextView? = null
    private var anchorView: View? = null
    private var hintActions: HintActions? = null
    /**
     * Real display size in pixels, filled by setUpViews and used as AT_MOST bounds when measuring
     * hint panels; it stays -1 only until setUpViews runs.
     */
    private var screenWidth : Int = -1
    private var screenHeight : Int = -1;

    // Constructors
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        setUpViews()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setUpViews()
    }

    /**
     * No animation listener here: hint refresh is driven only by the top button's move ending, in
     * animateBatchFab.
     */
    private fun animateCollectionFab() {
        leftFab?.toggleMove(
            context.resources.getDimensionPixelSize(R.dimen.fab_add_to_collection_to_x_delta),
            context.resources.getDimensionPixelSize(R.dimen.fab_add_to_collection_to_y_delta),
            null
        )
    }

    private fun animateBatchFab() {
        topFab?.toggleMove(
            context.resources.getDimensionPixelSize(R.dimen.fab_batch_scanner_to_x_delta),
            context.resources.getDimensionPixelSize(R.dimen.fab_batch_scanner_to_y_delta),
            object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}
                override fun onAnimationEnd(animator: Animator) {
                    refreshHints()
                }

                override fun onAnimationCancel(animator: Animator) {}
                override fun onAnimationRepeat(animator: Animator) {}
            }
        )
    }

    private fun hideFilterHint() {
        // The !! throws if no preferences are available; the setting is stored before the banner
        // is collapsed through the same path as showFilterHint(false, null).
        val preferences = AppSession.getPreferences()!!
        preferences.edit().putBoolean(SettingKey.SHOW_ACTIVE_FILTER_HINT.name, false).apply()
        showFilterHint(false, null)
    }

    private fun usesBottomTip() : Boolean {
            return true
    }

    private fun setUpViews() {
        // Sets the anchor offset on the FloatingActionButton class to one margin before the layout
        // inflates; showFilterHint later raises it while the banner is shown and restores it when
        // hidden.
        val anchorHeight = resources.getDimension(R.dimen.icon_floating_button_add_item_margin).toInt()
        FloatingActionButton.setAnchorOffset(anchorHeight)

        // Inflated with no root, so the view's layout params come from the addView call at the end
        // of this method.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.floating_buttons_group_view, null)

        anchorView = view.findViewById(R.id.anchor_for_fab_add_item)
        filterHintPanel = view.findViewById(R.id.filter_active_hint_panel)
        filterHintText = view.findViewById(R.id.filter_active_hint_text)
        filterHintCloseButton = view.findViewById(R.id.filter_active_hint_close_button)
        filterHintCloseButton?.setOnClickListener {
            hideFilterHint()
        }

        mainFab = view.findViewById(R.id.main_floating_button)
        // Both secondary buttons toggle their move on every click. The top button's move listener
        // shows the secondary hints when its animation ends out, the main hint when it ends back.
        mainFab?.setOnClickListener {
            animateBatchFab()
            animateCollectionFab()
            hintActions?.onMainClick()
            this.showMainHint()
        }
        // The listener reads leftFab and topFab only when it fires, after they are assigned below;
        // the !! calls throw if the layout lacks either button.
        mainFab?.setOnToggleListener(object: FloatingActionButton.OnToggleListener {
            override fun onExpanded() {
                leftFab!!.show()
                topFab!!.show()
            }

            override fun onCollapsed() {
                leftFab!!.hide()
                topFab!!.hide()
            }
        })
        leftFab = view.findViewById(R.id.left_floating_button)
        leftFab?.setOnClickListener {
            animateBatchFab()
            animateCollectionFab()
            hintActions?.onLeftClick()
        }
        topFab = view.findViewById(R.id.top_floating_button)
        topFab?.setOnClickListener {
            animateBatchFab()
            animateCollectionFab()
            hintActions?.onTopClick()
        }

        mainHintPanel = view.findViewById(R.id.main_floating_button_hint)
        leftHintPanel = view.findViewById(R.id.left_floating_button_hint)
        topHintPanel = view.findViewById(R.id.top_floating_button_hint)

        mainHintText = view.findViewById(R.id.main_floating_button_hint_text)
        leftHintText = view.findViewById(R.id.left_floating_button_hint_text)
        topHintText = view.findViewById(R.id.top_floating_button_hint_text)

        // getRealSize includes system decoration areas, so these bounds can exceed the space this
        // view actually gets.
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        windowManager.defaultDisplay.getRealSize(size)
        screenWidth = size.x
        screenHeight = size.y

        addView(view)
    }

    private fun showMainHint() {
        // Secondary hints are hidden before the veto check, so a vetoed call still leaves no hint
        // visible.
        topHintPanel!!.visibility = View.GONE
        leftHintPanel!!.visibility = View.GONE
        if (hintActions != null && hintActions?.canShowHints() == false) return
        // Position is computed only on first use or after a negative result, and later calls reuse
        // the cached margins.
        if (mainHintTop == null || mainHintTop!! < 0) {
            val parentPositions = IntArray(2)
            this.getLocationOnScreen(parentPositions)
            val parentX = parentPositions[0]
            val parentY = parentPositions[1]
            val positions = IntArray(2)
            mainFab!!.getLocationOnScreen(positions)
            val x = positions[0]
            val y = positions[1]
            // Measured explicitly so measuredWidth and measuredHeight hold values even if the
            // panel has not been laid out yet.
            mainHintPanel!!.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST))
            if (usesBottomTip()) {
                // The panel's bottom edge meets the button's top: a button at screen y 1500, this
                // view at y 200 and a 100 px panel give topMargin 1200. The left margin puts the
                // panel's right edge at the button's left, then shifts it right by the tip margin,
                // half the circle size and half the tip width.
                mainHintTop = y - parentY - mainHintPanel?.measuredHeight!!
                mainHintLeft = (x - parentX - mainHintPanel?.measuredWidth!!
                            + resources.getDimension(R.dimen.fab_add_bottom_tip_margin) + resources.getDimension(R.dimen.fab_add_to_collection_circle_size) / 2f +
                            resources.getDimension(R.dimen.fab_add_to_collection_tip_bottom_width) / 2f).toInt()
            } else {
                mainHintTop = (y - parentY - mainHintPanel?.measuredHeight!!
                        + resources.getDimension(R.dimen.fab_add_to_collection_shadow_size)).toInt()
                mainHintLeft = (x - parentX - mainHintPanel?.measuredWidth!!
                        + resources.getDimension(R.dimen.fab_add_bottom_tip_margin) + resources.getDimension(R.dimen.fab_add_to_collection_size) / 2f +
                        resources.getDimension(R.dimen.fab_add_to_collection_tip_bottom_width) / 2f).toInt()
            }
        }
        // Unqualified LayoutParams here means RelativeLayout.LayoutParams, and the cast throws if
        // the panel's parent uses another params type.
        var params = mainHintPanel?.layoutParams as LayoutParams
        params.topMargin = mainHintTop!!
        params.leftMargin = mainHintLeft!!
        mainHintPanel?.layoutParams = params
        mainHintPanel?.visibility = View.VISIBLE
    }

    private fun showSecondaryHints() {
        mainHintPanel!!.visibility = View.GONE
        // A null hintActions means no veto, so hints are shown.
        if (hintActions != null && hintActions?.canShowHints() == false ) return
        // topHintTop alone gates the top hint's cache; the left hint has its own check below.
        if (topHintTop == null || topHintTop!! < 0) {
            val parentPositions = IntArray(2)
            this.getLocationOnScreen(parentPositions)
            val parentX = parentPositions[0]
            val parentY = parentPositions[1]
            val positions = IntArray(2)
            topFab!!.getLocationOnScreen(positions)
            val x = positions[0]
            val y = positions[1]
            topHintPanel?.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST))
            if (usesBottomTip()) {
                topHintTop = y - parentY - topHintPanel?.measuredHeight!!
                topHintLeft = (x - parentX - topHintPanel?.measuredWidth!!
                        + resources.getDimension(R.dimen.fab_add_bottom_tip_margin) + resources.getDimension(R.dimen.fab_add_to_collection_circle_size) / 2f +
                        resources.getDimension(R.dimen.fab_add_to_collection_tip_bottom_width) / 2f).toInt()
            } else {
                topHintTop = (y - parentY - topHintPanel?.measuredHeight!!
                        + resources.getDimension(R.dimen.fab_add_to_collection_shadow_size)).toInt()
                topHintLeft = (x - parentX - topHintPanel?.measuredWidth!!
                        + resources.getDimension(R.dimen.fab_add_bottom_tip_margin) + resources.getDimension(R.dimen.fab_add_to_collection_size) / 2f +
                        resources.getDimension(R.dimen.fab_add_to_collection_tip_bottom_width) / 2f).toInt()
            }
        }
        var params = topHintPanel?.layoutParams as LayoutParams
        params.topMargin = topHintTop!!
        params.leftMargin = topHintLeft!!
        topHintPanel?.layoutParams = params
        topHintPanel?.visibility = View.VISIBLE
        if (leftHintTop == null || leftHintTop!! < 0) {
            val parentPositions = IntArray(2)
            this.getLocationOnScreen(parentPositions)
            val parentX = parentPositions[0]
            val parentY = parentPositions[1]
            val positions = IntArray(2)
            leftFab!!.getLocationOnScreen(positions)
            val x = positions[0]
            val y = positions[1]
            leftHintPanel?.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST))
            if (usesBottomTip()) {
                // The left hint's right edge meets the button's left edge. Its top is shifted down
                // from the button's top minus the panel height by the right tip margin, half the
                // circle size and half the tip width.
                leftHintTop = (y - parentY - leftHintPanel?.measuredHeight!!
                        + resources.getDimension(R.dimen.fab_add_right_tip_margin) + resources.getDimension(R.dimen.fab_add_to_collection_circle_size) / 2f +
                        resources.getDimension(R.dimen.fab_add_to_collection_tip_bottom_width) / 2f).toInt()
                leftHintLeft = x - parentX - leftHintPanel?.measuredWidth!!
            } else {
                leftHintTop = (y - parentY - leftHintPanel?.measuredHeight!!
                        + resources.getDimension(R.dimen.fab_add_right_tip_margin) + resources.getDimension(R.dimen.fab_add_to_collection_size) / 2f +
                        resources.getDimension(R.dimen.fab_add_to_collection_tip_bottom_width) / 2f).toInt()
                leftHintLeft = (x - parentX - leftHintPanel?.measuredWidth!!
                        + resources.getDimension(R.dimen.fab_add_to_collection_shadow_size)).toInt()
            }
        }
        params = leftHintPanel?.layoutParams as LayoutParams
        params.topMargin = leftHintTop!!
        params.leftMargin = leftHintLeft!!
        leftHintPanel?.layoutParams = params
        leftHintPanel?.visibility = View.VISIBLE
        // Reached only after both secondary hints are made visible, never when hintActions vetoes.
        AppSession.setShowFloatingButtonsHints(false)
    }


    /**
     * Called when the top button's move animation ends, so the hints match its final position.
     */
    fun refreshHints() {
        if (topFab!!.isMoved()) {
            showSecondaryHints()
        } else showMainHint()
    }

    fun collapseMain() {
        mainFab!!.collapse()
    }

    /**
     * Starts mainFab's collapse animation at once and shows the main hint when it ends.
     */
    fun setMainCollapseListener() {
        mainFab!!.animateCollapse(object: Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                this@FloatingButtonsGroupView.showMainHint()
            }

            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        })
    }

    /**
     * TextUtils.isEmpty is true for null and "", so show=true without text takes the hide branch.
     */
    fun showFilterHint(show: Boolean, text: String?) {
        if (show && !TextUtils.isEmpty(text)) {
            filterHintPanel!!.visibility = View.VISIBLE
            filterHintText!!.text = text
            // A 1 px wide anchor, one margin tall, is pinned to the right and placed above the
            // banner so the buttons sit over it.
            var anchoParams = RelativeLayout.LayoutParams(1, resources.getDimension(R.dimen.icon_floating_button_add_item_margin).toInt())
            anchoParams.addRule(ALIGN_PARENT_END)
            anchoParams.addRule(ALIGN_PARENT_RIGHT)
            anchoParams.addRule(ABOVE, R.id.filter_active_hint_panel)
            anchorView!!.layoutParams = anchoParams
            filterHintPanel!!.measure(View.MeasureSpec.makeMeasureSpec(this.screenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(this.screenHeight, View.MeasureSpec.AT_MOST))
            // Offset is three margins plus the banner's measured height: a 16 px margin and a 48
            // px banner give 96.
            FloatingActionButton.setAnchorOffset(resources.getDimension(R.dimen.icon_floating_button_add_item_margin).toInt() * 3 + filterHintPanel?.measuredHeight!!)
        } else {
            // Restores the anchor to the bottom right with a one-margin offset, matching the value
            // set in setUpViews.
            var anchoParams = RelativeLayout.LayoutParams(1, resources.getDimension(R.dimen.icon_floating_button_add_item_margin).toInt())
            anchoParams.addRule(ALIGN_PARENT_END)
            anchoParams.addRule(ALIGN_PARENT_RIGHT)
            anchoParams.addRule(ALIGN_PARENT_BOTTOM)
            anchorView!!.layoutParams = anchoParams
            FloatingActionButton.setAnchorOffset(resources.getDimension(R.dimen.icon_floating_button_add_item_margin).toInt())
            filterHintPanel!!.visibility = View.GONE
        }
    }

    fun hideHints() {
        mainHintPanel!!.visibility = View.GONE
        topHintPanel!!.visibility = View.GONE
        leftHintPanel!!.visibility = View.GONE
    }

    /**
     * Makes mainFab visible at animation start so the expansion is seen, and shows the main hint
     * once it ends.
     */
    fun setMainExpandListener() {
        mainFab!!.animateExpand(object: Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {mainFab?.visibility = View.VISIBLE}
            override fun onAnimationEnd(animator: Animator) {
                this@FloatingButtonsGroupView.showMainHint()
            }

            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        })
    }

    /**
     * Each secondary button is hidden only if it is displayed, then the main button is reset.
     */
    fun resetFabs() {
        if (topFab != null && topFab!!.isDisplayed()) topFab!!.hide()
        if (leftFab != null && leftFab!!.isDisplayed()) leftFab!!.hide()
        mainFab!!.reset()
    }

    /**
     * Parameters come in main, left, top order; each text goes to its matching panel whatever
     * order the assignments run in.
     */
    fun setHintTexts(mainButtonHint: String, leftFloatingButtonHint: String, topFloatingButtonHint: String) {
        mainHintText?.text = mainButtonHint
        topHintText?.text = topFloatingButtonHint
        leftHintText?.text = leftFloatingButtonHint
    }

    fun setIcons(mainIcon: Drawable?, leftIcon: Drawable?, topIcon: Drawable?) {
        mainFab?.setImageDrawable(mainIcon)
        topFab?.setImageDrawable(topIcon)
        leftFab?.setImageDrawable(leftIcon)
    }

    fun setHintActions(actions: HintActions?) {
        hintActions = actions
    }

    /** Told by the connected-lists scroll listener to hide or show the buttons. */
    interface FloatingButtonsListener {
        fun hideButtons()
        fun showButtons()
    }

    interface FabStateListener {
        fun onShow()

        fun onHide()
    }

    /**
     * canShowHints returning false stops both hint methods after they hide the other panels. Each
     * click callback runs after both secondary moves have been started.
     */
    interface HintActions {
        fun canShowHints() : Boolean
        fun onMainClick()
        fun onTopClick()
        fun onLeftClick()
    }
}
