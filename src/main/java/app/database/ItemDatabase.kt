package app.database

import java.util.Comparator

object ItemDatabase {

    class TitleComparator : Comparator<Pair<*, *>> {
        /**
         * A null o1 or a null first title compares as 0 against anything. A non-String second
         * value throws ClassCastException.
         */
        private fun compareNames(o1: Pair<*, *>?, o2: Pair<*, *>?): Int {
            var n = 0

            if (o1 != null) {
                val titleSelector1 = o1.second as String?
                if (titleSelector1 != null) {
                    // A missing second title sorts as an empty string
                    val titleSelector2 = o2?.second as String? ?: ""

                    n = titleSelector1.compareTo(titleSelector2)
                }
            }

            return n
        }

        override fun compare(o1: Pair<*, *>?, o2: Pair<*, *>?): Int {
            return compareNames(o1, o2)
        }
    }


}
