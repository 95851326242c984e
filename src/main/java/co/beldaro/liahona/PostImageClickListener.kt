/*
 * A click passes this holder's image string to the adapter's onDelete callback.
 */
package co.beldaro.liahona

import android.view.View

internal class PostImageClickListener(
    private val holder: PostActivity.PostImageAdapter.VH,
    private val image: String

) :
    View.OnClickListener {
    override fun onClick(v: View) {
        holder.adapter.onDelete.invoke(image)
    }
}
