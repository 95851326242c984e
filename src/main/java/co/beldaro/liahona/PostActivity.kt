/*
 * Edits one post (title, rich-text story, intro, images, a chosen date and a generated passage)
 * and keeps every stored edit as a numbered PostIteration in Realm, so undo and redo step between
 * versions. Typing, image changes and a new passage all go through onNewIteration, which deletes
 * versions newer than the current one, stores version + 1 and then calls bindPost to redraw the
 * screen from currentIteration. The fields post, currentIteration, image and passage form the
 * shared working state; undo and redo replace currentIteration and reload image and passage from
 * it. The Post row itself is written only by saveMe, which runs from ReaderManager's callback.
 */
package co.beldaro.liahona

import android.app.Activity
import android.app.AlertDialog
import android.app.backup.BackupManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.chinalwb.are.styles.toolbar.ARE_ToolbarDefault
import com.chinalwb.are.styles.toolitems.ARE_ToolItem_Bold
import com.chinalwb.are.styles.toolitems.ARE_ToolItem_Italic
import com.chinalwb.are.styles.toolitems.ARE_ToolItem_Strikethrough
import com.chinalwb.are.styles.toolitems.ARE_ToolItem_Underline
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayoutMediator

import io.realm.Realm
import io.realm.RealmList

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlinx.android.synthetic.main.fragment_post.*
import kotlinx.android.synthetic.main.item_post_image.view.*
import kotlinx.android.synthetic.main.item_scripture.view.*

import sun.bob.mcalendarview.listeners.OnDateClickListener
import sun.bob.mcalendarview.listeners.OnMonthChangeListener
import sun.bob.mcalendarview.vo.DateData

