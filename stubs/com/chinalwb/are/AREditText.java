// Stand-in for the AndroidRichTextEditor library (com.chinalwb.are): the story editor.
package com.chinalwb.are;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.chinalwb.are.android.inner.Html;
import com.chinalwb.are.render.AreImageGetter;
import com.chinalwb.are.render.AreTagHandler;
import com.chinalwb.are.styles.IARE_Style;
import com.chinalwb.are.styles.toolbar.ARE_ToolbarDefault;
import com.chinalwb.are.styles.toolitems.IARE_ToolItem;

public class AREditText extends AppCompatEditText {
    private ARE_ToolbarDefault mToolbar;
    private boolean mMonitoring = true;
    private int mInsertStart;
    private int mInsertEnd;

    public AREditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mInsertStart = start;
                mInsertEnd = start + count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mMonitoring || mToolbar == null || mInsertEnd <= mInsertStart) {
                    return;
                }
                for (IARE_ToolItem item : mToolbar.getToolItems()) {
                    IARE_Style style = item.getStyle();
                    if (style.isChecked()) {
                        style.applyStyle(s, mInsertStart, mInsertEnd, true);
                    }
                }
            }
        });
    }

    public void setToolbar(ARE_ToolbarDefault toolbar) {
        mToolbar = toolbar;
        toolbar.setEditText(this);
    }

    public String getHtml() {
        Editable text = getText();
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == '\n') {
            end--;
        }
        Spanned content = (Spanned) text.subSequence(0, end);
        return android.text.Html.toHtml(content, android.text.Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL).trim();
    }

    public void fromHtml(String html) {
        stopMonitor();
        setText(Html.fromHtml(html, android.text.Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH,
                new AreImageGetter(getContext(), this), new AreTagHandler()));
        startMonitor();
    }

    public void stopMonitor() {
        mMonitoring = false;
    }

    public void startMonitor() {
        mMonitoring = true;
    }
}
