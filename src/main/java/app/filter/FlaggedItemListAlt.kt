/*
 * Pairs a mutable Int list, edited in place through items, with a boolean flag; the state is empty
 * only when the list is empty and the flag is off.
 */
package app.filter

import java.io.Serializable

class FlaggedItemListAlt : Serializable {
    private var flag = false
    private var itemList: ArrayList<Int> = ArrayList()

    val items: ArrayList<Int>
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
    fun copyFrom(instance: FlaggedItemListAlt) {
        this.flag = instance.flag
        this.itemList.clear()
        this.itemList.addAll(instance.items)
    }

    val isEmpty: Boolean
        get() = (itemList.isEmpty() && !flag)
}
