// Stand-in for the AndroidRichTextEditor library (com.chinalwb.are): a character style of the editor.
package com.chinalwb.are.styles;

import android.text.Editable;

public interface IARE_Style {
    void setChecked(boolean checked);

    boolean isChecked();

    /** Gives text[start, end) this style (on) or takes it away (off). */
    void applyStyle(Editable text, int start, int end, boolean on);
}