class PostActivity : AppCompatActivity() {
    /**
     * Loaded by id for an existing post, or a new unmanaged Post when no id is passed; when it is
     * null, bindPost closes the screen.
     */
    var post: Post? = null
    var passage: PostManager.Passage? = null
    /**
     * The version now shown. Its number decides which versions onNewIteration deletes and what
     * undo and redo load next.
     */
    var currentIteration: PostIteration? = null
    /**
     * True while a passage request is running. proceedBtn keeps the add-passage button disabled
     * until onNewPassage sets it back to false.
     */
    internal var inProgress = false
    /**
     * All image paths are joined in one string, each with this marker in front, e.g. two images
     * give marker + pathA + marker + pathB.
     */
    private val IMAGE_SPLITTER = "<OMGIMG>"
    /**
     * Working copy of that joined string, carried into each new version; null means the post has
     * no images.
     */
    var image: String? = null
    private val timeFormatter = SimpleDateFormat("MMM d", Locale.ENGLISH)
    private val yearFormatter = SimpleDateFormat("yyyy", Locale.ENGLISH)
    /**
     * Gives a new post its month key, the year and month joined by an underscore.
     */
    private var monther =  SimpleDateFormat("yyyy_MM", Locale.ENGLISH)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_post)
        initToolbar()
        btnAddPassage.onThrottledClick() {
            generatePassage()
        }
        optionsBG.onThrottledClick {
            if (optionsBG.visibility == View.VISIBLE) {
                optionsBG.visibility = View.GONE
            }
        }

        initDater()
        initImages()
        btnBack.onThrottledClick {
            finish()
        }
        btnUndo.onThrottledClick {
            undo()
        }
        btnRedo.onThrottledClick {
            redo()
        }
        btnFav.onThrottledClick {
            toggleFavorite()
        }
        // Each listener stores a new version as the user types; bindPost disables them while it
        // fills the fields.
        etTitle.addTextChangedListener(titleListener)
        etStory.addTextChangedListener(storyListener)
        etStory.setToolbar(areToolbar)
        // The format toolbar can only be used while the story field has focus, and it is hidden
        // when focus leaves.
        etStory.setOnFocusChangeListener { _, hasFocus ->
            btnToolbar.isEnabled = hasFocus
            if (!hasFocus) {
                findViewById<ARE_ToolbarDefault>(R.id.areToolbar).visibility = View.INVISIBLE
            } else {
                findViewById<ARE_ToolbarDefault>(R.id.areToolbar).visibility = View.VISIBLE
            }
        }

        etIntro.addTextChangedListener(introListener)

        ReaderManager.observe(this, Observer<Void> {
            Log.v("wtf_v", this.toString())
        })

        SecurityManager.live.observe(this, Observer<Void> {
            Log.v("wtf_v", this.toString())
        })

        // Before saving the post, versions above the current one are dropped, so those that redo
        // could reach are not kept. Any exception from either step is ignored.
        ReaderManager.callback = {
            try {
                clearAllNewerVersions()
                saveMe()
            } catch (e: Exception) {

            }
        }

        // An existing post opens at its highest stored version.
        if (intent.extras?.get("post_id") != null) {
            post = Realm.getDefaultInstance().where(Post::class.java).equalTo("id", intent.extras?.get("post_id") as String).findFirst()


            // Realm's max returns null when the post has no versions yet, which falls back to
            // version 0.
            val max = Realm.getDefaultInstance().where(PostIteration::class.java).equalTo("postId", intent.extras?.get("post_id") as String).max("version") ?: 0
            currentIteration = Realm.getDefaultInstance().where(PostIteration::class.java).equalTo("postId", intent.extras?.get("post_id") as String).equalTo("version", max.toInt()).findFirst()

            // Restoring image and passage from the loaded version lets the next stored version
            // carry them forward.
            image = currentIteration?.image
            passage = currentIteration?.storedPassage

        } else {
            // New post: created now, keyed by the current month, not a favourite, with a prompt
            // from PostManager.
            post = Post(
                UUID.randomUUID().toString(),
                System.currentTimeMillis(),
                monther.format(Date(System.currentTimeMillis())),
                false,
                PostManager.getPrompt(this))

            // Version 0 is stored with only the post id and no content. It is the empty baseline
            // that undo can return to, while the Post row is left for saveMe to write.
            RealmManager.transaction {
                currentIteration = PostIteration(
                    0,
                    post?.id,
                    null,
                    null,
                    null,
                    null
                )

                Realm.getDefaultInstance().copyToRealm(currentIteration!!)
            }
        }
        btnFav.isSelected = post?.favorite ?: false

        // bindPost must run before bindDate, which reads post?.created with a non-null assertion.
        bindPost()
        // bindPost has closed the screen when the post no longer exists.
        if (post == null) return
        bindDate()
        // Deleting needs a confirmation; only "Yes" calls deletePost.
        btnMore.onThrottledClick {
            AlertDialog.Builder(this)
                .setMessage("Delete this post?")
                .setPositiveButton("Yes") { dialog, _ ->
                    dialog.cancel()
                    deletePost()
                }
                .setNegativeButton("No") { dialog, _ -> dialog.cancel() }
                .create()
                .show()
        }
    }


    /**
     * btnImages only shows the chooser overlay. Camera and gallery start the picker and hide the
     * overlay, and the picked file comes back in onActivityResult.
     */
    private fun initImages() {
        btnImages.onThrottledClick {
            selectImages()
        }
        btnCamera.onThrottledClick {
            selectImageFromCamera()
            closeImageSelect()
        }
        btnGallery.onThrottledClick {
            selectImagesFromGallery()
            closeImageSelect()
        }
    }

    private fun closeImageSelect() {
        optionsSelectImage.visibility = View.GONE
        optionsBG.visibility = View.GONE
    }

    private var monthFormat =  SimpleDateFormat("MMM, yyyy", Locale.ENGLISH)
    private var shortMonthFormat =  SimpleDateFormat("MMM", Locale.ENGLISH)
    private fun initDater() {
        btnLeft.onThrottledClick  {
            // Paging moves the calendar by one page, and the month-change listener then updates
            // the month labels.
            calendar.setCurrentItem(calendar.currentItem - 1)
        }
        btnRight.onThrottledClick {
            calendar.setCurrentItem(calendar.currentItem + 1)
        }
        calendar.setOnMonthChangeListener(object :  OnMonthChangeListener() {
            override fun onMonthChange(year: Int, month: Int) {
                onSelectedMonth(year, month)
            }

        })
        calendar.setOnDateClickListener(object : OnDateClickListener() {
            override fun onDateClick(view: View?, date: DateData?) {
                // Only one date stays marked: the old mark is cleared before the clicked date is
                // marked.
                unmarkAll()

                date?.setMarkStyle(
                    1, Color.parseColor("#f19d2e"));

                calendar.markDate(date)
            }
        })

        // Saves the first marked date, then closes the date overlay and its background.
        btnCalendarOK.onThrottledClick {
            saveNewDate(calendar.markedDates.all.get(0))
            dateSelector.visibility = View.GONE
            optionsBG.visibility = View.GONE
        }

    }

    /**
     * DateData months run from 1 while Calendar months run from 0, so month 3 becomes index 2
     * (March). Hour and minute stay as they are at the moment of saving. bindDate is delayed by
     * 500 ms.
     */
    private fun saveNewDate(dateData: DateData?) {
        if (dateData != null) {
            RealmManager.transaction {
                val calendar = Calendar.getInstance()
                calendar.set(Calendar.YEAR, dateData.year)
                calendar.set(Calendar.MONTH, dateData.month - 1)
                calendar.set(Calendar.DATE, dateData.day)
                post?.created = calendar.timeInMillis
            }
            Handler().postDelayed({
                bindDate()
            }, 500)
        }
    }

    /**
     * The month arrives 1-based and is shifted to 0-based. The side labels take today's calendar
     * and change only the day and month, and Calendar rolls values out of range into the next
     * year, so index -1 becomes December of the year before and its label reads "Dec".
     */
    private fun onSelectedMonth(year: Int, month: Int) {
        val month = month - 1
        val cal = Calendar.getInstance()
        cal.set(year, month, 1)
        tvCurMonth.text = monthFormat.format(Date(cal.timeInMillis))
        val prevCalendar = Calendar.getInstance()
        prevCalendar.set(Calendar.DAY_OF_MONTH, 1)
        prevCalendar.set(Calendar.MONTH, month - 1)
        btnLeft.text = shortMonthFormat.format(prevCalendar.timeInMillis)
        val nextCalendar = Calendar.getInstance()
        nextCalendar.set(Calendar.DAY_OF_MONTH, 1)
        nextCalendar.set(Calendar.MONTH, month + 1)
        btnRight.text = shortMonthFormat.format(nextCalendar.timeInMillis)
        calendar.measureCurrentView(calendar.currentItem)
    }

    /**
     * Adds bold, italic, underline and strikethrough to the rich-text toolbar. Each item then gets
     * a CustomToolItemUpdater. btnToolbar switches the toolbar between visible and invisible.
     */
    private fun initToolbar() {
        val toolItems = arrayOf(
            ARE_ToolItem_Bold(),
            ARE_ToolItem_Italic(),
            ARE_ToolItem_Underline(),
            ARE_ToolItem_Strikethrough())
        for (toolItem in toolItems) {
            areToolbar.addToolbarItem(toolItem)
        }

        btnToolbar.setOnClickListener {
            if (areToolbar.visibility == View.VISIBLE) {
                areToolbar.visibility = View.INVISIBLE
            } else {
                areToolbar.visibility = View.VISIBLE
            }
        }

        val allToolItems = areToolbar.toolItems
        for (toolItem in allToolItems) {
            val customUpdater = CustomToolItemUpdater(toolItem)
            toolItem.setToolItemUpdater(customUpdater)
        }
    }

    /**
     * The button is enabled only when the story is longer than 5 characters, the intro is blank
     * and no request is running. A 6-character story with an empty intro enables it; any intro
     * text disables it. The story is passed as HTML, so its markup counts toward the length.
     */
    fun proceedBtn(string: String, intro: String) {
        if (string.length > 5 && intro.isBlank() && !inProgress) {
            btnAddPassage.isEnabled = true
            btnAddPassage.alpha = 1f
        } else {
            btnAddPassage.alpha = 0.5f
            btnAddPassage.isEnabled = false
        }
    }

    /**
     * The first lambda stores a version without rewriting the fields, so the cursor stays in
     * place. The second receives the story text and updates the add-passage button.
     */
    val storyListener = Utils.ThrottledTextWatcher({
        onNewIteration(false)
    }) {
        proceedBtn(it, etIntro.text.toString())
    }

    /**
     * The title only stores versions and has no effect on the add-passage button.
     */
    val titleListener = Utils.ThrottledTextWatcher({
        onNewIteration(false)
    })

    /**
     * The intro text also decides the button: any intro disables passage generation.
     */
    val introListener = Utils.ThrottledTextWatcher({
        onNewIteration(false)
    }) {
        proceedBtn(etStory.html.toString(), it)
    }

    /**
     * The post's own prompt is used as the story hint only when prompts are turned on in settings
     * and the prompt is not blank; otherwise the fixed string is used.
     */
    private fun bindPrompt() {
        if (SettingsManager.prompts && post?.prompt?.isBlank() == false) {
            etStory.hint = post?.prompt ?: ""
        } else {
            etStory.hint = getString(R.string.and_it_came_to_pass)
        }
    }

    /**
     * Deletes every version of this post above the current one, i.e. those still reachable by
     * redo.
     */
    private fun clearAllNewerVersions() {
        RealmManager.transaction {
            Realm.getDefaultInstance().where(PostIteration::class.java).equalTo("postId", post?.id!!).greaterThan("version", currentIteration?.version!!).findAll().deleteAllFromRealm()
        }
    }

    /**
     * The flag is flipped inside a transaction because post may be a managed Realm object.
     * FavoriteChangeManager is then told so that others can refresh.
     */
    private fun toggleFavorite() {
        RealmManager.transaction {
            if (post != null) {
                post?.favorite = !(post?.favorite ?: false)
            }
        }
        btnFav.isSelected = post?.favorite ?: false
        FavoriteChangeManager.postValue(null)
    }

    /**
     * Unmarks the first marked date; when nothing is marked, the exception is ignored.
     */
    private fun unmarkAll() {
        try {
            calendar.unMarkDate(calendar.markedDates.all.get(0))
        } catch (e: Exception) {

        }
    }

    /**
     * "MMM d" output has dots removed and its first letter upper-cased, so "mar 5" becomes "Mar
     * 5". The calendar is then turned to the post's month and its day is marked. The click handler
     * for btnSelectDate is set again on each call.
     */
    private fun bindDate() {
        var date = timeFormatter.format(Date(post?.created!!)).replace(".", "")

        tvDate.text = date.substring(0, 1).toUpperCase() + date.substring(1)
        tvYear.text = yearFormatter.format(Date(post?.created!!))

        btnSelectDate.onThrottledClick {
            selectDate()
        }

        val curCal = Calendar.getInstance()
        curCal.timeInMillis = if (post?.created != null) post?.created!! else System.currentTimeMillis()

        val year = curCal.get(Calendar.YEAR)
        // Calendar months are 0-based and DateData months 1-based, hence the + 1.
        val month = curCal.get(Calendar.MONTH) + 1
        val day = curCal.get(Calendar.DAY_OF_MONTH)

        unmarkAll()
        onSelectedMonth(year, month)

        val dateData = DateData(year, month, day); // Mark by a specific style.
        dateData.setMarkStyle(
            1, Color.parseColor("#f19d2e"));
        calendar.markDate(dateData)

    }

    /**
     * Both overlays are closed again by closeImageSelect or by tapping optionsBG.
     */
    private fun selectImages() {
        optionsBG.visibility = View.VISIBLE
        optionsSelectImage.visibility = View.VISIBLE
    }

    private fun selectDate() {
        optionsBG.visibility = View.VISIBLE
        dateSelector.visibility = View.VISIBLE
    }

    /**
     * Removes the marker and the path together. If only blank pieces remain, image becomes null.
     * E.g. marker+a+marker+b with a deleted leaves marker+b. The change is then stored as a new
     * version.
     */
    private fun deleteImage(imageToDelete: String) {
        image = image?.replace(IMAGE_SPLITTER + imageToDelete, "")
        if ((image?.split(IMAGE_SPLITTER)?.filter { !it.isBlank() } ?: listOf()).isEmpty()) {
            image = null
        }
        onNewIteration()
    }

    /**
     * Each new path is appended with the marker in front, so the splitting in bindImage gets one
     * piece per image.
     */
    private fun onNewImage(uri: String?) {
        if (image == null) {
            image = IMAGE_SPLITTER + uri
        } else {
            image += IMAGE_SPLITTER + uri
        }
        onNewIteration()
    }

    /**
     * SecurityManager.fromImages is set before the picker screen opens. The image is cropped,
     * compressed and limited to 1080 x 1080.
     */
    private fun selectImageFromCamera() {
        SecurityManager.fromImages = true
        ImagePicker.with(this)
            .cameraOnly()
            .crop()
            .compress(4096)
            .maxResultSize(1080, 1080)
            .start()
    }

    /**
     * The gallery path uses the same settings as the camera, differing only in the source.
     */
    private fun selectImagesFromGallery() {
        SecurityManager.fromImages = true
        ImagePicker.with(this)
            .galleryOnly()
            .crop()
            .compress(4096)
            .maxResultSize(1080, 1080)
            .start()
    }

    /**
     * Any OK result with data is taken as a new image path. An error shows the picker's message,
     * and every other result shows "Task Cancelled".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            onNewImage(ImagePicker.getFilePath(data))
        } else if (resultCode == ImagePicker.RESULT_ERROR) {
            Toast.makeText(this, ImagePicker.getError(data), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Task Cancelled", Toast.LENGTH_SHORT).show()
        }
    }

    fun deletePost() {
        RealmManager.transaction {
            // Iterations are removed before the post itself so that no versions stay behind
            // without a post. The post list is then reloaded. A new post is deleted through its
            // stored copy; one never stored leaves null, so leaving the screen stores nothing.
            Realm.getDefaultInstance().where(PostIteration::class.java).equalTo("postId", post?.id!!).findAll().deleteAllFromRealm()
            post = Realm.getDefaultInstance().where(Post::class.java).equalTo("id", post?.id!!).findFirst()
            post?.deleteFromRealm()
        }
        // The post list is reloaded after the transaction so that it no longer shows this post.
        PostManager.postsLive.reload()
        finish()
    }

    /**
     * The post is written only when it exists and the story, title, image or passage has content.
     * copyToRealmOrUpdate inserts a new post or updates the stored one by id, and BackupManager is
     * then told the data changed.
     */
    private fun saveMe() {
        val text = etStory.html.toString()
        val title = etTitle.text.toString()
        if (post == null) {
        } else if (text.isBlank() && title.isBlank() && image == null && passage == null) {
        } else {
            RealmManager.transaction {
                Realm.getDefaultInstance().copyToRealmOrUpdate(post!!)
            }
            PostManager.postsLive.reload()
            val backupManager = BackupManager(this)
            backupManager.dataChanged()
        }
    }

    /**
     * The request uses the story's plain text, not its HTML. inProgress is set before proceedBtn
     * so the button is disabled during the request. The result goes to PassageRunnable on the UI
     * thread.
     */
    private fun generatePassage() {
        Utils.hideKeyboardFrom(etStory)
        val userId = UserManager.getUserId(this)
        val text = etStory.text.toString()
        if (text.trim().isBlank()) {
            Snackbar.make(btnAddPassage, resources.getString(R.string.and_it_came_to_pass), Snackbar.LENGTH_LONG).show()
        } else {
            inProgress = true
            startAnimation()
            proceedBtn(etStory.html.toString(), etIntro.text.toString())
            PostManager.generatePassage(text, userId) { passage ->
                runOnUiThread(PassageRunnable(this, passage))
            }
        }
    }

    private var rotateAnimation: Animation? = null
    /**
     * Any running spin is cancelled first. The new one turns toAnimate about its centre once every
     * 1500 ms without end, until endAnimation.
     */
    private fun startAnimation() {
        rotateAnimation?.cancel()
        rotateAnimation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, .5f,
            Animation.RELATIVE_TO_SELF, .5f)
        rotateAnimation?.duration = 1500
        rotateAnimation?.repeatCount = Animation.INFINITE
        rotateAnimation?.interpolator = LinearInterpolator()
        toAnimate.startAnimation(rotateAnimation)
    }

    fun endAnimation() {
        rotateAnimation?.cancel()
    }

    /**
     * Clears inProgress, stops the spin, keeps the passage, stores it as a new version and
     * re-checks the button, all on the UI thread.
     */
    private fun onNewPassage(passage: PostManager.Passage) {
        runOnUiThread {
            inProgress = false
            endAnimation()
            this.passage = passage
            onNewIteration()
            proceedBtn(etStory.html.toString(), etIntro.text.toString())
        }
    }

    /**
     * The field values are read before the transaction. Versions above the current one are
     * deleted, so an edit made after undo drops the redo branch: from 5 versions back at 3,
     * versions 4 and 5 go and a new 4 is stored. The new version holds the image string, the story
     * HTML, title, passage title, link, scriptures and intro.
     */
    fun onNewIteration(updateText: Boolean = true) {
        val title = etTitle.text.toString()
        val text = etStory.html.toString()
        val intro = etIntro.text.toString()
        RealmManager.transaction {

            Realm.getDefaultInstance().where(PostIteration::class.java).equalTo("postId", post?.id!!).greaterThan("version", currentIteration?.version!!).findAll().deleteAllFromRealm()

            // Each scripture pair becomes a PassageRef in a RealmList so it can be stored with the
            // version.
            val currentScriptures = RealmList<PassageRef>()
            val passageRefs = passage?.scriptures?.map {
                PassageRef(it.first, it.second)
            } ?: listOf()
            currentScriptures.addAll(passageRefs)
            currentIteration = PostIteration(
                (currentIteration?.version ?: 0) + 1,
                post?.id!!,
                image,
                text,
                title,
                null,
                passage?.title,
                passage?.link,
                currentScriptures,
                intro)

            Realm.getDefaultInstance().copyToRealm(currentIteration!!)
        }
        // updateText is false when typing started the call, so the fields are not rewritten under
        // the cursor.
        bindPost(updateText)
    }

    /**
     * Loads version - 1. The undo button is only enabled above version 0. Image and passage are
     * reloaded so later edits build on the loaded version.
     */
    fun undo() {
        currentIteration = Realm.getDefaultInstance().where(PostIteration::class.java).equalTo("postId", post?.id!!).equalTo("version", currentIteration?.version!! - 1).findFirst()
        image = currentIteration?.image
        passage = currentIteration?.storedPassage
        bindPost()
    }

    /**
     * Loads version + 1. The redo button is only enabled below the highest stored version.
     */
    fun redo() {
        currentIteration = Realm.getDefaultInstance().where(PostIteration::class.java).equalTo("postId", post?.id!!).equalTo("version", currentIteration?.version!! + 1).findFirst()
        image = currentIteration?.image
        passage = currentIteration?.storedPassage
        bindPost()
    }

    /**
     * A null post closes the screen. Each listener is disabled while its field is filled, so text
     * set here does not store a new version, and the cursor is moved to the end.
     */
    private fun bindPost(updateText: Boolean = true) {
        if (post == null) {
            finish()
            return
        }

        Log.v("wtf_iteration", "" + (currentIteration?.version?.toString() ?: "null"))

        if (updateText) {
            storyListener.isEnabled = false
            etStory.fromHtml(currentIteration?.text ?: "")
            etStory.setSelection(etStory.text.toString().length)
            storyListener.isEnabled = true

            titleListener.isEnabled = false
            etTitle.setText(currentIteration?.title ?: "")
            etTitle.setSelection(etTitle.text.toString().length)
            titleListener.isEnabled = true

            introListener.isEnabled = false
            etIntro.setText(currentIteration?.intro ?: "")
            etIntro.setSelection(etIntro.text.toString().length)
            introListener.isEnabled = true

        }

        bindPrompt()
        bindImage()
        bindPassage()
        bindVersionButtons()
    }

    /**
     * With versions 0 to 4 stored and version 2 shown, both buttons are enabled; at 4, redo is
     * disabled and greyed out; at 0, undo is.
     */
    private fun bindVersionButtons() {
        if (currentIteration?.version ?: 0 > 0) {
            btnUndo.isEnabled = true
            btnUndo.colorFilter = null
        } else {
            btnUndo.setColorFilter(Color.parseColor("#d8d8d8"))
            btnUndo.isEnabled = false
        }
        val max = Realm.getDefaultInstance().where(PostIteration::class.java).equalTo("postId", post?.id!!).max("version")?.toInt() ?: 0

        if (currentIteration?.version ?: 0 < max) {
            btnRedo.isEnabled = true
            btnRedo.colorFilter = null
        } else {
            btnRedo.isEnabled = false
            btnRedo.setColorFilter(Color.parseColor("#d8d8d8"))
        }
    }

    private var mediator: TabLayoutMediator? = null
    /**
     * Images are read from currentIteration rather than the image field, so the pager matches the
     * version shown.
     */
    private fun bindImage() {
        if (currentIteration?.image != null) {
            val split = currentIteration?.image?.split(IMAGE_SPLITTER)?.filter { !it.isBlank() } ?: listOf()
            imageContainer.visibility = View.VISIBLE
            vpImages.adapter = PostImageAdapter(split, ::onDeleteImage)
            // The tabs act only as page dots. No tab text is set. The previous mediator is
            // detached first, so listeners don't pile up with each edit.
            mediator?.detach()
            mediator = TabLayoutMediator(tabs, vpImages) { _, _ -> }.apply { attach() }
        } else {
            imageContainer.visibility = View.GONE
        }
    }

    private fun onDeleteImage(image: String) {
        AlertDialog.Builder(this)
            .setMessage("Delete this image?")
            .setPositiveButton("Yes", DialogInterface.OnClickListener { dialog, _ ->
                dialog.cancel()
                deleteImage(image)
            })
            .setNegativeButton("No") { dialog, _ -> dialog.cancel() }
            .create()
            .show()
    }

    /**
     * Shows one page per image path. The delete button passes the path to onDelete, which asks for
     * confirmation first.
     */
    class PostImageAdapter(var images: List<String>, var onDelete: (String) -> Unit) : RecyclerView.Adapter<PostImageAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_post_image, parent, false))
        }

        override fun getItemCount(): Int {
            return images.size
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(images[position])
        }

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val adapter = this@PostImageAdapter

            /**
             * The image is loaded at screen width minus 20 dp and 240 dp high, with 20 dp as the
             * last value.
             */
            fun bind(image: String) {
                itemView.ivPostImage.visibility = View.VISIBLE
                itemView.btnDeleteImage.visibility = View.VISIBLE
                ImageManager.loadInto(
                    image,
                    itemView.ivPostImage,
                    (Utils.screenWidth(itemView.context) - Utils.dpToPx(itemView.context, 20)).toInt(),
                    Utils.dpToPx(itemView.context, 240).toInt(),
                    Utils.dpToPx(itemView.context, 20).toInt()
                )
                itemView.btnDeleteImage.setOnClickListener {
                    onDelete(image)
                }
            }
        }
    }

    /**
     * An exception from parsing or starting the view intent is ignored.
     */
    fun openWeb(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
            }
            startActivity(intent)
        } catch (e: Exception) {
        }
    }

    /**
     * Scripture views are rebuilt on every bind after removeAllViews. Each pair gives the text
     * first and the reference second. A reference with a colon keeps only the part after the first
     * colon, so "Book 3:16" shows "16".
     */
    private fun bindPassage() {
        val passage = currentIteration?.storedPassage
        if (passage == null) {
            containerPassage.visibility = View.GONE
        } else {
            containerPassage.visibility = View.VISIBLE
            tvPassageTitle.text = passage.title
            btnLink.onThrottledClick {
                if (!passage.link.isNullOrBlank()) {
                    openWeb(passage.link!!)
                }
            }
            scriptureContainer.removeAllViews()
            passage.scriptures?.forEach {
                val v = LayoutInflater.from(this).inflate(R.layout.item_scripture, null, false)
                var ref = it.second ?: ""
                if (ref.contains(":")) {
                    ref = ref.split(":")[1]
                }
                v.tvRef.text = ref
                v.tvScript.text = it.first ?: ""
                scriptureContainer.addView(v)
            }
        }
    }
}
