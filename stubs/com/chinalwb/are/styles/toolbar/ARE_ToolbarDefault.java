// Stand-in for the AndroidRichTextEditor library (com.chinalwb.are): a scrolling row of tool items.
package com.chinalwb.are.styles.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.chinalwb.are.AREditText;
import com.chinalwb.are.styles.toolitems.IARE_ToolItem;

import java.util.ArrayList;
import java.util.List;

public class ARE_ToolbarDefault extends HorizontalScrollView {
    private final LinearLayout mRow;
    private final List<IARE_ToolItem> mToolItems = new ArrayList<>();
    private AREditText mEditText;

    public ARE_ToolbarDefault(Context context) {
        this(context, null);
    }

    public ARE_ToolbarDefault(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRow = new LinearLayout(context);
        addView(mRow);
    }

    public void addToolbarItem(IARE_ToolItem toolItem) {
        mToolItems.add(toolItem);
        toolItem.setEditText(mEditText);
        mRow.addView(toolItem.getView(getContext()));
    }

    public List<IARE_ToolItem> getToolItems() {
        return mToolItems;
    }

    public void setEditText(AREditText editText) {
        mEditText = editText;
        for (IARE_ToolItem toolItem : mToolItems) {
            toolItem.setEditText(editText);
        }
    }
}
