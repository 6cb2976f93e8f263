/*
 * Result marked SUCCESS that wraps the given value, passing null as the second argument.
 */
package app.result;

public final class SuccessResult extends Result {
    public SuccessResult(Object result){
        super(result, null, ResultType.SUCCESS);
    }
}
