/*
 * Queues a personal-data sync for the item shown in an ItemDetailsFragment when a collection
 * number is picked for it. onNumberSet and onNotSpecified build the same request: a PersonalData
 * holding the new number, a field list naming only COLLECTION_NUMBER, and a one-element id list.
 * Each sends nothing when the value equals currentNumber. The other two callbacks do nothing.
 */
package app.itemdetails

import app.api.SyncManager
import app.movies.ItemField
import app.movies.PersonalData
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import ui.dialogs.DialogHelper.CollectionNumberListener
import java.util.ArrayList

class CollectionPickListener(private val currentNumber: Int, private val fragment: ItemDetailsFragment) : CollectionNumberListener {


    override fun onNextNumber() {
        //eseggi nun
    }

    override fun onNumberSet(number: Int){
        try {
            // Comparing with currentNumber skips the server call when the user picks the value the
            // item already has; for example, currentNumber 3 and number 3 send nothing.
            if(number != currentNumber){
                val personalData = PersonalData()
                personalData.collectionNumber = number
                //create request object to send to server
                val fields = ArrayList <ItemField>()
                // COLLECTION_NUMBER is the only field named in this request.
                fields.add(ItemField.COLLECTION_NUMBER)

                val ids = ArrayList<String>()
                // A null currentItem throws here, and the catch passes the exception message to
                // the activity's error display; nothing is shown when the activity is not a
                // MainBaseActivity.
                ids.add(fragment.currentItem!!.idOnServer)
                SyncManager.startPersonalDataSync(
                    SyncManager.PersonalDataRequest(
                        ids,
                        personalData,
                        fields
                    )
                )
            }
        }catch (ex: Exception) {
            (fragment.activity as? MainBaseActivity)?.showErrorMessage(ex.message)
        }
    }

    override fun onNotSpecified(){
        try {
            // -1 is the value written for "not specified", so an item already at -1 sends no
            // request.
            if(-1 != currentNumber){
                val personalData = PersonalData()
                personalData.collectionNumber = -1
                //create request object to send to server
                val fields = ArrayList<ItemField>()
                fields.add(ItemField.COLLECTION_NUMBER)

                val ids = ArrayList<String>()
                ids.add(fragment.currentItem!!.idOnServer)
                SyncManager.startPersonalDataSync(
                    SyncManager.PersonalDataRequest(
                        ids,
                        personalData,
                        fields
                    )
                )
            }
        }catch (ex: Exception) {
            (fragment.activity as? MainBaseActivity)?.showErrorMessage(ex.message)
        }
    }

    override fun onDoNotAssign(){
        //eseggi nun
    }

}
