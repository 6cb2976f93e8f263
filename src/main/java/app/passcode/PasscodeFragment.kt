package app.passcode

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.widget.AppCompatEditText
import app.ui.NavigationHelper
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import settings.AppSettings

/**
 * Prompts for a four-digit passcode. The passcode field holds the typed text, and the digit boxes
 * only mirror it.
 */
class PasscodeFragment : app.ui.ScreenFragment() {
    /**********************************************************************************************
     * Constants
     *********************************************************************************************/
    enum class PasscodeMode {
        CreatePasscode, CheckPasscode
    }

     /**
      * The names are used as bundle keys for the arguments this screen reads.
      */
     enum class Argument {
        Mode,
        TitleStringResId,
        Tag,
        Data,
    }

    /**
     * Result bundle keys. Mode, Tag and Data are copied back unchanged from the arguments, so the
     * caller can tell which prompt finished.
     */
    enum class ResultKey {
        Success,
        Mode,
        Tag,
        Data,
    }

    /**********************************************************************************************
     * Properties
     *********************************************************************************************/
    override fun getTitleResId(): Int { return titleResId }
    private var titleResId = R.string.parental_controls
    override fun getScreen(): NavigationHelper.Screen { return NavigationHelper.Screen.PARENTAL_CONTROL_PASSCODE }
    /**
     * The same bundle is returned on cancel, so Success stays false unless a passcode was
     * accepted.
     */
    override fun getResultBundle(): Bundle? { return resultBundle }

    private var mode = PasscodeMode.CheckPasscode
    private var passcodeField: EditText? = null
    private val digitViews = ArrayList<View>()
    private var flipper: ViewFlipper? = null
    private var errorView: TextView? = null
    /**
     * Milliseconds; this overrides the duration set in the flipper animation resources.
     */
    private val animationDuration: Long = 700
    private val resultBundle = Bundle()

