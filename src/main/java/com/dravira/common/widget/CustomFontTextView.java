/*
 * Shows text with adjustable gaps between characters: a no-break space goes after every character
 * but the last, and each such space is scaled horizontally by a ScaleXSpan of (kerning + 1) / 10.
 * setText and setKerning store their input and rebuild the spaced text through super.setText,
 * while getText returns the stored unspaced text. An optional typeface is loaded from an asset
 * path given by the cusfont attribute.
 */
package com.dravira.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dravira.common.R;

public class CustomFontTextView extends TextView {

    private CharSequence mText;
    private String mFont;
    private float mKerning;
    private Context mContext;


    public CustomFontTextView(Context context) {
        super(context, null);
        mContext = context;
        init();
    }


    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.CustomFontTextView, 0, 0);

        try {
            mFont = a.getString(R.styleable.CustomFontTextView_cusfont);
            mKerning = a.getFloat(R.styleable.CustomFontTextView_kerning,
                    LetterSpacing.NORMAL);

        } finally {
            a.recycle();
        }

        // Runs only after mFont and mKerning are read, so the first spacing pass and the typeface
        // load use the XML values.
        init();
    }


    @Override
    public void setText(CharSequence text, BufferType type) {
        // The unspaced text is kept so getText returns what the caller set, not the spaced version
        // shown on screen. Null clears the text, as in TextView.
        mText = text != null ? text : "";
        applyLetterSpacing();

    }


    @Override
    public CharSequence getText() {
        return mText;
    }


    public float getKerning() {
        return mKerning;
    }


    public void setKerning(float kerning) {
        mKerning = kerning;
        applyLetterSpacing();
    }


    private void init() {
        setText(getText());

        if (mFont != null && !isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(mContext.getAssets(), mFont);
            // Passes the current style, so bold or italic set on the view carries over to the
            // loaded typeface.
            setTypeface(tf, getTypeface().getStyle());
        }

    }


    private void applyLetterSpacing() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mText.length(); i++) {
            builder.append(mText.charAt(i));

            if (i + 1 < mText.length()) {
                // non-breaking space between characters, scaled below
                builder.append("\u00A0");
            }
        }

        SpannableString finalText = new SpannableString(builder.toString());
        if (builder.toString().length() > 1) {
            for (int i = 1; i < builder.toString().length(); i += 2) {

                // Odd indices hold the spacers: "abc" becomes a, space, b, space, c, with spans at
                // 1 and 3. Kerning 0 gives a scale of 0.1, a tenth of a space, while kerning 9
                // gives 1.0, a full space.
                finalText.setSpan(new ScaleXSpan((mKerning + 1) / 10), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
        }

        super.setText(finalText, BufferType.SPANNABLE);
    }


    public class LetterSpacing {
        public static final float NORMAL = 0;
    }
}
