// Stand-in for the AndroidRichTextEditor library (com.chinalwb.are): loads <img> pictures from local files.
package com.chinalwb.are.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.widget.TextView;

public class AreImageGetter implements Html.ImageGetter {
    private final Context mContext;

    /**
     * The text view is unused here, while the library's getter redraws it once a remote picture
     * loads.
     */
    public AreImageGetter(Context context, TextView textView) {
        mContext = context;
    }

    @Override
    public Drawable getDrawable(String source) {
        String path = source != null && source.startsWith("file:") ? Uri.parse(source).getPath() : source;
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        Drawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }
}
