/*
 * Robolectric tests of the entry screen, PostActivity. Helpers open an entry by id, read its
 * stored versions in order, find the rich-text story field and confirm the latest dialog. The
 * tests cover writing a new entry and storing it on leaving, not storing an empty one, and the
 * story hint from prompts. They also cover undo and redo across versions, moving an entry's date,
 * adding and deleting pictures, toggling favourite, and deleting an entry with its versions.
 */
package co.beldaro.liahona

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.chinalwb.are.styles.toolbar.ARE_ToolbarDefault
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import sun.bob.mcalendarview.MCalendarView
import sun.bob.mcalendarview.vo.DateData
import java.io.File
import java.util.Calendar

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PostTest : JournalTest() {

    /**
     * Opens an existing entry by passing its id as the post_id extra.
     */
    private fun edit(post: Post) = start(PostActivity::class.java, Intent(context, PostActivity::class.java).putExtra("post_id", post.id))

    /**
     * Sorted here by version number, so first and last mean oldest and newest.
     */
    private fun versions(id: String?) = realm().where(PostIteration::class.java).equalTo("postId", id).findAll().sortedBy { it.version }

    private fun story(activity: Activity) = activity.findViewById<CustomAreText>(R.id.etStory)

    /**
     * Presses the positive button of the latest dialog, then lets queued work run.
     */
    private fun yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun newEntryKeepsVersionsAndIsStoredOnLeaving() {
        val main = launchMain().get()
        click(main.findViewById(R.id.btnPlus))
        val controller = start(PostActivity::class.java, started(main))
        val activity = controller.get()
        val story = story(activity)
        val toolbar = activity.findViewById<ARE_ToolbarDefault>(R.id.areToolbar)
        // Focusing the story enables the toolbar button and shows the formatting toolbar.
        story.requestFocus()
        assertTrue(activity.findViewById<View>(R.id.btnToolbar).isEnabled)
        assertEquals(View.VISIBLE, toolbar.visibility)

        activity.findViewById<EditText>(R.id.etTitle).setText("Morning")
        story.setText("We walked far")
        // Selects "walked", characters 3 to 9, so the first toolbar item wraps it in <b>.
        story.setSelection(3, 9)
        click(toolbar.toolItems[0].getView(activity))
        // The html is passed as the failure message, so a failed check shows what was produced.
        assertTrue(story.html, story.html.contains("<b>walked</b>"))
        activity.findViewById<EditText>(R.id.etIntro).setText("A good day")
        // The wait lets the pending saves run, so by now more than one version is stored.
        later()
        val id = activity.post!!.id
        assertTrue(versions(id).size > 1)

        activity.findViewById<View>(R.id.etTitle).requestFocus()
        // Moving focus off the story hides the toolbar as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, toolbar.visibility)

        // Stopping the screen stores title, intro and text in the latest version and adds the
        // entry to postsLive.
        controller.pause().stop()
        idle()
        val latest = realm().where(Post::class.java).equalTo("id", id).findFirst()!!.lastIteration!!
        assertEquals("Morning", latest.title)
        assertEquals("A good day", latest.intro)
        assertTrue(latest.text!!.contains("<b>walked</b>"))
        assertTrue(PostManager.postsLive.value!!.any { it.id == id })
    }

    @Test
    fun emptyNewEntryIsNotStored() {
        // Leaving a new entry with nothing typed stores no Post at all.
        start(PostActivity::class.java).pause().stop()
        assertTrue(realm().where(Post::class.java).findAll().isEmpty())
    }

    @Test
    fun storyHintIsAStoredPromptWhenPromptsAreOn() {
        // Stores one prompt as if it came from the server; this Prompt type is the query's own,
        // not the Realm class.
        PostManager.storePrompts(listOf(PromptsQuery.Prompt("Prompt", "Who helped you today?", "1")))
        idle()
        assertEquals("Who helped you today?", story(start(PostActivity::class.java).get()).hint)
        // With prompts off, the fixed hint string is used even though a prompt is stored.
        SettingsManager.storePrompts(false, context)
        assertEquals(context.getString(R.string.and_it_came_to_pass), story(start(PostActivity::class.java).get()).hint)
    }

    @Test
    fun undoAndRedoStepThroughVersionsAndAnEditDropsLaterOnes() {
        // Three versions, so the screen opens at the last one, "three", with redo disabled.
        val post = addPost(at(2026, 12, 1), "one", "two", "three")
        val activity = edit(post).get()
        val story = story(activity)
        val undo = activity.findViewById<View>(R.id.btnUndo)
        val redo = activity.findViewById<View>(R.id.btnRedo)
        assertEquals("three", story.text.toString().trim())
        assertFalse(redo.isEnabled)
        click(undo)
        click(undo)
        // Two undos walk back to the first version.
        assertEquals("one", story.text.toString().trim())
        click(redo)
        assertEquals("two", story.text.toString().trim())

        story.setText("two and more")
        later()
        // The stored versions stay numbered 0 to 3 with no gaps, the last holding the new text,
        // and redo is disabled again.
        assertEquals(listOf(0, 1, 2, 3), versions(post.id).map { it.version })
        assertTrue(versions(post.id).last().text!!.contains("two and more"))
        assertFalse(redo.isEnabled)
    }

    @Test
    fun dateSelectorMovesTheEntry() {
        val today = Calendar.getInstance()
        // On the 1st the target is day 2, so the target always differs from today and stays in
        // this month.
        val target = if (today.get(Calendar.DAY_OF_MONTH) == 1) 2 else 1
        val post = addPost(today.timeInMillis, "x")
        val activity = edit(post).get()
        click(activity.findViewById(R.id.btnSelectDate))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dateSelector).visibility)
        val calendar = activity.findViewById<MCalendarView>(R.id.calendar)
        val day = DateData(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, target)
        calendar.tapDay(day)
        // After the tap only the chosen day is marked.
        assertEquals(listOf(day), calendar.markedDates.all)
        click(activity.findViewById(R.id.btnCalendarOK))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dateSelector).visibility)
        // The stored created time has moved to the target day once OK is pressed.
        val moved = Calendar.getInstance().apply { timeInMillis = realm().where(Post::class.java).findFirst()!!.created!! }
        assertEquals(target, moved.get(Calendar.DAY_OF_MONTH))
        // The shown date ends with the new day number.
        assertTrue(activity.findViewById<TextView>(R.id.tvDate).text.endsWith(" $target"))
    }

    @Test
    fun picturesAreAddedFromGalleryAndCameraAndDeletedAfterYes() {
        val post = addPost(at(2026, 12, 1), "x")
        val activity = edit(post).get()
        val pages = activity.findViewById<ViewPager2>(R.id.vpImages)
        // Opens the picture menu and picks a source, then checks the request's action and that
        // fromImages is set, so the return skips the PIN check; finally it feeds the result back.
        fun pick(button: Int, action: String, result: Intent) {
            click(activity.findViewById(R.id.btnImages))
            click(activity.findViewById(button))
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(action, request.intent.action)
            assertTrue(SecurityManager.fromImages)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
            idle()
        }
        pick(R.id.btnGallery, Intent.ACTION_GET_CONTENT, Intent().setData(Uri.fromFile(File(picture("gallery")))))
        // The camera answers with a small bitmap in the data extra rather than with a Uri.
        pick(R.id.btnCamera, MediaStore.ACTION_IMAGE_CAPTURE, Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.imageContainer).visibility)
        assertEquals(2, pages.adapter!!.itemCount)
        assertEquals(2, activity.findViewById<TabLayout>(R.id.tabs).tabCount)
        // Both pictures are kept in one image string, each after the <OMGIMG> marker.
        assertEquals(2, activity.image!!.split("<OMGIMG>").count { it.isNotBlank() })

        fun deleteShown() {
            ((pages.getChildAt(0) as RecyclerView).getChildAt(0)).find<View>(R.id.btnDeleteImage).performClick()
            assertEquals("Delete this image?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
            yes()
        }
        deleteShown()
        assertEquals(1, pages.adapter!!.itemCount)
        deleteShown()
        // After the last picture is deleted, the latest version stores a null image.
        assertNull(versions(post.id).last().image)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.imageContainer).visibility)

        click(activity.findViewById(R.id.btnImages))
        click(activity.findViewById(R.id.btnGallery))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // Cancelling a pick shows this toast and adds no picture.
        assertEquals("Task Cancelled", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun favouriteIsToggledAndFavouritesFollow() {
        val post = addPost(at(2026, 12, 1), "x")
        val activity = edit(post).get()
        val fav = activity.findViewById<View>(R.id.btnFav)
        click(fav)
        assertTrue(fav.isSelected)
        assertTrue(realm().where(Post::class.java).findFirst()!!.favorite)
        // Favourites are reloaded by hand and come back listed by month.
        assertEquals(listOf("2026_12"), FavoritesManager.also { it.reload(); idle() }.value!!.map { it.monther })
        click(fav)
        assertFalse(fav.isSelected)
        // Unfavouriting leaves that month's list empty.
        assertTrue(FavoritesManager.queryFavoritesListForMonth("2026_12").isEmpty())
    }

    @Test
    fun deleteAfterYesRemovesTheEntryAndItsVersions() {
        val post = addPost(at(2026, 12, 1), "one", "two")
        val kept = addPost(at(2026, 12, 2), "kept")
        val controller = edit(post)
        click(controller.get().findViewById(R.id.btnMore))
        assertEquals("Delete this post?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        yes()
        // Confirming the delete finishes the screen at once.
        assertTrue(controller.get().isFinishing)
        controller.pause().stop()
        idle()
        assertEquals(listOf(kept.id), realm().where(Post::class.java).findAll().map { it.id })
        assertTrue(versions(post.id).isEmpty())
        assertEquals(listOf(kept.id), PostManager.postsLive.value!!.map { it.id })

        // A new entry that was never stored is deleted too, and leaving doesn't store it.
        val fresh = start(PostActivity::class.java)
        story(fresh.get()).setText("Gone soon")
        later()
        click(fresh.get().findViewById(R.id.btnMore))
        yes()
        fresh.pause().stop()
        idle()
        // Still only the kept entry: neither the delete nor leaving the screen stored the fresh
        // one.
        assertEquals(listOf(kept.id), realm().where(Post::class.java).findAll().map { it.id })

        // The deleted entry can't be opened again.
        assertTrue(edit(post).get().isFinishing)
    }
}
