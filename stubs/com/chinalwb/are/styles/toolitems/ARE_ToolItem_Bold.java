// Stand-in for the AndroidRichTextEditor library (com.chinalwb.are): the bold toolbar button.
package com.chinalwb.are.styles.toolitems;

import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;

public class ARE_ToolItem_Bold extends ARE_ToolItem_Abstract {
    public ARE_ToolItem_Bold() {
        super("B", "Bold");
    }

    @Override
    protected CharacterStyle newSpan() {
        return new StyleSpan(Typeface.BOLD);
    }
}
