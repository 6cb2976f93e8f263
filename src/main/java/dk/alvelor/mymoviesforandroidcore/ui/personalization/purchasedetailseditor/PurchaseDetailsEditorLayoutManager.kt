package dk.alvelor.mymoviesforandroidcore.ui.personalization.purchasedetailseditor

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import app.purchase.PersonalDataEditorAdapter

/**
 * Lays the purchase-details rows out in one list, one row under the other.
 */
internal class PurchaseDetailsEditorLayoutManager(context: Context?, adapter: PersonalDataEditorAdapter, orientation: Int) :
    LinearLayoutManager(context, orientation, false)
