/*
 * Hosts the app's main screen: it asks for storage and audio permission, and once both are granted
 * it copies bundled assets into private storage, parses the sticker and transition catalogs, loads
 * the FFmpeg binary and shows one of three fragments picked from the bottom navigation. A
 * draggable main fab opens a menu of three option rows that slide up above it and spring after it
 * while it is dragged, and each row acts on the current PictureFragment. Touch dispatch and back
 * handling close that menu or the fragment's bottom sheet before input goes on. Asset copying runs
 * only on a fresh start, never after the activity is recreated from saved state, and the fab
 * listeners that read the lateinit fragment are attached only in init(), after openFragment has
 * set it.
 */
package com.valrerex.pictureshow

import android.Manifest
import android.animation.ValueAnimator
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.animation.DynamicAnimation
import android.support.animation.SpringAnimation
import android.support.animation.SpringForce
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.animation.doOnEnd

import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.valrerex.pictureshow.widget.MovableFloatingActionButton

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.HashMap

class MainActivity : BaseActivity(), View.OnClickListener{

    /**
     * Fragment currently shown in fl_container. It is set only by openFragment or restored in
     * onCreate, and it is saved under the key "current_fragment".
     */
    lateinit var fragment: Fragment
    /**
     * True when the activity was recreated from saved state; prepareData then skips all asset
     * copying and catalog loading.
     */
    private var rotationChanged: Boolean = false
    /**
     * Set by the first back press and cleared 2000 ms later by a posted callback. A second press
     * while it is set exits.
     */
    private var doubleBack: Boolean = false

    /**
     * Pixel offsets above the main fab where the preview, render and save-project rows settle.
     * They are read from dimens in init() and stay 0 until then.
     */
    private var distanceFab1 = 0f
    private var distanceFab2 = 0f
    private var distanceFab3 = 0f
    /**
     * Spring animations created on the first drag in moveChildren and then reused, so later drag
     * events retarget the running springs instead of stacking new ones.
     */
    private var anim1X: SpringAnimation? = null
    private var anim1Y: SpringAnimation? = null
    private var anim2X: SpringAnimation? = null
    private var anim2Y: SpringAnimation? = null
    private var anim3X: SpringAnimation? = null
    private var anim3Y: SpringAnimation? = null
    /**
     * Bar height, captured the first time the navigation view reports a nonzero height. While it
     * is null the bar has not been measured and showBottomNavigation does nothing.
     */
    private var heightOfNavigation: Int? = null

    /**
     * MOVING marks a running slide animation, and any show or hide request made during it is
     * dropped.
     */
    enum class NavigationState {
        SHOW, MOVING, HIDE
    }
    private var navigationState: NavigationState = NavigationState.SHOW

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // On a fresh start showRating is called. On restore the saved fragment is taken back and
        // rotationChanged is set, so the later prepareData call copies nothing.
        if (savedInstanceState == null) {
            rotationChanged = false
            showRating()
        } else {
            supportFragmentManager.getFragment(savedInstanceState, "current_fragment")?.let { fragment = it }
            rotationChanged = true
        }

