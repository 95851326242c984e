// Stand-in for the AndroidRichTextEditor library (com.chinalwb.are): told when a tool item is toggled.
package com.chinalwb.are.styles.toolitems;

public interface IARE_ToolItem_Updater {
    void onCheckStatusUpdate(boolean checked);
}
