package app.flow

/**
 * Default comparator: plain == equality, which also accepts null on either side.
 */
internal object DefaultEqualityPredicate : kotlin.jvm.functions.Function2<Any?, Any?, Boolean> {
    public override fun invoke(lhs: Any?, rhs: Any?): Boolean {
        return lhs == rhs
    }
}
