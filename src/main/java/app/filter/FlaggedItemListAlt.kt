package app.filter

import java.io.Serializable

class FlaggedItemListAlt : Serializable {
    private var flag = false
    private var itemList: ArrayList<Any?> = ArrayList()

    fun getItems() = itemList
    fun setFlag(flag: Boolean) {
        this.flag = flag
    }

    fun getFlag() = flag

    fun reset() {
        itemList = ArrayList()
        flag = false
    }

    fun copyFrom(instance: FlaggedItemListAlt) {
        this.flag = instance.flag
        this.itemList.clear()
        this.itemList.addAll(instance.getItems())
    }

    /**
     * A set flag makes the object non-empty even when it holds no items.
     */
    fun isEmpty() = (itemList.isEmpty() && !flag)
}
