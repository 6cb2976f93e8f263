/*
 * Pairs a mutable list of Resolution values, edited in place through items, with a boolean flag;
 * reset swaps in a new list, so a list read earlier keeps its contents.
 */
package app.filter

import java.io.Serializable

@Suppress("UNUSED")
class FlaggedItemListCopy : Serializable {
    private var flag = false
    private var itemList: ArrayList<Resolution> = ArrayList()

    val items: ArrayList<Resolution>
        get() = itemList
    fun setFlag(flag: Boolean) {
        this.flag = flag
    }

    val isFlag: Boolean
        get() = flag

    fun reset() {
        itemList = ArrayList()
        flag = false
    }

    fun copyFrom(instance: FlaggedItemListCopy) {
        this.flag = instance.flag
        this.itemList.clear()
        this.itemList.addAll(instance.items)
    }

    /**
     * A set flag alone makes the state non-empty.
     */
    val isEmpty: Boolean
        get() = itemList.isEmpty() && !flag
}
