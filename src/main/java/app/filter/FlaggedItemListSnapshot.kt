/*
 * Pairs a mutable String list, edited in place through items, with a boolean flag; the state is
 * empty only when the list is empty and the flag is off.
 */
package app.filter

import java.io.Serializable

@Suppress("UNUSED")
class FlaggedItemListSnapshot : Serializable {
    private var flag = false
    private var itemList: ArrayList<String> = ArrayList()

    val items: ArrayList<String>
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

    /**
     * Copies the elements into this object's own list, so later edits to the source list don't
     * reach this one.
     */
    fun copyFrom(instance: FlaggedItemListSnapshot) {
        this.flag = instance.flag
        this.itemList.clear()
        this.itemList.addAll(instance.items)
    }

    val isEmpty: Boolean
        get() = (itemList.isEmpty() && !flag)
}