        findViewById<Button>(R.id.btn_request).setOnClickListener(this)
        // Either shows the permission prompt or, when both permissions are already held, goes
        // straight to prepareData and init.
        requestPermission()
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Nothing is saved before permissions are granted because no fragment is set yet. A
        // restore then leaves fragment unset and init opens a new PictureFragment.
        if (::fragment.isInitialized) {
            supportFragmentManager.putFragment(outState!!, "current_fragment", fragment)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_request -> {
                requestPermission()
            }
        }
    }

    override fun onBackPressed() {
        // Back is handled in layers on the picture screen: the fragment gets the first chance,
        // then an open fab menu is closed, and only after that does the double-press exit rule
        // apply. Before the permissions are granted no fragment is set and only the exit rule
        // applies.
        if (::fragment.isInitialized && fragment is PictureFragment) {
            // A true result means the fragment consumed the press, for example by closing its own
            // panel.
            if ((fragment as PictureFragment).onBackPressed()) {
                return
            } else {
                val llPreview = findViewById<LinearLayout>(R.id.ll_preview)
                if (llPreview.visibility == View.VISIBLE) {
                    //close
                    hideFabOption()
                    return
                }
                if (doubleBack) {
                    super.onBackPressed()
                    return
                }

                // Presses at 0 s and 1.5 s exit the activity. Presses at 0 s and 2.5 s only show
                // the toast twice, because the flag was cleared at 2 s.
                this.doubleBack = true
                Toast.makeText(this, getString(R.string.text_double_back_exit), Toast.LENGTH_SHORT).show()

                Handler(Looper.getMainLooper()).postDelayed({
                    doubleBack = false
                }, 2000)
            }
        } else {
            if (doubleBack) {
                super.onBackPressed()
                return
            }

            this.doubleBack = true
            Toast.makeText(this, getString(R.string.text_double_back_exit), Toast.LENGTH_SHORT).show()

            Handler(Looper.getMainLooper()).postDelayed({
                doubleBack = false
            }, 2000)
        }
    }

    /**
     * Runs before any child view sees the touch, and only ACTION_DOWN is inspected. Returning true
     * swallows the down event, so the touched child never starts a gesture and the touch only
     * closes the menu or sheet.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
            val rFab = Rect()

            // Each fab's visible bounds are taken with getGlobalVisibleRect and compared with the
            // event's x and y.
            findViewById<MovableFloatingActionButton>(R.id.fab).getGlobalVisibleRect(rFab)

            val rFabPreview = Rect()
            findViewById<FloatingActionButton>(R.id.fab_preview).getGlobalVisibleRect(rFabPreview)

            val rFabRender = Rect()
            findViewById<FloatingActionButton>(R.id.fab_render).getGlobalVisibleRect(rFabRender)

            val rFabSave = Rect()
            findViewById<FloatingActionButton>(R.id.fab_save_project).getGlobalVisibleRect(rFabSave)

            if (rFab.contains(ev.x.toInt(), ev.y.toInt()) || rFabPreview.contains(ev.x.toInt(), ev.y.toInt())
                || rFabRender.contains(ev.x.toInt(), ev.y.toInt()) || rFabSave.contains(ev.x.toInt(), ev.y.toInt())) {
                // touch on one of the fabs keeps the options open
            } else {
                // A touch outside all four fabs while the option menu is open closes the menu and
                // consumes the touch.
                val llPreview = findViewById<LinearLayout>(R.id.ll_preview)
                if (llPreview.visibility == View.VISIBLE) {
                    hideFabOption()
                    return true
                }
            }

            if (::fragment.isInitialized) {
                if (fragment is PictureFragment) {
                    val pictureFragment = fragment as PictureFragment
                    // Only checked while the fragment's bottom sheet is open, and the fragment's
                    // view must already exist for the non-null assertions below.
                    if (pictureFragment.showBottom) {
                        val rBottomSheet = Rect()

                        pictureFragment.view!!.findViewById<LinearLayout>(R.id.ll_bottom_sheet).getGlobalVisibleRect(rBottomSheet)

                        val rBottomMainFunction = Rect()
                        pictureFragment.view!!.findViewById<LinearLayout>(R.id.ll_main_function).getGlobalVisibleRect(rBottomMainFunction)

                        // close the bottom sheet on a touch on the fab or outside of the bottom panels
                        if (rFab.contains(ev.x.toInt(), ev.y.toInt()) || !rBottomMainFunction.contains(ev.x.toInt(), ev.y.toInt()) && !rBottomSheet.contains(ev.x.toInt(), ev.y.toInt())) {
                            pictureFragment.showBottom = false
                            pictureFragment.showBottomSheet(pictureFragment.showBottom)
                            return true
                        }
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Code 1 is the request code used by requestPermission.
            1 -> {
                val perms = HashMap<String, Int>()

                // A cancelled request returns no results, which counts as denied.
                var allGranted = grantResults.isNotEmpty()
                for (i in permissions.indices) {
                    perms[permissions[i]] = grantResults[i]

                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false
                    }
                }

                // For example, storage granted and audio denied makes allGranted false. The
                // explanation panel is then shown, and its btn_request button runs
                // requestPermission again.
                if (allGranted) {
                    prepareData()
                    init()
                } else {
                    Toast.makeText(this, "Permission's denied", Toast.LENGTH_SHORT).show()
                    val llPermission = findViewById<LinearLayout>(R.id.ll_permission_description)
                    llPermission.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Builds a list of only the permissions not yet held and requests those under code 1. When the
     * list is empty the data setup and init run directly.
     */
    private fun requestPermission() {
        val permissionNeeded = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionNeeded.add(Manifest.permission.RECORD_AUDIO)
        }
        if (permissionNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissionNeeded.toTypedArray(), 1)
        } else {
            prepareData()
            init()
        }
    }

    /**
     * Called only after both permissions are held. It reveals the fab and bottom navigation, hides
     * the permission explanation, and reads the fab distances before any menu can be opened.
     */
    private fun init() {
        findViewById<MovableFloatingActionButton>(R.id.fab).apply {
            visibility = View.VISIBLE
        }
        val llPermission = findViewById<LinearLayout>(R.id.ll_permission_description)
        llPermission.visibility = View.GONE

        findViewById<BottomNavigationView>(R.id.navigation).visibility = View.VISIBLE

        distanceFab1 = resources.getDimensionPixelSize(R.dimen.distance_fab_1).toFloat()
        distanceFab2 = resources.getDimensionPixelSize(R.dimen.distance_fab_2).toFloat()
        distanceFab3 = resources.getDimensionPixelSize(R.dimen.distance_fab_3).toFloat()

        // Reuses a fragment restored from saved state. Otherwise it starts on a new
        // PictureFragment.
        if (!::fragment.isInitialized) {
            openFragment(PictureFragment.newInstance())
        } else {
            openFragment(fragment)
        }

        // Toggles the option menu, using ll_preview's visibility as the open flag. The menu opens
        // only while a PictureFragment is shown.
        findViewById<MovableFloatingActionButton>(R.id.fab).setOnClickListener {
            if (fragment is PictureFragment) {
                val llPreview = findViewById<LinearLayout>(R.id.ll_preview)
                if (llPreview.visibility == View.VISIBLE) {
                    //close
                    hideFabOption()
                } else {
                    showFabOption()
                }
            }
        }
        // Drag positions from the movable fab are passed to moveChildren so the option rows follow
        // it.
        findViewById<MovableFloatingActionButton>(R.id.fab).listener = FloatingActionButtonListener()

        // Each option row runs its action on the PictureFragment and then closes the menu if it is
        // open.
        findViewById<FloatingActionButton>(R.id.fab_preview).setOnClickListener {
            if (fragment is PictureFragment) {
                (fragment as PictureFragment).doFastPreview()
                val llPreview = findViewById<LinearLayout>(R.id.ll_preview)
                if (llPreview.visibility == View.VISIBLE) {
                    //close
                    hideFabOption()
                }
            }
        }
        findViewById<FloatingActionButton>(R.id.fab_render).setOnClickListener {
            if (fragment is PictureFragment) {
                (fragment as PictureFragment).done()
                val llPreview = findViewById<LinearLayout>(R.id.ll_preview)
                if (llPreview.visibility == View.VISIBLE) {
                    //close
                    hideFabOption()
                }
            }
        }
        findViewById<FloatingActionButton>(R.id.fab_save_project).setOnClickListener {
            if (fragment is PictureFragment) {
                (fragment as PictureFragment).saveProject(R.string.save_ok)
                val llPreview = findViewById<LinearLayout>(R.id.ll_preview)
                if (llPreview.visibility == View.VISIBLE) {
                    //close
                    hideFabOption()
                }
            }
        }
    }

    /**
     * Forwards each reported fab position during a drag to moveChildren.
     */
    inner class FloatingActionButtonListener : MovableFloatingActionButton.FloatingActionButtonListener {
        override fun onFloatingButtonMoving(x: Float, y: Float) {
            moveChildren(x, y)
        }

    }

    /**
     * Makes the three rows visible and stacks them on the fab with their right edges on the fab's
     * right edge, then slides each one up by its distance. For example, with fab x 900, fab width
     * 150 and row width 400, the row's x is 650 and its right edge is 1050, the same as the fab's.
     */
    private fun showFabOption() {
        val llPreview = findViewById<LinearLayout>(R.id.ll_preview)
        llPreview.visibility = View.VISIBLE

        val llRender = findViewById<LinearLayout>(R.id.ll_render)
        llRender.visibility = View.VISIBLE

        val llSaveProject = findViewById<LinearLayout>(R.id.ll_save_project)
        llSaveProject.visibility = View.VISIBLE

        val fabMain = findViewById<MovableFloatingActionButton>(R.id.fab)

        llPreview.x = fabMain.x - llPreview.width + fabMain.width
        llPreview.y = fabMain.y

        llRender.x = fabMain.x - llRender.width + fabMain.width
        llRender.y = fabMain.y

        llSaveProject.x = fabMain.x - llSaveProject.width + fabMain.width
        llSaveProject.y = fabMain.y

        findViewById<LinearLayout>(R.id.ll_preview).animate().y(fabMain.y - distanceFab1).start()
        findViewById<LinearLayout>(R.id.ll_render).animate().y(fabMain.y - distanceFab2).start()
        findViewById<LinearLayout>(R.id.ll_save_project).animate().y(fabMain.y - distanceFab3).start()
    }

    /**
     * Keeps the rows visible while they slide back down to the fab's y. Only when the save-project
     * row's slide ends are all three set to GONE, which is the state the other handlers read as a
     * closed menu.
     */
    private fun hideFabOption() {
        val llPreview = findViewById<LinearLayout>(R.id.ll_preview)
        llPreview.visibility = View.VISIBLE

        val llRender = findViewById<LinearLayout>(R.id.ll_render)
        llRender.visibility = View.VISIBLE

        val llSaveProject = findViewById<LinearLayout>(R.id.ll_save_project)
        llSaveProject.visibility = View.VISIBLE

        val fabMain = findViewById<MovableFloatingActionButton>(R.id.fab)

        findViewById<LinearLayout>(R.id.ll_preview).animate().y(fabMain.y).start()
        findViewById<LinearLayout>(R.id.ll_render).animate().y(fabMain.y).start()
        findViewById<LinearLayout>(R.id.ll_save_project).animate().y(fabMain.y).withEndAction {
            findViewById<LinearLayout>(R.id.ll_preview).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_render).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_save_project).visibility = View.GONE
        }
    }

    /**
     * x and y are the fab's new position. The targets use the same right-edge alignment and
     * distances as showFabOption. The low stiffness makes the rows trail behind the fab and settle
     * after it stops, and animateToFinalPosition starts a spring that is idle or retargets one
     * already running.
     */
    private fun moveChildren(x: Float, y: Float) {
        if (anim1X == null) {
            anim1X = SpringAnimation(findViewById(R.id.ll_preview), DynamicAnimation.X)
        }
        if (anim1Y == null) {
            anim1Y = SpringAnimation(findViewById(R.id.ll_preview), DynamicAnimation.Y)
        }
        if (anim2X == null) {
            anim2X = SpringAnimation(findViewById(R.id.ll_render), DynamicAnimation.X)
        }
        if (anim2Y == null) {
            anim2Y = SpringAnimation(findViewById(R.id.ll_render), DynamicAnimation.Y)
        }
        if (anim3X == null) {
            anim3X = SpringAnimation(findViewById(R.id.ll_save_project), DynamicAnimation.X)
        }
        if (anim3Y == null) {
            anim3Y = SpringAnimation(findViewById(R.id.ll_save_project), DynamicAnimation.Y)
        }

        anim1X?.animateToFinalPosition(x - findViewById<LinearLayout>(R.id.ll_preview).width + findViewById<MovableFloatingActionButton>(R.id.fab).width)
        anim1Y?.animateToFinalPosition(y - distanceFab1)

        anim2X?.animateToFinalPosition(x - findViewById<LinearLayout>(R.id.ll_render).width + findViewById<MovableFloatingActionButton>(R.id.fab).width)
        anim2Y?.animateToFinalPosition(y - distanceFab2)

        anim3X?.animateToFinalPosition(x - findViewById<LinearLayout>(R.id.ll_save_project).width + findViewById<MovableFloatingActionButton>(R.id.fab).width)
        anim3Y?.animateToFinalPosition(y - distanceFab3)

        anim1X?.spring?.stiffness = SpringForce.STIFFNESS_LOW
        anim1Y?.spring?.stiffness = SpringForce.STIFFNESS_LOW

        anim2X?.spring?.stiffness = SpringForce.STIFFNESS_LOW
        anim2Y?.spring?.stiffness = SpringForce.STIFFNESS_LOW

        anim3X?.spring?.stiffness = SpringForce.STIFFNESS_LOW
        anim3Y?.spring?.stiffness = SpringForce.STIFFNESS_LOW
    }

    /**
     * The fab's scaleX serves as its shown state: a request already at its target scale (1 for
     * show, 0 for hide) returns early. Showing grows the fab from 0 to 1, and hiding shrinks it to
     * 0 and then sets it to GONE.
     */
    private fun showFabMain(show: Boolean) {
        if (show && findViewById<MovableFloatingActionButton>(R.id.fab).scaleX == 1f) return
        if (!show && findViewById<MovableFloatingActionButton>(R.id.fab).scaleX == 0f) return

        findViewById<MovableFloatingActionButton>(R.id.fab).visibility = View.VISIBLE

        if (show) {
            findViewById<MovableFloatingActionButton>(R.id.fab).scaleX = 0f
            findViewById<MovableFloatingActionButton>(R.id.fab).scaleY = 0f
            findViewById<MovableFloatingActionButton>(R.id.fab).animate().scaleX(1f).scaleY(1f).start()
        } else {
            findViewById<MovableFloatingActionButton>(R.id.fab).scaleX = 1f
            findViewById<MovableFloatingActionButton>(R.id.fab).scaleY = 1f
            findViewById<MovableFloatingActionButton>(R.id.fab).animate().scaleX(0f).scaleY(0f).withEndAction {
                findViewById<MovableFloatingActionButton>(R.id.fab).visibility = View.GONE
            }.start()
        }
    }

    /**
     * Slides the bar off the bottom by animating its bottomMargin from 0 down to minus its height,
     * and back from there to 0. For example, with a 168 px bar, hiding runs the margin from 0 to
     * -168. A show request while SHOW, a hide request while HIDE, or any request while MOVING does
     * nothing.
     */
    fun showBottomNavigation(show: Boolean) {
        if (heightOfNavigation == null && findViewById<BottomNavigationView>(R.id.navigation).height != 0) heightOfNavigation = findViewById<BottomNavigationView>(R.id.navigation).height
        if (heightOfNavigation == null) return
        if (navigationState == NavigationState.MOVING) {
            return
        }
        if (show) {
            if (navigationState == NavigationState.HIDE) {
                navigationState = NavigationState.MOVING
                val animator = ValueAnimator.ofInt(-heightOfNavigation!!, 0)
                val relativeLayoutParams = findViewById<BottomNavigationView>(R.id.navigation).layoutParams as RelativeLayout.LayoutParams
                // The layout params are reassigned on each frame so the new margin triggers a
                // relayout.
                animator.addUpdateListener { animation ->
                    relativeLayoutParams.bottomMargin = animation.animatedValue as Int
                    findViewById<BottomNavigationView>(R.id.navigation).layoutParams = relativeLayoutParams
                }
                animator.doOnEnd {
                    navigationState = NavigationState.SHOW
                }
                animator.start()
            }
        } else {
            if (navigationState == NavigationState.SHOW) {
                navigationState = NavigationState.MOVING
                val animator = ValueAnimator.ofInt(0, -heightOfNavigation!!)
                val relativeLayoutParams = findViewById<BottomNavigationView>(R.id.navigation).layoutParams as RelativeLayout.LayoutParams
                animator.addUpdateListener { animation ->
                    relativeLayoutParams.bottomMargin = animation.animatedValue as Int
                    findViewById<BottomNavigationView>(R.id.navigation).layoutParams = relativeLayoutParams
                }
                animator.doOnEnd {
                    navigationState = NavigationState.HIDE
                }
                animator.start()
            }
        }
    }

    private fun prepareData() {
        //copy resource here
        if (!rotationChanged) {
            copyFontFromAssetToStorage()
            copyTransitionFromAssetToStorage()
            detectSticker()
            copyGeneralAsset()
            loadFfmpegLibrary()
        }
    }

    private fun copyFontFromAssetToStorage() {
        val assets = this.assets ?: return
        val folders = assets.list("font") ?: return

        for (folder in folders) {
            val files = assets.list("font/$folder") ?: continue

            for (file in files) {
                val fontInputStream = assets.open("font/$folder/$file")

                val fontDir = getDir("font", Context.MODE_PRIVATE)
                val filePath = fontDir.absolutePath + File.separator + folder

                val dir = File(filePath)
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                val outputFontFile = File(dir, file)

                val fontOutputStream = FileOutputStream(outputFontFile)
                copyFile(fontInputStream, fontOutputStream)

                val fontModel = FontModel(file, outputFontFile.absolutePath, file.replace(".ttf", ""))
                fonts.add(fontModel)
            }
        }
    }

    /**
     * Copies each file in the flat transition asset folder into the private "transition" dir, then
     * parses transition.json into transitionsSource.
     */
    private fun copyTransitionFromAssetToStorage() {
        val assets = this.assets ?: return
        val files = assets.list("transition") ?: return

        val transitionDir = getDir("transition", Context.MODE_PRIVATE)
        if (!transitionDir.exists()) {
            transitionDir.mkdirs()
        }

        for (file in files) {
            val fileInputStream = assets.open("transition/$file")

            val outputTransitionFile = File(transitionDir, file)
            val fileOutputStream = FileOutputStream(outputTransitionFile)
            copyFile(fileInputStream, fileOutputStream)

            fileInputStream.close()
            fileOutputStream.close()
        }

        val jsonFile = Common.readFile(assets.open("transition.json"))
        transitionsSource = GsonBuilder().create().fromJson(jsonFile, object : TypeToken<List<TransitionModel>>() {}.type)

        val filePath = transitionDir.absolutePath
        // The JSON's filePath values are taken as names relative to the copied folder and
        // rewritten to absolute paths. For example, "<name>" becomes "<transitionDir>/<name>".
        for (transition in transitionsSource) {
            transition.filePath = filePath + File.separator + transition.filePath
        }
    }

    /**
     * Copies each file in the flat general asset folder into the private "general" dir,
     * overwriting any earlier copy.
     */
    private fun copyGeneralAsset() {
        val assets = this.assets ?: return
        val files = assets.list("general") ?: return

        val generalDir = getDir("general", Context.MODE_PRIVATE)
        if (!generalDir.exists()) {
            generalDir.mkdirs()
        }

        for (file in files) {
            val fileInputStream = assets.open("general/$file")

            val outputGeneralFile = File(generalDir, file)
            val fileOutputStream = FileOutputStream(outputGeneralFile)
            copyFile(fileInputStream, fileOutputStream)

            fileInputStream.close()
            fileOutputStream.close()
        }
    }

    /**
     * Only parses sticker.json into stickersSource and copies no files.
     */
    private fun detectSticker() {
        val assets = this.assets

        val jsonFile = Common.readFile(assets?.open("sticker.json"))
        stickersSource = GsonBuilder().create().fromJson(jsonFile, object : TypeToken<List<StickerModel>>() {}.type)
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at the end of the stream, then closes both
     * streams, also when a read or write throws.
     */
    private fun copyFile(inputStream: InputStream, outputStream: OutputStream) {
        try {
            val buffer = ByteArray(1024)
            var read = inputStream.read(buffer)
            while (read > 0) {
                outputStream.write(buffer, 0, read)
                read = inputStream.read(buffer)
            }
        } finally {
            inputStream.close()
            outputStream.close()
        }
    }

    /**
     * An unsupported device makes loadBinary throw FFmpegNotSupportedException at once, which
     * shows a toast. Otherwise loading goes on through the response handler.
     */
    private fun loadFfmpegLibrary() {
        try {
            FFmpeg.getInstance(this).loadBinary(object : LoadBinaryResponseHandler() {

                override fun onStart() {

                }

                override fun onFailure() {

                }

                override fun onSuccess() {

                }

                override fun onFinish() {

                }
            })
        } catch (e: FFmpegNotSupportedException) {
            Toast.makeText(this, R.string.ffmpeg_not_support, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Replaces the container's fragment and records it in fragment. commitAllowingStateLoss does
     * not throw when called after the state was saved, but that change is then lost on restore.
     * The main fab is shown only for PictureFragment.
     */
    fun openFragment(f: Fragment) {
        fragment = f

        supportFragmentManager.beginTransaction().replace(R.id.fl_container, fragment).commitAllowingStateLoss()

        if (fragment is PictureFragment) {
            showFabMain(true)
        } else {
            showFabMain(false)
        }
    }

    /**
     * Sets the checked state of the item with menuId directly on the bottom navigation's menu.
     */
    fun updateUIBottomNav(menuId: Int, checked: Boolean) {
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.navigation)
        val menuItem = bottomNavigationView.menu.findItem(menuId)
        menuItem.isChecked = checked
    }

    /**
     * Reselecting the tab whose fragment is already shown returns true without reopening it, so
     * the current fragment keeps its state. Returning true lets the bar mark the item as selected,
     * while an unknown id returns false and leaves the selection unchanged.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                if (fragment is PictureFragment) {
                    return@OnNavigationItemSelectedListener true
                }

                openFragment(PictureFragment.newInstance())
                return@OnNavigationItemSelectedListener true
            }

            R.id.navigation_dashboard -> {
                if (fragment is MyProjectFragment) {
                    return@OnNavigationItemSelectedListener true
                }

                openFragment(MyProjectFragment.newInstance("", ""))
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_video -> {
                if (fragment is MyVideoFragment) {
                    return@OnNavigationItemSelectedListener true
                }

                openFragment(MyVideoFragment.newInstance("", ""))
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }
}
