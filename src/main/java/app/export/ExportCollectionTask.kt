/*
 * Runs the collection export off the main thread. onPreExecute shows a wait dialog, doInBackground
 * calls ItemDatabase.exportCollection, and onPostExecute dismisses the progress dialog, clears the
 * fragment's export task reference and then opens a dialog for sending the export as CSV or text
 * by email. The settings fragment is held only through a WeakReference, so each UI step looks up
 * the fragment and its activity again and skips its UI work when either is gone.
 */
package app.export

import android.app.AlertDialog
import android.os.AsyncTask
import android.view.View
import android.widget.Button
import app.database.DataFolders
import app.database.ItemDatabase
import app.share.ShareHelper
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import app.settings.SettingsBaseFragment
import java.io.File
import java.lang.ref.WeakReference
import dk.alvelor.mymoviesforandroidcore.ui.settings.SettingsFragment

internal class ExportCollectionTask(private val settingsFragmentWeakRef: WeakReference<SettingsBaseFragment?>) :
    AsyncTask<Unit, Void, Unit>() {

    override fun onPreExecute() {
        super.onPreExecute()
        (settingsFragmentWeakRef.get()?.getActivity() as? MainBaseActivity)?.showWaitDialog()
    }

    override fun doInBackground(vararg params: Unit) {

        // Export collection
        ItemDatabase.exportCollection()
    }

    override fun onPostExecute(result: Unit) {
        super.onPostExecute(result)

        val activity: MainBaseActivity =
            settingsFragmentWeakRef.get()?.getActivity() as? MainBaseActivity ?: return
        activity.dismissProgressDialog()
        (settingsFragmentWeakRef.get() as? SettingsFragment)?.setExportTask(null)

        // Letting the user select how to export the collection
        val view: View = activity.getLayoutInflater().inflate(R.layout.dialog_export_collection, null)
        val csvButton: Button = view.findViewById(R.id.csv)
        val txtButton: Button = view.findViewById(R.id.txt)
        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(activity)
        dialogBuilder.setTitle(R.string.export_collection)
        dialogBuilder.setView(view)
        dialogBuilder.setNegativeButton(R.string.cancel, null)
        // The alert is created before the listeners are set so that each button can dismiss it
        // after starting the share.
        val alert: AlertDialog = dialogBuilder.create()
        // The CSV and TXT handlers differ only in the file extension and the message string. Both
        // build the attachment path from DataFolders.getTempFolder() and a fixed file name.
        csvButton.setOnClickListener {
            val attachmentFile: String =
                DataFolders.getTempFolder() + File.separator + "My Movies.csv"
            val text: String = activity.getString(R.string.export_collection_csv_message)
            ShareHelper.shareViaEmail(activity, attachmentFile, text)
            alert.dismiss()
        }
        txtButton.setOnClickListener {
            val attachmentFile: String =
                DataFolders.getTempFolder() + File.separator + "My Movies.txt"
            val text: String = activity.getString(R.string.export_collection_txt_message)
            ShareHelper.shareViaEmail(activity, attachmentFile, text)
            alert.dismiss()
        }
        alert.show()
    }
}
