// Stand-in for the AndroidRichTextEditor library (com.chinalwb.are): base of the span-style tool items.
package com.chinalwb.are.styles.toolitems;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;

import com.chinalwb.are.AREditText;
import com.chinalwb.are.styles.IARE_Style;

public abstract class ARE_ToolItem_Abstract implements IARE_ToolItem {
    private final String mLetter;
    private final String mName;
    private final IARE_Style mStyle = new IARE_Style() {
        private boolean mChecked;

        @Override
        public void setChecked(boolean checked) {
            mChecked = checked;
        }

        @Override
        public boolean isChecked() {
            return mChecked;
        }

        @Override
        public void applyStyle(Editable text, int start, int end, boolean on) {
            int from = start;
            int to = end;
            for (CharacterStyle span : text.getSpans(0, text.length(), CharacterStyle.class)) {
                int spanStart = text.getSpanStart(span);
                int spanEnd = text.getSpanEnd(span);
                if (!isOwnSpan(span) || spanEnd < start || spanStart > end) {
                    continue;
                }
                text.removeSpan(span);
                if (on) {
                    from = Math.min(from, spanStart);
                    to = Math.max(to, spanEnd);
                } else {
                    if (spanStart < start) {
                        text.setSpan(newSpan(), spanStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (spanEnd > end) {
                        text.setSpan(newSpan(), end, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            if (on) {
                text.setSpan(newSpan(), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    };
    private AREditText mEditText;
    private IARE_ToolItem_Updater mUpdater;
    private ImageView mView;

    protected ARE_ToolItem_Abstract(String letter, String name) {
        mLetter = letter;
        mName = name;
    }

    protected abstract CharacterStyle newSpan();

    @Override
    public IARE_Style getStyle() {
        return mStyle;
    }

    /**
     * The icon is always a drawn letter here, where the library's tool items show drawable images.
     */
    @Override
    public View getView(Context context) {
        if (mView == null) {
            float density = context.getResources().getDisplayMetrics().density;
            int padding = (int) (12 * density);
            mView = new ImageView(context);
            mView.setImageDrawable(new LetterDrawable(mLetter, (int) (24 * density)));
            mView.setPadding(padding, padding, padding, padding);
            mView.setContentDescription(mName);
            mView.setOnClickListener(v -> toggle());
        }
        return mView;
    }

    @Override
    public void setToolItemUpdater(IARE_ToolItem_Updater updater) {
        mUpdater = updater;
    }

    @Override
    public void setEditText(AREditText editText) {
        mEditText = editText;
    }

    private void toggle() {
        boolean on = !mStyle.isChecked();
        if (mEditText != null) {
            int start = Math.min(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
            int end = Math.max(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
            if (start >= 0 && start < end) {
                Editable text = mEditText.getText();
                on = !isStyled(text, start, end);
                mStyle.applyStyle(text, start, end, on);
            }
        }
        mStyle.setChecked(on);
        if (mUpdater != null) {
            mUpdater.onCheckStatusUpdate(on);
        }
    }

    private boolean isStyled(Editable text, int start, int end) {
        for (CharacterStyle span : text.getSpans(start, end, CharacterStyle.class)) {
            if (isOwnSpan(span) && text.getSpanStart(span) <= start && text.getSpanEnd(span) >= end) {
                return true;
            }
        }
        return false;
    }

    private boolean isOwnSpan(CharacterStyle span) {
        CharacterStyle own = newSpan();
        return span.getClass() == own.getClass() && (!(span instanceof StyleSpan)
                || ((StyleSpan) span).getStyle() == ((StyleSpan) own).getStyle());
    }

    /** The item's icon: its letter, drawn in the tint colour. */
    private static class LetterDrawable extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String mLetter;
        private final int mSize;

        LetterDrawable(String letter, int size) {
            mLetter = letter;
            mSize = size;
            mPaint.setColor(Color.GRAY);
            mPaint.setTypeface(Typeface.DEFAULT_BOLD);
            mPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            mPaint.setTextSize(bounds.height() * 0.8f);
            float baseline = bounds.exactCenterY() - (mPaint.ascent() + mPaint.descent()) / 2;
            canvas.drawText(mLetter, bounds.exactCenterX(), baseline, mPaint);
        }

        @Override
        public void setTintList(ColorStateList tint) {
            mPaint.setColor(tint == null ? Color.GRAY : tint.getDefaultColor());
            invalidateSelf();
        }

        @Override
        public int getIntrinsicWidth() {
            return mSize;
        }

        @Override
        public int getIntrinsicHeight() {
            return mSize;
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
