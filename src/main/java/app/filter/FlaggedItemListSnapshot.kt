package app.filter

import java.io.Serializable

@Suppress("UNUSED")
class FlaggedItemListSnapshot : Serializable {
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

    /**
     * Only element references are copied, so both lists then hold the same objects.
     */
    fun copyFrom(instance: FlaggedItemListSnapshot) {
        this.flag = instance.flag
        this.itemList.clear()
        this.itemList.addAll(instance.getItems())
    }

    fun isEmpty() = (itemList.isEmpty() && !flag)
}
