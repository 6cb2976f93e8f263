package dk.alvelor.mymoviesforandroidcore.ui.common.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import dk.alvelor.mymovies4forandroidfree.R;

public class FloatingHintEditText extends AppCompatEditText {

    private final Paint paint = new Paint();
    private final ColorStateList hintColors;
    private final int animationSteps = 4;
    private CharSequence hint;
    private HintState hintState = HintState.NONE;
    private int animationStep;
    private boolean hasFocus;

    /**
     * Since the hint disappears when an EditText field is in focused mode, floating helper text
     * that appears when the field has data isn't possible. This EditText class animates the hint
     * text by either shrinking or growing it above the EditText when the edit text receives /
     * loses focus.
     */
    public FloatingHintEditText(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.floatingHintEditTextStyle);
    }

    public FloatingHintEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        hintColors = getHintTextColors();
        hint = getHint();
    }

    private void drawHint(Canvas canvas, float sourceSize, float targetSize, float x, float sourceY,
                          float targetY) {
        float textSize = interpolate(sourceSize, targetSize);
        float paddingY = interpolate(sourceY, targetY);
        paint.setTextSize(textSize);
        canvas.drawText(hint.toString(), x, paddingY, paint);
    }

    private float interpolate(float source, float target) {
        float alpha = (float) animationStep / (animationSteps - 1);
        return source * (1 - alpha) + target * alpha;
    }

    @Override
    public int getCompoundPaddingTop() {
        // The height of texts/characters can vary, so we need to obtain the font metrics
        // to calculate the height of the text we're animating. The padding is 60% of the text-size.
        Paint.FontMetricsInt metrics = getPaint().getFontMetricsInt();
        int paddingTop = (int) ((-metrics.top + metrics.bottom) * 0.6);
        return super.getCompoundPaddingTop() + paddingTop;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        boolean shouldAnimateHint = hintState != HintState.NONE;
        if (!shouldAnimateHint && !hasFocus && TextUtils.isEmpty(getText())) {
            return;
        }

        // paint takes care of animating the hint text.
        paint.set(getPaint());
        paint.setColor(hintColors.getColorForState(getDrawableState(), hintColors.getDefaultColor()));

        // Next, determine the paddingX & paddingY of the floating hint text, taking in to account
        // different gravity/sizing settings text (eg. padding, scroll positions, text size, etc).
        float paddingX = getCompoundPaddingLeft() + getScrollX();
        float baseline = getBaseline();
        float paddingY = baseline + getPaint().getFontMetricsInt().top + getScrollY()
                - getResources().getDimension(R.dimen.floatinghintedittext_padding_top);

        float originalTextSize = getTextSize();
        float smallerTextSize = getResources().getDimension(R.dimen.text_1);

        if (!shouldAnimateHint) {
            paint.setTextSize(smallerTextSize);
            canvas.drawText(hint.toString(), paddingX, paddingY, paint);
            return;
        }

        if (hintState == HintState.SHRINK) {
            drawHint(canvas, originalTextSize, smallerTextSize, paddingX, baseline, paddingY);
        } else {
            drawHint(canvas, smallerTextSize, originalTextSize, paddingX, paddingY, baseline);
        }

        animationStep++;

        if (animationStep == animationSteps) {
            if (hintState == HintState.GROW) {
                setHintTextColor(hintColors);
            }
            hintState = HintState.NONE; // Done animating!
            animationStep = 0;
        }

        invalidate();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        hasFocus = focused;

        // Ignore focus changes while the view isn't shown.
        if (!isShown()) {
            return;
        }

        // Only animate the hint text while the EditText is empty.
        if (!TextUtils.isEmpty(getText())) {
            return;
        }

        if (!focused) {
            hintState = HintState.GROW;
            setHintTextColor(Color.TRANSPARENT);
            setHint(hint);
        } else {
            hintState = HintState.SHRINK;
            setHint(null);
        }
    }

    private enum HintState {NONE, SHRINK, GROW}
}
