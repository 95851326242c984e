// Stand-in for the ChipCloud library (com.adroitandroid.chipcloud): tappable text chips in a wrapping flow.
package com.adroitandroid.chipcloud;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ChipCloud extends ViewGroup {
    private static final int[][] STATES = {{android.R.attr.state_selected}, {}};
    private ChipListener mListener;
    private int mFlowWidth;

    public ChipCloud(Context context) {
        this(context, null);
    }

    /**
     * Only ViewGroup sees these attributes, so layout attributes cannot change the chip colours,
     * spacing or selection mode. The library's ChipCloud reads them from its own styleable
     * attributes. Here the colours are always the fixed ones in addChips, and a tap always selects
     * one chip at most or deselects it.
     */
    public ChipCloud(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChipListener(ChipListener listener) {
        mListener = listener;
    }

    public void addChips(String[] labels) {
        for (String label : labels) {
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp(16));
            background.setColor(new ColorStateList(STATES, new int[] {0xFFE09765, 0xFFE6E1DA}));
            TextView chip = new TextView(getContext());
            chip.setText(label);
            chip.setTextColor(new ColorStateList(STATES, new int[] {Color.WHITE, Color.DKGRAY}));
            chip.setBackground(background);
            chip.setPadding(dp(12), dp(6), dp(12), dp(6));
            chip.setOnClickListener(this::onChipClick);
            addView(chip);
        }
    }

    private void onChipClick(View chip) {
        int index = indexOfChild(chip);
        boolean select = !chip.isSelected();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(false);
        }
        chip.setSelected(select);
        if (mListener == null) {
            return;
        }
        if (select) {
            mListener.chipSelected(index);
        } else {
            mListener.chipDeselected(index);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int height = flow(maxWidth - getPaddingLeft() - getPaddingRight(), false);
        setMeasuredDimension(resolveSize(mFlowWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        flow(r - l - getPaddingLeft() - getPaddingRight(), true);
    }

    /** Walks the chips row by row; returns the height used and keeps the widest row in mFlowWidth. */
    private int flow(int maxWidth, boolean layout) {
        int gap = dp(8);
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        mFlowWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            if (x > 0 && x + width > maxWidth) {
                x = 0;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            if (layout) {
                int left = getPaddingLeft() + x;
                int top = getPaddingTop() + y;
                child.layout(left, top, left + width, top + height);
            }
            mFlowWidth = Math.max(mFlowWidth, x + width);
            x += width + gap;
            rowHeight = Math.max(rowHeight, height);
        }
        return y + rowHeight;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
