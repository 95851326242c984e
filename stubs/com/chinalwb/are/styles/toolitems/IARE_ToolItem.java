// Stand-in for the AndroidRichTextEditor library (com.chinalwb.are): a toolbar button with its style.
package com.chinalwb.are.styles.toolitems;

import android.content.Context;
import android.view.View;

import com.chinalwb.are.AREditText;
import com.chinalwb.are.styles.IARE_Style;

public interface IARE_ToolItem {
    IARE_Style getStyle();

    /** Makes the view on the first call; later calls return the same view. */
    View getView(Context context);

    void setToolItemUpdater(IARE_ToolItem_Updater updater);

    void setEditText(AREditText editText);
}
