package com.valrerex.pictureshow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.widget.TextView

/**
 * Hosts EditFragment for the picture in the extras "data" and "data_position"; its fabs drive
 * the fragment, and saving returns the edited picture to the caller.
 */
class EditActivity : BaseActivity() {

    /**
     * Looked up on each use, so it follows a restored or replaced fragment. It is null until the
     * transaction has run, and a fab tapped before then does nothing.
     */
    private val editFragment: EditFragment?
        get() = supportFragmentManager.findFragmentById(R.id.fl_edit_container) as? EditFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)
        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // The cast throws if the extra is missing or is not a PictureModel. A missing position
            // becomes -1.
            val picture = intent.getSerializableExtra("data") as PictureModel
            val position = intent.getIntExtra("data_position", -1)
            supportFragmentManager.beginTransaction()
                .replace(R.id.fl_edit_container, EditFragment.newInstance(picture, position))
                .commit()
        }
        findViewById<FloatingActionButton>(R.id.fab_text).setOnClickListener { editFragment?.addText() }
        findViewById<FloatingActionButton>(R.id.fab_sticker).setOnClickListener { editFragment?.showStickers() }
        findViewById<FloatingActionButton>(R.id.fab_transition).setOnClickListener { editFragment?.showTransitions() }
        findViewById<FloatingActionButton>(R.id.fab_duration).setOnClickListener { editFragment?.showDuration() }
    }

    override fun onBackPressed() {
        // The fragment closes its colour sheet first.
        if (editFragment?.onBackPressed() != true) {
            super.onBackPressed()
        }
    }

    /**
     * The icon is the drawable named by the transition thumbnail; a picture without transition
     * keeps the layout's icon.
     */
    fun updateFabTransitionIcon(thumbnailName: String?) {
        if (thumbnailName == null) return
        // An unknown name yields 0, which gives no image.
        val resId = resources.getIdentifier(thumbnailName, "drawable", packageName)
        findViewById<FloatingActionButton>(R.id.fab_transition).setImageResource(resId)
    }

    /**
     * Pops the fab from nothing to full size over 200 ms.
     */
    fun scaleUpFabTransitionIcon() {
        findViewById<FloatingActionButton>(R.id.fab_transition).run {
            scaleX = 0f
            scaleY = 0f
            animate().scaleX(1f).scaleY(1f).setDuration(200).start()
        }
    }

    fun updateFabDurationText(seconds: Int) {
        findViewById<TextView>(R.id.tv_fab_duration).text = getString(R.string.text_duration_seconds, seconds)
    }

    /**
     * Returns the picture and its position under the same keys the starting intent used.
     * finishAfterTransition plays any shared element transition in reverse.
     */
    fun finishTextFragment(picture: PictureModel?, position: Int) {
        val data = Intent()
        data.putExtra("data", picture)
        data.putExtra("data_position", position)
        setResult(Activity.RESULT_OK, data)
        finishAfterTransition()
    }
}
