package co.beldaro.liahona

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.target.Target
import java.io.File

object ImageManager {

    fun loadInto(path: String, iv: ImageView, width: Int? = null, height: Int? = null, radius: Int? = null) {
        load(Glide.with(iv).load(File(path)), iv, width, height, radius)
    }

    fun loadInto(res: Int, iv: ImageView, width: Int, height: Int, radius: Int) {
        load(Glide.with(iv).load(res), iv, width, height, radius)
    }

    /**
     * Loads the iteration's first picture; its image holds paths each prefixed with "<OMGIMG>".
     */
    fun loadInto(iteration: PostIteration, iv: ImageView, width: Int? = null, height: Int? = null, radius: Int? = null) {
        val path = iteration.image?.split("<OMGIMG>")?.firstOrNull { it.isNotBlank() } ?: return
        loadInto(path, iv, width, height, radius)
    }

    // A missing height keeps the picture's own aspect ratio at the given width.
    private fun load(request: RequestBuilder<Drawable>, iv: ImageView, width: Int?, height: Int?, radius: Int?) {
        var builder = request
        if (width != null) builder = builder.override(width, height ?: Target.SIZE_ORIGINAL)
        if (radius != null) builder = builder.transform(CenterCrop(), RoundedCorners(radius))
        builder.into(iv)
    }

    fun clearCache(context: Context) {
        Glide.get(context).clearMemory()
        // Glide clears its disk cache only off the main thread.
        Thread { Glide.get(context).clearDiskCache() }.start()
    }
}
