// Stand-in for the AndroidRichTextEditor library (com.chinalwb.are): no custom tags are needed.
package com.chinalwb.are.render;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

public class AreTagHandler implements Html.TagHandler {
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
    }
}
