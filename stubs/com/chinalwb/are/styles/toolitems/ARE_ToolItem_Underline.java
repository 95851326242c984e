// Stand-in for the AndroidRichTextEditor library (com.chinalwb.are): the underline toolbar button.
package com.chinalwb.are.styles.toolitems;

import android.text.style.CharacterStyle;
import android.text.style.UnderlineSpan;

public class ARE_ToolItem_Underline extends ARE_ToolItem_Abstract {
    public ARE_ToolItem_Underline() {
        super("U", "Underline");
    }

    @Override
    protected CharacterStyle newSpan() {
        return new UnderlineSpan();
    }
}
