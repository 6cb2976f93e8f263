package app.flow

/**
 * Default key selector: each value is its own key, so whole values are compared.
 */
internal object IdentityKeySelector : kotlin.jvm.functions.Function1<Any?, Any?> {
    public override fun invoke(it: Any?): Any? {
        return it
    }
}
