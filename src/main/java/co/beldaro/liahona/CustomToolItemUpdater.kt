/*
 * Keeps a toolbar item's look in step with its checked state: each status update passes the flag
 * to the item's style and, on Android M and above only, tints the item's view with one fixed
 * colour when unchecked and another when checked. Below M, only the style is updated.
 */
package co.beldaro.liahona

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.widget.ImageView
import androidx.core.widget.ImageViewCompat
import com.chinalwb.are.styles.toolitems.IARE_ToolItem
import com.chinalwb.are.styles.toolitems.IARE_ToolItem_Updater

class CustomToolItemUpdater(var toolItem: IARE_ToolItem) : IARE_ToolItem_Updater {

    override fun onCheckStatusUpdate(checked: Boolean) {
        toolItem.style.setChecked(checked)
        // The view is cast to ImageView in both branches, so this tool item's view must be an
        // ImageView or the cast throws.
        val view = toolItem.getView(null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checked) {
                ImageViewCompat.setImageTintList(
                    view as ImageView,
                    ColorStateList.valueOf(Color.parseColor("#b5aa9a"))
                )
            } else {
                ImageViewCompat.setImageTintList(
                    view as ImageView,
                    ColorStateList.valueOf(Color.parseColor("#E09765"))
                )
            }
        }
    }
}