    /**********************************************************************************************
     * Construction
     *********************************************************************************************/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // Must run before onCreateView, since initViews branches on mode.
        readArguments()
    }

    /**********************************************************************************************
     * UI
     *********************************************************************************************/
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = inflater.inflate(R.layout.passcode, container, false)
        initViews(layout)

        return layout
    }

    private fun initViews(layout: View) {
        // Init the password field and add a text change listener to read the entered passcode
        errorView = layout.findViewById<View>(R.id.error) as TextView

        passcodeField = layout.findViewById<View>(R.id.passcode) as EditText
        passcodeField!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Update all digit views
                val digitCount = digitViews.size
                for (i in 0 until digitCount) {
                    // Character i goes to box i, and boxes past the text length are cleared.
                    // Characters beyond the box count are not shown.
                    if (s!!.length > i) {
                        (digitViews[i] as AppCompatEditText).setText(s.subSequence(i, i + 1))
                    } else {
                        (digitViews[i] as AppCompatEditText).setText("")
                    }
                }

                // Depending on the edit field mode, change views
                val successful: Boolean
                when (mode) {
                    // In create mode, four characters move to the confirm page and eight compare
                    // both halves. Other lengths only update the boxes.
                    PasscodeMode.CreatePasscode -> if (s!!.length == 4 && flipper!!.displayedChild == 0) {
                        // Once the first passcode is entered, switch to the 2nd view
                        flipper!!.showNext()
                    } else if (s.length == 8) {
                        // For "12345678" the halves are "1234" and "5678", which do not match.
                        val firstPasscode = passcodeField!!.text.toString().substring(0, 4)
                        val secondPasscode = passcodeField!!.text.toString().substring(4, 8)
                        if (firstPasscode == secondPasscode) {
                            // If the passcodes match, save the passcode to storage and finish
                            val prefs = AppSettings.getServiceSettings()
                            // This is the same key that check mode reads.
                            prefs?.edit()?.putString("key_parental_controls_passkey", firstPasscode)?.apply()

                            // Inform the caller that we entered a valid passcode
                            resultBundle.putBoolean(ResultKey.Success.name, true)

                            // Return from the passcode prompt
                            (activity as? MainBaseActivity)?.onFragmentShown(this@PasscodeFragment)

                        } else {
                            // If not, show the error message and switch back to the first view
                            errorView!!.visibility = View.VISIBLE
                            // ViewFlipper wraps around, so showNext from the confirm page returns
                            // to the first page.
                            flipper!!.showNext()
                            // Clearing the field reruns this watcher with empty text, which blanks
                            // every box and triggers no mode action.
                            passcodeField!!.setText("")
                        }
                    }
                    PasscodeMode.CheckPasscode -> if (s!!.length == 4) {
                        // The text is exactly four characters here, so this takes the whole entry.
                        val typedPasscode = passcodeField!!.text.toString().substring(0, 4 /* endIndex = */)
                        val prefs = AppSettings.getServiceSettings()
                        // With no stored passcode, or no settings, "0000" is accepted.
                        val validPasscode = prefs?.getString("key_parental_controls_passkey", "0000") ?: "0000"
                        successful = validPasscode == typedPasscode

                        if (successful) {
                            resultBundle.putBoolean(ResultKey.Success.name, true)

                            // Return from the passcode prompt
                            (activity as? MainBaseActivity)?.onFragmentShown(this@PasscodeFragment)
                        } else {
                            // Wrong passcode, set the error text to visible
                            this@PasscodeFragment.errorView!!.visibility = View.VISIBLE
                        }

                        // Delete the contents of the passcode field
                        passcodeField!!.setText("")

                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Create a lookup table to sync the 'digitViews' contents with the
        // passcode Editable contents.
        // 'digitViews' is used in the OnTextChangeListener above.
        // Add first digit views to the digitViews list
        digitViews.clear()
        digitViews.add(layout.findViewById<View>(R.id.digit1))
        digitViews.add(layout.findViewById<View>(R.id.digit2))
        digitViews.add(layout.findViewById<View>(R.id.digit3))
        digitViews.add(layout.findViewById<View>(R.id.digit4))

        // Depending on the mode,
        when (mode) {
            // Confirm boxes take indices 4 to 7, so characters 5 to 8 of the field fill the second
            // page.
            PasscodeMode.CreatePasscode -> {

                // Add the second set of digits to the digitViews list
                digitViews.add(layout.findViewById<View>(R.id.confirm_digit1))
                digitViews.add(layout.findViewById<View>(R.id.confirm_digit2))
                digitViews.add(layout.findViewById<View>(R.id.confirm_digit3))
                digitViews.add(layout.findViewById<View>(R.id.confirm_digit4))

                // Prepare flipper; set animations
                flipper = layout.findViewById<View>(R.id.flipper) as ViewFlipper
                val push_left_in = AnimationUtils.loadAnimation(context, R.anim.push_left_in)
                push_left_in.duration = animationDuration
                flipper!!.inAnimation = push_left_in

                val push_left_out = AnimationUtils.loadAnimation(context, R.anim.push_left_out)
                push_left_out.duration = animationDuration
                flipper!!.outAnimation = push_left_out

                // Set the proper error text
                errorView!!.text = getString(R.string.try_again)
            }

            // Check mode uses a single page, so no flipper is set up and it stays null.
            PasscodeMode.CheckPasscode ->
                // Set the proper error text
                errorView!!.text = getString(R.string.wrong_passcode)
        }

        // For each digit view, when the digit is pressed, show the keyboard
        for (digitView in digitViews) {
            (digitView as AppCompatEditText).setOnClickListener { (activity as? MainBaseActivity)?.showKeyboard(passcodeField) }
        }
    }

    /**********************************************************************************************
     * Data
     *********************************************************************************************/
    private fun readArguments() {
        // Read the passcode mode. Use the default value, if needed
        mode = arguments?.getSerializable(Argument.Mode.name) as? PasscodeMode ?: PasscodeMode.CheckPasscode
        // Falls back to the default title when the argument or the whole bundle is missing.
        titleResId = arguments?.getInt(Argument.TitleStringResId.name, R.string.parental_controls) ?: R.string.parental_controls

        // Init the callback bundle
        resultBundle.putBoolean(ResultKey.Success.name, false)
        // The mode read above, with its fallback, is copied back.
        resultBundle.putSerializable(ResultKey.Mode.name, mode)
        resultBundle.putString(ResultKey.Tag.name, arguments?.getString(Argument.Tag.name, null))
        resultBundle.putSerializable(ResultKey.Data.name, arguments?.getSerializable(Argument.Data.name))
    }

    /**********************************************************************************************
     * Life cycle
     *********************************************************************************************/
    override fun onResume() {
        super.onResume()

        // Show the keyboard for the passcode field
        (activity as? MainBaseActivity)?.showKeyboard(passcodeField)
    }

    override fun onPause() {
        super.onPause()

        (activity as? MainBaseActivity)?.hideKeyboardFor(passcodeField)
    }

    /**********************************************************************************************
     * Options
     *********************************************************************************************/
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Fragment.getString needs an attached context, so nothing is built while detached.
        if (activity == null) return
        // Clears items added elsewhere so Cancel is the only action.
        menu.clear()

        // Init the Cancel action button
        menu.add(0, R.id.action_bar_btn_cancel, 0, getString(R.string.cancel))
                .setOnMenuItemClickListener {
                    (activity as? MainBaseActivity)?.onFragmentShown(this@PasscodeFragment)
                    // Returning true marks the click handled.
                    true
                }
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

}
