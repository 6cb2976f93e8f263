/*
 * A focus state machine that never moves the lens: updateFocus ignores its flag and returns a
 * result with the trigger off and the mode set to IGNORE.
 */
package app.picker;

import camera.FocusResult;

public class FixedFocus extends FocusStateMachine {

    public FixedFocus(FocusOptions options) {
        super(options);
    }

    /**
     * Builds a new result on each call, so callers can change it freely.
     */
    public static FocusResult createIgnoreResult() {
        new FocusResult();
        final FocusResult dummy = new FocusResult();
        dummy.trigger = false;
        dummy.mode = FocusResult.Mode.IGNORE;
        return dummy;
    }

    @Override
    public FocusResult updateFocus(boolean allowMacro) {
        return createIgnoreResult();
    }

    @Override
    protected void release(long cppProxy) {

    }

}
