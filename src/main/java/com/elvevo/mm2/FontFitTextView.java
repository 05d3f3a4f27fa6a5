package com.elvevo.mm2;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that sets its own text size to the largest that fits its padded area. It measures a
 * template in which every digit is "5", so numbers with the same layout get the same size.
 */
public class FontFitTextView extends TextView {
    private Paint mTestPaint;
    private Rect bounds = new Rect();
    boolean multi_line = false;
    public String sizing_template;

    public FontFitTextView(Context context) {
        super(context);
        this.initialise();
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initialise();
    }

    private void initialise() {
        mTestPaint = new Paint();
        mTestPaint.set(this.getPaint());
    }

    /*
     * Binary search algorithm to find the largest font size that will fit into the control.
     */
    private void refitText(String text, int textWidth, int textHeight) {
        // A zero width, as before layout, or empty text leaves the current size unchanged.
        if (textWidth <= 0  ||  text.length() == 0)
            return;

        String sizing_text = text + "5";    /* An extra digit gives a margin of error to ensure nothing is cut off on the right. */
        int sizing_text_length = sizing_text.length();
        int targetWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
        float targetHeight = textHeight - this.getPaddingTop() - this.getPaddingBottom();

        // The search runs from 9 px up to the padded height. lo is what gets applied, so the
        // result is never below 9 px, even when 9 px does not fit.
        float lo = 9;
        float hi = targetHeight;
        mTestPaint.set(this.getPaint());

        // The loop stops once the gap is within 5% of lo or 0.5 px. For example, at lo = 20 it
        // ends when hi - lo <= 1.
        while((hi - lo) > Math.max(0.05f*lo, 0.5f))
        {
            final float mid = (hi + lo)/2;
            mTestPaint.setTextSize(mid);
            mTestPaint.getTextBounds(sizing_text,  0, sizing_text_length, bounds);
            Paint.FontMetrics fm = mTestPaint.getFontMetrics();
            if (!multi_line) {
                // Height runs from the font's top metric down to the bottom of the measured
                // glyphs.
                if (bounds.width() >= targetWidth  ||  bounds.bottom - fm.top >= targetHeight)
                    hi = mid;
                else
                    lo = mid;
            }
            else {
                // Too wide for one line always shrinks. If the template is at least half the
                // width, it is taken to wrap, so twice the line height must fit. Otherwise one
                // line height must fit.
                if (bounds.width() >= targetWidth  ||
                    bounds.width() * 2 >= targetWidth && (bounds.bottom - fm.top) * 2 >= targetHeight  ||
                    bounds.width() * 2 < targetWidth && bounds.bottom - fm.top >= targetHeight)
                    hi = mid;
                else
                    lo = mid;
            }
        }
        // PX units, because lo was measured in pixels.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        /* The text is refitted only when its template changes, so a number whose digits
         * change keeps its size, while other text of the same length is refitted.
         */
        String template = make_template(text.toString());
        if (!template.equals(sizing_template)) {
            this.sizing_template = template;
            // Before layout getWidth() is 0, so refitText returns early and onSizeChanged does
            // the sizing.
            this.refitText(template, this.getWidth(), this.getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Rebuilding the template also resets multi_line before the refit reads it.
        this.sizing_template = make_template(this.getText().toString());
        this.refitText(sizing_template, w, h);
    }

    /**
     * Sizing logic
     * 1.   Every digit at any place in any numeral is replaced with a "5".
     *      Therefore all numerals fit the template string
     * 2.   If a space follows a digit at position 10 or later, and at position
     *      floor(textlength/2) or greater, the template is cut off there and a "W" is appended
     *      to stand in for a line break; the text is then sized as two lines.
     * 3.   When doing a multi-line, the font scaling is different.  The width test is on
     *      the template string, and when it is too wide for one line the height test
     *      is based on 2* the text height.
     */
    String make_template(String real_text)
    {
        boolean digits = false;
        // multi_line is set here and read by refitText, so this must run before every refit.
        multi_line = false;
        int real_text_length = real_text.length();
        String template = "";
        int position;
        for (position = 0; position < real_text_length; position++) {
            char c = real_text.charAt(position);
            if (c >= '0' && c <= '9') {
                template += "5";
                digits = true;
            }
            else {
                // "Area 1234567 sq km" (length 18) has a space after digits at position 12, which
                // is >= 10 and >= 9. The template becomes "Area 5555555W".
                if (digits && c == ' '  &&  position >= 10  &&  position >= real_text_length/2) {
                    template += "W";    /* stands in for the line break */
                    multi_line = true;
                    break;
                }
                template += c;
            }
        }
        return template;
    }
}
