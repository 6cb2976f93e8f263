package app.filter

import java.io.Serializable

@Suppress("UNUSED")
class FlaggedItemList : Serializable {
    private var flag = false
    private var itemList: ArrayList<Any?> = ArrayList()

    fun getItems() = itemList
    fun setFlag(flag: Boolean) {
        this.flag = flag
    }

    fun getFlag() = flag

    /**
     * This swaps in a new list rather than clearing, so lists handed out earlier keep their items.
     */
    fun reset() {
        itemList = ArrayList()
        flag = false
    }

    fun copyFrom(instance: FlaggedItemList) {
        this.flag = instance.flag
        this.itemList.clear()
        this.itemList.addAll(instance.getItems())
    }

    fun isEmpty() = itemList.isEmpty() && !flag
}
