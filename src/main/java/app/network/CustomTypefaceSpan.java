/*
 * Swaps in a given Typeface for both drawing and measuring, so line layout and rendering use the
 * same metrics.
 */
package app.network;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Applies a custom typeface, faking bold or italic styles that the typeface lacks.
 */
public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    public CustomTypefaceSpan(final String family, final Typeface type) {
        super(family);
        typeface = type;
    }

    private static void applyTypeface(final Paint paint, final Typeface tf) {
        final Typeface oldTf = paint.getTypeface();
        final int oldStyle = (oldTf == null) ? 0 : oldTf.getStyle();
        // Keeps only the styles the old typeface had that the new one lacks. For example, old
        // BOLD_ITALIC (3) and new BOLD (1) give 3 & ~1 = 2, so only italic is faked.
        final int newStyle = oldStyle & ~tf.getStyle();

        if ((newStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((newStyle & Typeface.ITALIC) != 0) {
            // A negative horizontal skew slants the glyphs to the right, imitating italic.
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }

    @Override
    public void updateDrawState(final TextPaint ds) {
        applyTypeface(ds, typeface);
    }

    @Override
    public void updateMeasureState(final TextPaint paint) {
        applyTypeface(paint, typeface);
    }
}
