/*
 * Drives the picture editor on the host: each test puts one JPEG in the fake media store, starts
 * the main screen and taps that picture into the timeline, then opens EditActivity from the first
 * timeline item. The editor is built by AppHost.launch from the start the main activity recorded,
 * so it gets the parceled intent and the scene-transition options as on a device. Edits are made
 * by clicking the editor's own controls and bottom sheets. saveBack hands the editor's result to
 * the main activity, and the test then checks the timeline's first PictureModel.
 * startWithPictureInTimeline and openEditor set the fields the other helpers read, so they must
 * run first.
 */
package com.valrerex.pictureshow

import android.app.Fragment
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcel
import android.os.SystemClock
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.valrerex.pictureshow.widget.MovableSticker
import com.valrerex.pictureshow.widget.MovableText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The picture editor, opened from the timeline of the picture screen. */
@RunWith(AppRunner::class)
class EditTest {
    private lateinit var main: MainActivity
    /**
     * The start request of the most recently opened editor; saveBack routes the result with its
     * intent, and the restore test rebuilds the editor from it.
     */
    private lateinit var started: ShadowActivity.IntentForResult
    /**
     * Controller of the most recently opened editor, kept so its instance state can be saved.
     */
    private lateinit var editor: ActivityController<EditActivity>

    /** One picture in the grid, tapped: it flies into the timeline. */
    private fun startWithPictureInTimeline() {
        // The JPEG defaults to 64 by 36, matching the width and height columns stored for it next.
        val jpeg = AppHost.jpeg("p1.jpg")
        FakeMediaStore.register().add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data" to jpeg.path,
                "date_modified" to System.currentTimeMillis() / 1000, "width" to 64, "height" to 36,
                "bucket_id" to 1, "bucket_display_name" to "Camera")
        main = AppHost.start().get()
        // The picture is tapped at adapter position 1 of the recent-picture list.
        main.findViewById<RecyclerView>(R.id.rv_recent_picture).findViewHolderForAdapterPosition(1)!!
                .itemView.findViewById<View>(R.id.fl_root).performClick()
        // Lets the tap's work finish so the picture is in the timeline before any test reads it.
        AppHost.idle()
    }

    /**
     * The non-null assertion throws if the timeline adapter holds no list yet.
     */
    private fun timeline() = (main.findViewById<RecyclerView>(R.id.rv_timeline).adapter as TimelineAdapter).mData!!

    /** The enlarge icon of the first timeline item starts the editor. */
    private fun openEditor(): EditActivity {
        // The icon starts the editor for a result. The host only records that start, so the next
        // lines take it from the shadow and launch the activity themselves.
        main.findViewById<RecyclerView>(R.id.rv_timeline).findViewHolderForAdapterPosition(0)!!
                .itemView.findViewById<View>(R.id.tv_micro_enlarge_icon).performClick()
        started = shadowOf(main).nextStartedActivityForResult
        editor = AppHost.launch(EditActivity::class.java, started.intent, started.options)
        return editor.get()
    }

    private fun saveBack(edit: EditActivity): PictureModel {
        // Save must finish the editor. Its result intent is then parceled into a copy and
        // delivered to the main activity under the recorded request. After that, the first
        // timeline item holds the saved edits.
        edit.findViewById<View>(R.id.tv_save).performClick()
        assertTrue(edit.isFinishing)
        shadowOf(main).receiveResult(started.intent, shadowOf(edit).resultCode, AppHost.parceled(shadowOf(edit).resultIntent))
        return timeline()[0]
    }

    private fun click(edit: EditActivity, id: Int) {
        edit.findViewById<View>(id).performClick()
        AppHost.idle()
    }

    /**
     * The editor's current fragment; the bottom sheets are child fragments of it, found by tag.
     */
    private fun editFragment(edit: EditActivity) = edit.fragmentManager.findFragmentById(R.id.fl_edit_container)

    /** Taps row [index] of the bottom sheet the fragment shows under [tag]. */
    private fun pick(edit: EditActivity, tag: String, index: Int) {
        // findFragmentByTag gives null if no sheet is shown under that tag, and the next line then
        // fails.
        val sheet: Fragment = editFragment(edit).childFragmentManager.findFragmentByTag(tag)
        sheet.view!!.findViewById<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        AppHost.idle()
    }

    private fun shownTexts(edit: EditActivity): List<MovableText> {
        val section = edit.findViewById<ViewGroup>(R.id.fl_text_section)
        // Every child of the text section is cast to MovableText, so a child of any other type
        // throws.
        return (0 until section.childCount).map { section.getChildAt(it) as MovableText }
    }

    /**
     * Child 0 of a MovableText is its EditText; child 1 is tapped as its delete handle below.
     */
    private fun field(text: MovableText) = text.getChildAt(0) as EditText

    @Test
    fun textStickerDurationAndTransitionComeBackToTheTimeline() {
        startWithPictureInTimeline()
        val edit = openEditor()
        // Before any edit, the duration button shows 5 seconds.
        assertEquals("5 s", edit.findViewById<TextView>(R.id.tv_fab_duration).text.toString())

        click(edit, R.id.fab_text)
        val text = shownTexts(edit)[0]
        field(text).setText("Hello")
        click(edit, R.id.ll_font_size)
        val sizes = ShadowPopupMenu.getLatestPopupMenu()
        // Item 6 of the font-size popup is the size checked as 72 below.
        shadowOf(sizes).onMenuItemClickListener.onMenuItemClick(sizes.menu.getItem(6))
        click(edit, R.id.ll_font_color)
        // Colour row 3 is the one compared with the parsed colour two lines below.
        edit.findViewById<RecyclerView>(R.id.rv_colors).findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        AppHost.idle()
        assertEquals(72f, field(text).textSize, 0f)
        assertEquals(Color.parseColor("#F44336"), field(text).currentTextColor)
        // a second text, removed with its delete handle
        click(edit, R.id.fab_text)
        // Tapping the second text's child 1 removes that text, so only the first one is left, and
        // only it is saved.
        shownTexts(edit)[1].getChildAt(1).performClick()
        assertEquals(1, shownTexts(edit).size)

        click(edit, R.id.fab_sticker)
        pick(edit, "sticker", 0)
        assertEquals(1, edit.findViewById<ViewGroup>(R.id.fl_sticker_section).childCount)
        click(edit, R.id.fab_duration)
        // Row 2 of the duration sheet gives 3 s on the button and an existTime of 3 once saved.
        pick(edit, "duration", 2)
        assertEquals("3 s", edit.findViewById<TextView>(R.id.tv_fab_duration).text.toString())
        click(edit, R.id.fab_transition)
        pick(edit, "transition", 2)
        // Choosing a transition shows this toast and removes the sheet, so the lookup by tag then
        // gives null.
        assertEquals("Transition updated", ShadowToast.getTextOfLatestToast())
        assertNull(editFragment(edit).childFragmentManager.findFragmentByTag("transition"))

        val picture = saveBack(edit)
        // The saved text keeps its size as the whole number 72 and its colour as a hex string.
        assertEquals(listOf(Triple("Hello", 72, "#F44336")), picture.texts!!.map { Triple(it.text, it.size, it.color) })
        assertEquals(listOf(stickersSource[0].resName), picture.stickers!!.map { it.resName })
        assertEquals(3, picture.existTime)
        assertEquals(transitionsSource[2].id, picture.transition!!.id)
    }

    @Test
    fun colourSheetOpensSwitchesOwnerAndClosesOnBack() {
        startWithPictureInTimeline()
        val edit = openEditor()
        click(edit, R.id.fab_text)
        val sheet = edit.findViewById<View>(R.id.ll_bottom_sheet)
        val title = edit.findViewById<TextView>(R.id.tv_sheet_title)

        click(edit, R.id.ll_font_color)
        // While open, the sheet sits one full height above its place. The height check rules out a
        // zero height making both translations equal.
        assertEquals(-sheet.height.toFloat(), sheet.translationY, 0f)
        assertTrue(sheet.height > 0)
        assertEquals("Text colour", title.text.toString())
        // the other owner while open: the sheet closes and comes back for the background
        click(edit, R.id.ll_bg_color)
        assertEquals(-sheet.height.toFloat(), sheet.translationY, 0f)
        assertEquals("Background colour", title.text.toString())
        edit.findViewById<RecyclerView>(R.id.rv_colors).findViewHolderForAdapterPosition(7)!!.itemView.performClick()
        AppHost.idle()
        // Picking a colour closes the sheet (translation back to 0) and applies the colour as the
        // text field's background.
        assertEquals(0f, sheet.translationY, 0f)
        val background = field(shownTexts(edit)[0]).background as ColorDrawable
        assertEquals(Color.parseColor("#2196F3"), background.color)
        // reopened, the same owner again closes it
        click(edit, R.id.ll_bg_color)
        click(edit, R.id.ll_bg_color)
        assertEquals(0f, sheet.translationY, 0f)

        click(edit, R.id.ll_font_color)
        // While the sheet is open, the first back closes it and the editor stays. Only the second
        // back finishes the activity.
        edit.onBackPressed()
        AppHost.idle()
        assertEquals(0f, sheet.translationY, 0f)
        assertFalse(edit.isFinishing)
        edit.onBackPressed()
        assertTrue(edit.isFinishing)
    }

    @Test
    fun storedPositionsAreRescaledWhenTheOrientationChanged() {
        startWithPictureInTimeline()
        var edit = openEditor()
        click(edit, R.id.fab_text)
        click(edit, R.id.fab_sticker)
        pick(edit, "sticker", 0)
        val portrait = saveBack(edit)
        // A save in portrait records PORTRAIT, so a later opening in another orientation knows to
        // rescale.
        assertEquals(ViewPort.PORTRAIT, portrait.displayRotation)
        val text = portrait.texts!![0]
        val sticker = portrait.stickers!![0]

        // Landscape qualifiers plus a 90° display rotation, then the same timeline item is opened
        // again.
        RuntimeEnvironment.setQualifiers("+land")
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        edit = openEditor()
        val size = Common.getDeviceScreenSize(edit)
        // The ratio is the landscape width over its height and is above 1. For example, a text
        // stored at x = 100 in portrait is expected at 100 × ratio, in both the model and the
        // view.
        val ratio = size.width.toFloat() / size.height
        assertTrue(ratio > 1)
        val shown = shownTexts(edit)[0]
        assertEquals(text.x * ratio, shown.textModel.x, 0.01f)
        assertEquals(text.x * ratio, shown.x, 0.01f)
        // The size is scaled by the same ratio and cut to a whole number by toInt.
        assertEquals((text.size * ratio).toInt(), shown.textModel.size)
        val landscape = saveBack(edit)
        assertEquals(ViewPort.LANDSCAPE, landscape.displayRotation)
        // The landscape save keeps the scaled values: sticker y by the ratio, width by the ratio
        // cut to a whole number.
        assertEquals(sticker.y * ratio, landscape.stickers!![0].y, 0.01f)
        assertEquals((sticker.width * ratio).toInt(), landscape.stickers!![0].width)

        // opened again in the same orientation: nothing moves
        edit = openEditor()
        // The model now records LANDSCAPE, so the positions are not scaled a second time.
        assertEquals(text.x * ratio, shownTexts(edit)[0].textModel.x, 0.01f)
        // left open in the background, its process gone, and back in portrait: rescaled back
        val state = Bundle().also { editor.saveInstanceState(it) }
        val parcel = Parcel.obtain().apply { writeBundle(state); setDataPosition(0) }
        RuntimeEnvironment.setQualifiers("+port")
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0)
        edit = Robolectric.buildActivity(EditActivity::class.java, started.intent).setup(parcel.readBundle(javaClass.classLoader)).get()
        AppHost.idle()
        // Back in portrait, the position scales back down to the stored portrait x.
        assertEquals(text.x, shownTexts(edit)[0].textModel.x, 0.01f)
    }

    /** A quarter turn clockwise about its centre, by the item's rotation handle (its last child). */
    private fun turn(edit: EditActivity, item: ViewGroup) {
        // The rotation handle is the item's last child.
        val handle = item.getChildAt(item.childCount - 1)
        // The parent's screen position is added to the item's left and top. The touch points then
        // fall in the screen coordinates that dispatchTouchEvent gets.
        val origin = IntArray(2).also { (item.parent as View).getLocationOnScreen(it) }
        // Both points are mapped through the item's matrix. The grip then follows any rotation the
        // item already has, as on the second turn.
        val (centre, grip) = floatArrayOf(item.width / 2f, item.height / 2f, (handle.left + handle.right) / 2f, (handle.top + handle.bottom) / 2f)
                .also { item.matrix.mapPoints(it) }.toList().chunked(2).map { (x, y) -> x + item.left + origin[0] to y + item.top + origin[1] }
        // dx and dy form the vector from the centre to the grip; each step rotates it about the
        // centre.
        val (dx, dy) = grip.first - centre.first to grip.second - centre.second
        val t = SystemClock.uptimeMillis()
        // Each step moves the grip π/12 (15°) further round and stamps the event one millisecond
        // later. With y pointing down on screen, a growing angle turns clockwise.
        val at = { action: Int, step: Int ->
            val a = Math.PI / 12 * step
            edit.dispatchTouchEvent(MotionEvent.obtain(t, t + step, action, centre.first + (dx * Math.cos(a) - dy * Math.sin(a)).toFloat(),
                    centre.second + (dx * Math.sin(a) + dy * Math.cos(a)).toFloat(), 0))
        }
        at(MotionEvent.ACTION_DOWN, 0)
        // Six moves of 15° make 90°; the up event comes at the same point as the last move.
        for (step in 1..6) at(MotionEvent.ACTION_MOVE, step)
        AppHost.idle(1)
        at(MotionEvent.ACTION_UP, 6)
        AppHost.idle(1)
    }

    @Test
    fun aStickerAndATextTurnedTwiceByTheirHandleTurnHalfWayRound() {
        // A screen wide enough for the whole sticker, handles included.
        RuntimeEnvironment.setQualifiers("w1000dp-h1600dp")
        startWithPictureInTimeline()
        val edit = openEditor()
        click(edit, R.id.fab_sticker)
        pick(edit, "sticker", 0)
        val sticker = edit.findViewById<ViewGroup>(R.id.fl_sticker_section).getChildAt(0) as MovableSticker
        val stickerStart = sticker.model.rotation
        turn(edit, sticker)
        turn(edit, sticker)
        // Two quarter turns should add 180° to the model's rotation, within one degree.
        assertEquals(stickerStart + 180f, sticker.model.rotation, 1f)

        click(edit, R.id.fab_text)
        val text = shownTexts(edit)[0]
        val textStart = text.textModel.rotation
        turn(edit, text)
        turn(edit, text)
        assertEquals(textStart + 180f, text.textModel.rotation, 1f)
    }
}
