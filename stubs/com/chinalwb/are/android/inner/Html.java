// Stand-in for the AndroidRichTextEditor library (com.chinalwb.are): its HTML parser entry point.
package com.chinalwb.are.android.inner;

import android.content.Context;
import android.text.Spanned;

public class Html {
    public static Context sContext;

    public static Spanned fromHtml(String source, int flags, android.text.Html.ImageGetter imageGetter,
            android.text.Html.TagHandler tagHandler) {
        return android.text.Html.fromHtml(source, flags, imageGetter, tagHandler);
    }
}
