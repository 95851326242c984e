/*
 * Lets the user pick a wallpaper in a two-column grid. The grid holds seven bundled drawables plus
 * a final "selector" tile that opens ImagePicker. A bundled choice is saved through
 * SettingsManager as "res_" plus its name, and the grid stays open. A picked image returns through
 * onActivityResult with request code 12, its file path is saved, and the screen closes.
 */
package co.beldaro.liahona

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.dhaval2404.imagepicker.ImagePicker
import kotlinx.android.synthetic.main.activity_select_wallpaper.*

class SelectWallpaperActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_wallpaper)
        rv.layoutManager = GridLayoutManager(this, 2)
        SecurityManager.live.observe(this, Observer{
            Log.v("wtf_v", this.toString())
        })
        rv.adapter = WallpaperAdapter()

        btnBack.setOnClickListener {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Code 12 matches the start(12) call in the adapter's selector tile. A successful result
        // with null data is ignored, and the screen stays open.
        if (requestCode == 12) {
            if (resultCode == Activity.RESULT_OK) {
                data?.let {
                    val path = ImagePicker.getFilePath(data)
                    SettingsManager.setWallpaper(path, this)
                    finish()
                }
            }
        }
    }

    class WallpaperAdapter : RecyclerView.Adapter<WallpaperAdapter.VH>() {
        /**
         * Items are drawable names resolved at bind time. "selector" must stay the last entry
         * because it is the picker tile, not an image.
         */
        var data = arrayListOf(
            "wp_1", "wp_2", "wp_3", "wp_4", "wp_5", "wp_6", "wp_7", "selector"
        )


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH  {
            return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_wallpaper, parent, false))
        }

        override fun getItemCount(): Int = data.size


        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(data[position])
        }

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            fun bind(item: String) {
                val context = itemView.context

                // Two square tiles share the screen width minus 97dp. For example, with a 1080 px
                // screen width and 291 px for 97dp, each tile is (1080 - 291) / 2 = 394.5,
                // truncated to 394.
                val width = ((Utils.screenWidth(context) - Utils.dpToPx(context, 97)) / 2).toInt()

                itemView.findViewById<ImageView>(R.id.ivImage).layoutParams.width = width
                itemView.findViewById<ImageView>(R.id.ivImage).layoutParams.height = width
                itemView.findViewById<ImageView>(R.id.ivFrame).layoutParams.width = width
                itemView.findViewById<ImageView>(R.id.ivFrame).layoutParams.height = width

                val r = Utils.dpToPx(context, 13).toInt()

                val res = if (item == "selector") {
                    R.drawable.bg
                } else {
                    Utils.getResourceId(context, item, "drawable")
                }

                // Holders are recycled, so the frame and check mark are hidden first. Otherwise a
                // tile that was once selected would keep showing them.
                itemView.findViewById<ImageView>(R.id.ivFrame).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.ivSelected).visibility = View.GONE

                // Only bundled names can match. A picked image is saved as a file path, so no tile
                // looks selected in that case.
                if (SettingsManager.wallpaper == "res_$item") {
                    itemView.findViewById<ImageView>(R.id.ivFrame).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.ivSelected).visibility = View.VISIBLE
                }

                // Only the selector tile maps to R.drawable.bg; it shows that background with the
                // plus icon instead of loading a scaled image.
                if (res == R.drawable.bg) {
                    itemView.findViewById<ImageView>(R.id.ivPlus).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.bg)
                } else {
                    itemView.findViewById<ImageView>(R.id.ivPlus).visibility = View.GONE
                    ImageManager.loadInto(
                        res,
                        itemView.findViewById(R.id.ivImage),
                        width,
                        width,
                        r
                    )
                }



                itemView.findViewById<ImageView>(R.id.ivImage).setOnClickListener {
                    if (item != "selector") {
                        SettingsManager.setWallpaper("res_$item", context)
                        // Rebinding every tile moves the frame and check mark to the new choice.
                        notifyDataSetChanged()
                    } else {
                        // The cast works because the item views are inflated from the
                        // RecyclerView's context, which is this activity. The crop, a size cap of
                        // 4096 and a 1280x2160 maximum are applied before the result returns as
                        // request 12.
                        ImagePicker.with(context as SelectWallpaperActivity)
                            .crop().compress(4096).maxResultSize(1280, 2160)
                            .start(12)
                    }
                }
            }
        }
    }
}
