// Stand-in for the AndroidRichTextEditor library (com.chinalwb.are): the strikethrough toolbar button.
package com.chinalwb.are.styles.toolitems;

import android.text.style.CharacterStyle;
import android.text.style.StrikethroughSpan;

public class ARE_ToolItem_Strikethrough extends ARE_ToolItem_Abstract {
    public ARE_ToolItem_Strikethrough() {
        super("S", "Strikethrough");
    }

    @Override
    protected CharacterStyle newSpan() {
        return new StrikethroughSpan();
    }
}
