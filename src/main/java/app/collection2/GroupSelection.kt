/*
 * Tracks whether one MovieGroup is selected, along with an optional text and date. copy duplicates
 * all three values, and reset clears them back to unselected.
 */
package app.collection2

class GroupSelection (
    val group: MovieGroup,
    isGroupSelected: Boolean,
){
    var text: String? = null
    var date: Long? = null
    var isSelected: Boolean = false

    init {
        isSelected = isGroupSelected
    }

    fun copy(): GroupSelection {
        val result = GroupSelection(group, isSelected)
        result.text = text
        result.date = date
        return result
    }

    /**
     * Ignores date, so two selections that differ only in date return true.
     */
    fun isSameSelectionAndText(other: GroupSelection):Boolean {
        return (isSelected == other.isSelected && text == other.text)
    }

    fun reset() {
        date = null
        text = null
        isSelected = false
    }
}
