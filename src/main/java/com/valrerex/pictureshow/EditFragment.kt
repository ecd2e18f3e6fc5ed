/*
 * Edits one picture's overlay of movable texts and stickers, drawn over an image loaded with
 * Glide, and hands the edited model back to its activity on save. The model comes from the
 * arguments or the saved state. onViewCreated rescales the stored overlay geometry when the
 * orientation differs from the one last recorded, sizes the editing layers, and loads the overlays
 * once the shared-element enter transition ends; the postponed enter transition starts when Glide
 * first reports a result. Focus is kept in focusText and focusView. Focusing a text shows the
 * function bar, whose font and color controls write into that text's model. The sticker,
 * transition and duration dialogs report back through the implemented listener callbacks, which
 * change the same picture object.
 */
package com.valrerex.pictureshow

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.transition.Slide
import android.support.transition.TransitionManager
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.core.transition.addListener

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.valrerex.pictureshow.widget.MovableSticker
import com.valrerex.pictureshow.widget.MovableText


/**
 * Acts as the listener for its own buttons, the color grid, every overlay view and the three child
 * dialogs, so every edit ends up in the single picture field.
 */
class EditFragment : Fragment(),
    View.OnClickListener,
    ColorAdapter.ColorListener,
    MovableText.MovableTextListener,
    MovableSticker.MovableStickerListener,
    TransitionFragment.TransitionListener,
    StickerFragment.StickerListener,
    DurationListDialogFragment.Listener {

    /**
     * The lists in this model hold the same model objects that the overlay views are given, so any
     * change a view makes to its model is part of what gets saved.
     */
    private var picture: PictureModel? = null
    /**
     * Stays -1 until the arguments are read. It builds the image's transition name and is passed
     * back with the picture on save.
     */
    private var positionOfPicture = -1
    /**
     * The text that the function bar and color sheet style. When it is null, picks only update the
     * bar's own swatches and labels.
     */
    private var focusText: MovableText? = null
    /**
     * The last focused sticker. It is cleared on a background tap and before a new text or sticker
     * is added.
     */
    private var focusView: ViewGroup? = null
    /**
     * True while the color sheet is slid in. Only showColors writes it, and both the back press
     * and background taps check it first.
     */
    private var showBottom = false
    /**
     * Flipped on background taps when no sheet is open; the title section is hidden while it is
     * false.
     */
    private var showBar = true
    /**
     * Assigned in onViewCreated before any click listener is attached, so onClick can safely read
     * owner.
     */
    private lateinit var colorAdapter: ColorAdapter
    /**
     * Built lazily on first use and then reused, so the items and click handler are created only
     * once per fragment instance.
     */
    private var popupFontName: PopupMenu? = null
    private var popupFontSize: PopupMenu? = null
    override fun afterAnAction(movableSticker: MovableSticker) {
    }

    override fun afterMoving(movableText: MovableText) {
    }

    override fun onContentChanged(movableText: MovableText) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("DevTag", "EditFragment onCreate")

        // The keys match those written by newInstance. The safe cast leaves picture null if "data"
        // holds another type.
        arguments?.run {
            picture = getSerializable("data") as? PictureModel
            positionOfPicture = getInt("position")
            Log.d("DevTag", "EditFragment onCreate Arguments")
        }

        // Holds the enter transition until the Glide listener below calls
        // startPostponedEnterTransition on its first result.
        postponeEnterTransition()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read once here and reused for the rescale, the Glide size and the layer sizes.
        val deviceScreenSize = Common.getDeviceScreenSize(requireActivity())
        // On recreation the bundle holds the picture saved in onSaveInstanceState, which replaces
        // the one from the arguments, so it is the one rescaled below.
        savedInstanceState?.run { picture = getSerializable("data") as PictureModel }
        // Rescale stored positions and sizes when the picture was edited in the other orientation
        when(requireActivity().getDefaultDisplay().rotation) {
            // Now portrait, but last recorded as landscape. Positions and sizes are scaled by
            // width/height. If the reported size is 1080 by 1920, the ratio is 0.5625, so x 800
            // becomes 450 and width 200 becomes 112, after toInt truncation.
            Surface.ROTATION_0, Surface.ROTATION_180 -> {
                if(picture?.displayRotation == ViewPort.LANDSCAPE) {
                    val ratio = deviceScreenSize.width.toFloat() / deviceScreenSize.height.toFloat()
                    picture?.stickers?.forEach {
                        it.x = it.x * ratio
                        it.y = it.y * ratio
                        it.width = (it.width * ratio).toInt()
                        it.height = (it.height * ratio).toInt()
                    }
                    picture?.texts?.forEach {
                        it.x = it.x * ratio
                        it.y = it.y * ratio
                        it.size = (it.size * ratio).toInt()
                    }
                }

            }
            // Now landscape, but last recorded as portrait. The same formula applies: with 1920 by
            // 1080 the ratio is about 1.7778, so x 450 becomes 800 and a text size of 20 becomes
            // 35.
            Surface.ROTATION_90, Surface.ROTATION_270 -> {
                if(picture?.displayRotation == ViewPort.PORTRAIT) {
                    val ratio = deviceScreenSize.width.toFloat() / deviceScreenSize.height.toFloat()
                    picture?.stickers?.forEach {
                        it.x = it.x * ratio
                        it.y = it.y * ratio
                        it.width = (it.width * ratio).toInt()
                        it.height = (it.height * ratio).toInt()
                    }
                    picture?.texts?.forEach {
                        it.x = it.x * ratio
                        it.y = it.y * ratio
                        it.size = (it.size * ratio).toInt()
                    }
                }
            }
        }
        // On first creation the overlays are loaded only when the window's shared-element enter
        // transition ends; the androidx core onEnd extension runs prepareData at that point.
        if(savedInstanceState == null) {
            requireActivity().window.sharedElementEnterTransition.addListener(onEnd = { prepareData(picture) })
        } else {
            // On recreation there is no enter transition to wait for, so the data is loaded at once.
            prepareData(picture)
        }
        // This must come after the rescale above. Writing the current orientation first would make
        // the comparisons there never match. Because onSaveInstanceState stores this value, a
        // rotation that recreates the fragment triggers the rescale again.
        when(requireActivity().getDefaultDisplay().rotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> {
                picture?.displayRotation = ViewPort.PORTRAIT
            }
            Surface.ROTATION_90, Surface.ROTATION_270 -> {
                picture?.displayRotation = ViewPort.LANDSCAPE
            }
        }
        // Runs after displayRotation is set, because the layer sizes depend on the picture's
        // viewport.
        initView(deviceScreenSize)

        // The name must be set before the postponed transition starts, so the shared element can
        // be matched to this view.
        requireView().findViewById<ImageView>(R.id.iv_timeline).transitionName =
            "timeline$positionOfPicture"
        // Requests a size of width by width*9/16 in integer math, e.g. 1080 wide gives 1080 by
        // 607.
        GlideApp
            .with(this)
            .load(picture?.dataUri)
            .override(deviceScreenSize.width, deviceScreenSize.width * 9 / 16)
            .listener(object : RequestListener<Drawable> {
                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide put the drawable into the target itself. The
                    // transition is started only for the first resource.
                    if (isFirstResource)
                        startPostponedEnterTransition()
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Also started on failure, so the postponed transition is not left waiting
                    // when the image cannot load.
                    if (isFirstResource)
                        startPostponedEnterTransition()
                    return false
                }

            })
            .into(requireView().findViewById(R.id.iv_timeline))


        // The two arrays are paired by index. The names array must be at least as long as the
        // colors array, or the Array initializer throws ArrayIndexOutOfBoundsException.
        val arrColors = resources.getStringArray(R.array.default_color_choice_values)
        val arrColorNames = resources.getStringArray(R.array.color_name)
        val colorModels = Array(arrColors.size) {
            ColorModel(arrColorNames[it], arrColors[it])
        }

        colorAdapter = ColorAdapter(colorModels, this)

        requireView().findViewById<RecyclerView>(R.id.rv_colors).run {
            // Lays out the color grid in four columns.
            layoutManager = GridLayoutManager(requireActivity(), 4)
        }

        requireView().findViewById<RecyclerView>(R.id.rv_colors).run {
            adapter = colorAdapter
        }

        // Every function bar button, the save and back controls, and the root all go through the
        // single onClick below.
        requireView().findViewById<LinearLayout>(R.id.ll_function)
            .findViewById<LinearLayout>(R.id.ll_font_name).run {
                setOnClickListener(this@EditFragment)
            }

        requireView().findViewById<LinearLayout>(R.id.ll_function)
            .findViewById<LinearLayout>(R.id.ll_font_color).run {
                setOnClickListener(this@EditFragment)
            }

        requireView().findViewById<LinearLayout>(R.id.ll_function)
            .findViewById<LinearLayout>(R.id.ll_bg_color).run {
                setOnClickListener(this@EditFragment)
            }

        requireView().findViewById<LinearLayout>(R.id.ll_function)
            .findViewById<LinearLayout>(R.id.ll_font_size).run {
                setOnClickListener(this@EditFragment)
            }

        requireView().findViewById<TextView>(R.id.tv_save).run {
            setOnClickListener(this@EditFragment)
        }

        requireView().findViewById<ImageView>(R.id.iv_back).run {
            setOnClickListener(this@EditFragment)
        }

        // Root clicks are taps on the background outside any overlay; onClick uses them to close
        // the sheet or toggle the title bar.
        requireView().findViewById<ConstraintLayout>(R.id.root).run {
            setOnClickListener(this@EditFragment)
        }


    }

    /**
     * Saves the picture along with the displayRotation set in onViewCreated, so a recreation in
     * the other orientation rescales it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        with(outState) {
            putSerializable("data", picture)
            putInt("position", positionOfPicture)
        }
    }

    /**
     * The font color and background color buttons share one sheet, and colorAdapter.owner decides
     * which property a picked color goes to. Tapping the same button while the sheet is open
     * closes it. Tapping the other button closes it, then reopens it for the new owner.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_font_color -> {
                if (showBottom) {
                    if (colorAdapter.owner == ColorAdapter.Owner.BACKGROUND) {
                        showColors(false)
                        // The 200 ms delay equals the slide duration in showColors, so the owner
                        // and title switch only after the sheet has slid out. Then it slides back
                        // in.
                        Handler().postDelayed({
                            colorAdapter.owner = ColorAdapter.Owner.FONT
                            requireView().findViewById<TextView>(R.id.tv_sheet_title).setText(R.string.title_sheet_color_font)
                            showColors(true)

                        }, 200)
                    } else {
                        showColors(false)
                    }
                } else {
                    colorAdapter.owner = ColorAdapter.Owner.FONT
                    requireView().findViewById<TextView>(R.id.tv_sheet_title)
                        .setText(R.string.title_sheet_color_font)
                    showColors(true)
                }
            }
            R.id.ll_bg_color -> {
                if (showBottom) {
                    if (colorAdapter.owner == ColorAdapter.Owner.FONT) {
                        showColors(false)
                        Handler().postDelayed({
                            colorAdapter.owner = ColorAdapter.Owner.BACKGROUND
                            requireView().findViewById<TextView>(R.id.tv_sheet_title)
                                .setText(R.string.title_sheet_color_bg)
                            showColors(true)
                        }, 200)
                    } else {
                        showColors(false)
                    }
                } else {
                    colorAdapter.owner = ColorAdapter.Owner.BACKGROUND
                    requireView().findViewById<TextView>(R.id.tv_sheet_title)
                        .setText(R.string.title_sheet_color_bg)
                    showColors(true)
                }
            }
            R.id.ll_font_name -> {
                showFontName(v)
            }
            R.id.ll_font_size -> {
                showFontSize(v)
            }
            R.id.tv_save -> {
                savePictureInfo()
            }
            R.id.iv_back -> {
                (activity as? EditActivity)?.finishAfterTransition()
            }
            // When the sheet is open, the first background tap only closes it. Otherwise the tap
            // toggles the title bar and drops focus from both the text and the sticker.
            R.id.root -> {
                if (showBottom) {
                    showColors(false)
                } else {
                    showBar = !showBar
                    showTitleSection(showBar)
                    if (focusView != null) {
                        // clearFocusView does not reset the fields, so they are set to null here
                        // after each call.
                        clearFocusView(focusView!!)
                        focusView = null
                    }
                    if (focusText != null) {
                        clearFocusView(focusText!!)
                        focusText = null
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the color sheet was open and is now closing. false leaves the back
     * press to the caller.
     */
    fun onBackPressed(): Boolean {
        return if (showBottom) {
            showColors(false)
            true
        } else {
            false
        }

    }

    /**
     * remove takes out the first list element equal to this view's model, then the view is
     * detached from the text layer.
     */
    override fun onRemoveText(movableText: MovableText) {
        picture?.texts?.remove(movableText.textModel)
        requireView().findViewById<FrameLayout>(R.id.fl_text_section).removeView(movableText)
    }

    /**
     * Gaining focus shows the function bar for this text; losing it disables the view's options
     * and hides the bar.
     */
    override fun onFocusText(movableText: MovableText, hasFocus: Boolean) {
        if (hasFocus) {
            setFocusView(movableText)
        } else {
            clearFocusView(movableText)
        }
    }

    /**
     * Mirrors onRemoveText for the sticker list and sticker layer.
     */
    override fun onRemoveSticker(movableSticker: MovableSticker) {
        picture?.stickers?.remove(movableSticker.model)
        requireView().findViewById<FrameLayout>(R.id.fl_sticker_section).removeView(movableSticker)
    }

    override fun onFocusSticker(movableSticker: MovableSticker, hasFocus: Boolean) {
        if (hasFocus) {
            setFocusView(movableSticker)
        } else {
            clearFocusView(movableSticker)
        }
    }

    /**
     * Closes the sheet, then applies the color. parseColor throws IllegalArgumentException on a
     * code it cannot parse. The portrait swatch is a GradientDrawable tinted in place, while the
     * landscape swatch gets a plain background color.
     */
    override fun onColorItemClicked(color: ColorModel, owner: ColorAdapter.Owner) {
        showColors(false)
        val colornize = Color.parseColor(color.code)
        if (owner == ColorAdapter.Owner.FONT) {
            val bg =
                requireView().findViewById<ImageView>(R.id.iv_font_color_value)?.background as? GradientDrawable
            bg?.setColor(colornize)
            requireView().findViewById<ImageView>(R.id.iv_land_font_color_value)
                ?.setBackgroundColor(colornize)
            // The label takes the picked color, except for fully transparent "#00000000" or
            // exactly "#FFFFFF", which fall back to grey. The match is an exact string comparison,
            // so "#ffffff" is not caught.
            if (color.code != "#00000000" && color.code != "#FFFFFF")
                requireView().findViewById<TextView>(R.id.tv_font_color_key)
                    ?.setTextColor(Color.parseColor(color.code))
            else
                requireView().findViewById<TextView>(R.id.tv_font_color_key)
                    ?.setTextColor(Color.parseColor("#808080"))
            focusText?.textModel?.color = color.code
        } else {
            val bg =
                requireView().findViewById<ImageView>(R.id.iv_bg_color_value)?.background as? GradientDrawable
            bg?.setColor(colornize)
            requireView().findViewById<ImageView>(R.id.iv_land_bg_color_value)
                ?.setBackgroundColor(colornize)
            if (color.code != "#00000000" && color.code != "#FFFFFF")
                requireView().findViewById<TextView>(R.id.tv_bg_color_key)
                    ?.setTextColor(Color.parseColor(color.code))
            else
                requireView().findViewById<TextView>(R.id.tv_bg_color_key)
                    ?.setTextColor(Color.parseColor("#808080"))
            focusText?.textModel?.bgColor = color.code
        }
        // Re-renders the focused text from its changed model. With no focused text, only the
        // swatches above change.
        focusText?.updateItSelf()
    }

    /**
     * Stores the chosen transition in the picture, updates the activity's button icon, shows a
     * toast and closes the dialog.
     */
    override fun onTransitionItemClicked(
        fragment: TransitionFragment,
        position: Int,
        transition: TransitionModel
    ) {
        picture?.transition = transition
        (activity as? EditActivity)?.updateFabTransitionIcon(transition.thumbnail)
        Toast.makeText(context, R.string.infor_transition_updated, Toast.LENGTH_SHORT).show()
        fragment.dismiss()
    }

    /**
     * addSticker copies the model, so picking the same catalog sticker twice gives two independent
     * overlays.
     */
    override fun onStickerItemClicked(
        fragment: StickerFragment,
        position: Int,
        data: StickerModel
    ) {
        addSticker(data)
        fragment.dismiss()
    }

    /**
     * The chosen value goes into existTime and is mirrored on the activity's duration button.
     */
    override fun onDurationClicked(value: Int) {
        picture?.existTime = value
        (activity as? EditActivity)?.updateFabDurationText(value)
    }

    /**
     * Translation 0 is the sheet's closed position. Opening moves it by its own measured height
     * upward in portrait, or by its width leftward in landscape; e.g. a 600 px tall sheet goes to
     * translationY -600. showBottom changes at once, not when the animation ends.
     */
    private fun showColors(_show: Boolean) {
        when(requireActivity().getDefaultDisplay().rotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> {
                if (_show) {
                    val height = requireView().findViewById<LinearLayout>(R.id.ll_bottom_sheet).height.toFloat()
                    requireView().findViewById<LinearLayout>(R.id.ll_bottom_sheet).animate().translationY(-height)
                        .setDuration(200).start()
                } else {
                    requireView().findViewById<LinearLayout>(R.id.ll_bottom_sheet).animate()
                        .translationY(0f).setDuration(200).start()
                }
            }
            Surface.ROTATION_90, Surface.ROTATION_270 -> {
                if (_show) {
                    val width = requireView().findViewById<LinearLayout>(R.id.ll_bottom_sheet).width.toFloat()
                    requireView().findViewById<LinearLayout>(R.id.ll_bottom_sheet).animate().translationX(-width)
                        .setDuration(200).start()
                } else {
                    requireView().findViewById<LinearLayout>(R.id.ll_bottom_sheet).animate()
                        .translationX(0f).setDuration(200).start()
                }
            }
        }
        showBottom = _show
    }

    /**
     * The menu is built once, on first use, with each item's order set to its font index. The
     * click handler maps back through order, so fonts must keep the same order between calls.
     */
    private fun showFontName(anchor: View) {
        if (popupFontName == null) {
            popupFontName = PopupMenu(context, anchor)
            for (i in 0 until fonts.size) {
                popupFontName?.menu?.add(0, i, i, fonts[i].displayName)
            }
            popupFontName?.setOnMenuItemClickListener { item ->
                val value = fonts[item!!.order].displayName
                val path = fonts[item.order].path
                requireView().findViewById<TextView>(R.id.tv_font_name_value).setText(value)
                // The font name is set to the display name.
                focusText?.textModel?.font?.name = value
                focusText?.textModel?.font?.displayName = value
                focusText?.textModel?.font?.path = path
                focusText?.updateItSelf()
                return@setOnMenuItemClickListener true
            }
        }
        popupFontName?.show()
    }

    /**
     * The sizes array is read once and captured by the click handler. Each entry must be an
     * integer string, or Integer.parseInt throws NumberFormatException on selection.
     */
    private fun showFontSize(anchor: View) {
        if (popupFontSize == null) {
            val fontSizes = resources.getStringArray(R.array.font_size)
            popupFontSize = PopupMenu(context, anchor)

            for (i in fontSizes.indices) {
                popupFontSize?.menu?.add(0, i, i, fontSizes[i])
            }
            // Item order was set to the array index when the item was added, so order maps
            // straight back into fontSizes.
            popupFontSize?.setOnMenuItemClickListener { item ->
                val value = fontSizes[item!!.order]
                requireView().findViewById<TextView>(R.id.tv_font_size_value).setText(value)
                focusText?.textModel?.size = Integer.parseInt(value)
                focusText?.updateItSelf()
                return@setOnMenuItemClickListener true
            }
        }
        popupFontSize?.show()
    }

    /**
     * These dialogs are shown in the child fragment manager; their picks come back through the
     * matching listener callbacks this fragment implements.
     */
    fun showStickers() {
        StickerFragment.newInstance(stickersSource)
            .show(childFragmentManager, "sticker")
    }

    fun showTransitions() {
        TransitionFragment.newInstance(transitionsSource)
            .show(childFragmentManager, "transition")
    }

    fun showDuration() {
        DurationListDialogFragment.newInstance()
            .show(childFragmentManager, "duration")
    }

    /**
     * Clears any current focus first, so only the new sticker ends up with enabled options and the
     * function bar is hidden.
     */
    private fun addSticker(model: StickerModel) {
        if (focusView != null) {
            clearFocusView(focusView!!)
        }
        if (focusText != null) {
            clearFocusView(focusText!!)
        }
        val sizeSticker = resources.getDimensionPixelSize(R.dimen.square_label_icon)
        val sticker = MovableSticker(context)
        sticker.model = model.copy()
        sticker.listener = this
        requireView().findViewById<FrameLayout>(R.id.fl_sticker_section)
            .addView(sticker, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // measure(0, 0) measures with unspecified constraints, because layout has not run yet.
        // Centering then uses that size minus sizeSticker: a 1080 wide layer, 300 wide sticker and
        // sizeSticker 48 give x = 540 - 150 - 48 = 342.
        sticker.measure(0, 0)
        sticker.model.x = requireView().findViewById<FrameLayout>(R.id.fl_sticker_section).width/2f - sticker.measuredWidth/2 - sizeSticker
        sticker.model.y = requireView().findViewById<FrameLayout>(R.id.fl_sticker_section).height/2f - sticker.measuredHeight/2 - sizeSticker
        sticker.update()
        // The sticker's model is added to the picture's list, creating the list if the picture has
        // none.
        var list = picture?.stickers
        if (list == null) {
            list = ArrayList()
            list.add(sticker.model)
            picture?.stickers = list
        } else {
            list.add(sticker.model)
        }
        // Focusing a sticker enables its options but, unlike a text, does not show the function
        // bar.
        setFocusView(sticker)
    }

    /**
     * For texts, focusText must be assigned before showFunctionSection, because the bar fills its
     * labels and swatches from focusText's model.
     */
    private fun setFocusView(view: ViewGroup) {
        when (view) {
            is MovableSticker -> {
                view.hideSoftKeyboard()
                view.requestFocus()
                focusView = view
                (focusView as? MovableSticker)?.enableOptions()
            }
            is MovableText -> {
                view.requestFocus()
                focusText = view
                focusText?.enableOptions()
                showFunctionSection(true)
            }
        }
    }

    /**
     * This always closes the color sheet and hides the function bar, even when a sticker loses
     * focus.
     */
    private fun clearFocusView(view: ViewGroup) {
        when (view) {
            is MovableSticker -> {
                view.disableOptions()
            }
            is MovableText -> {
                view.disableOptions()
            }
        }
        if (showBottom) {
            showColors(false)
        }
        showFunctionSection(false)
    }

    /**
     * Reuses the picture's own model objects rather than copies, and places each sticker at its
     * stored position without recentering.
     */
    private fun loadSticker(picture: PictureModel?) {
        val stickers = picture?.stickers
        if (stickers == null || stickers.size == 0) return
        for (i in 0 until stickers.size) {
            val sticker = MovableSticker(context)
            sticker.model = stickers[i]
            sticker.listener = this
            requireView().findViewById<FrameLayout>(R.id.fl_sticker_section)
                .addView(sticker, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            sticker.update()
        }
    }

    /**
     * A new text gets a copy of the first font and the default size parsed from a string resource.
     * It is centered like a sticker but offset by half the icon size: 1080 wide, measured 200,
     * size 48 gives x = 540 - 100 - 24 = 416.
     */
    fun addText() {
        if (focusView != null) {
            clearFocusView(focusView!!)
        }
        if (focusText != null) {
            clearFocusView(focusText!!)
        }
        val movableText = MovableText(context)
        movableText.listener = this
        requireView().findViewById<FrameLayout>(R.id.fl_text_section)
            .addView(movableText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        movableText.textModel.font = fonts[0].copy()
        movableText.textModel.size = resources.getString(R.string.default_font_size).toInt()
        val size = resources.getDimensionPixelSize(R.dimen.square_label_icon)
        movableText.measure(0, 0)
        movableText.textModel.x =
            requireView().findViewById<FrameLayout>(R.id.fl_text_section).width / 2f -
                    movableText.measuredWidth / 2 - (size / 2).toFloat()
        movableText.textModel.y =
            requireView().findViewById<FrameLayout>(R.id.fl_text_section).height / 2f -
                    movableText.measuredHeight / 2 - (size / 2).toFloat()
        movableText.updateItSelf()

        // Adds the text's model to the picture, creating the list when absent, so later style
        // edits through focusText are saved with the picture.
        var list = picture?.texts
        if (list == null) {
            list = ArrayList()
            list.add(movableText.textModel)
            picture?.texts = list
        } else {
            list.add(movableText.textModel)
        }

        setFocusView(movableText)
    }

    /**
     * Like loadSticker, attaches one view per stored model, reusing those objects so edits flow
     * back into the picture.
     */
    private fun loadTexts(picture: PictureModel?) {
        val texts = picture?.texts
        if (texts == null || texts.size == 0) return
        for (i in 0 until texts.size) {
            val movableText = MovableText(context)
            movableText.textModel = texts[i]
            movableText.listener = this
            requireView().findViewById<FrameLayout>(R.id.fl_text_section)
                .addView(movableText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            movableText.updateItSelf()
        }
    }

    /**
     * Shows the title bar and pushes the picture's transition thumbnail and duration onto the
     * activity's buttons.
     */
    private fun showAppUI() {
        showTitleSection(true)
        (activity as? EditActivity)?.updateFabTransitionIcon(picture?.transition?.thumbnail)
        (activity as? EditActivity)?.scaleUpFabTransitionIcon()
        (activity as? EditActivity)?.updateFabDurationText(picture?.existTime!!)
    }

    /**
     * Runs either after the enter transition or at once on recreation. Texts are attached before
     * stickers.
     */
    private fun prepareData(picture: PictureModel?) {
        showAppUI()
        loadTexts(picture)
        loadSticker(picture)
    }



    /**
     * Records the orientation the overlay geometry belongs to, so the next open knows whether to
     * rescale. The hard cast requires an EditActivity host, or a ClassCastException is thrown.
     */
    fun savePictureInfo() {
        when(requireActivity().getDefaultDisplay().rotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> {
                picture?.displayRotation = ViewPort.PORTRAIT
            }
            Surface.ROTATION_90, Surface.ROTATION_270 -> {
                picture?.displayRotation = ViewPort.LANDSCAPE
            }
        }
        (activity as EditActivity).finishTextFragment(picture, positionOfPicture)
    }

    /**
     * Slides the title bar up by its own height to hide it, or back to 0 to show it, over 100 ms.
     */
    private fun showTitleSection(_show: Boolean) {
        if (_show) {
            requireView().findViewById<FrameLayout>(R.id.fl_title_section)
                .animate()
                .translationY(0f)
                .setDuration(100)
                .start()
        } else {
            requireView().findViewById<FrameLayout>(R.id.fl_title_section)
                .animate()
                .translationY(-requireView().findViewById<FrameLayout>(R.id.fl_title_section).height.toFloat())
                .setDuration(100)
                .start()
        }
    }

    /**
     * beginDelayedTransition must run before the visibility change so the change is animated. The
     * bar slides from the bottom in portrait and from the end in landscape.
     */
    private fun showFunctionSection(_show: Boolean) {
        var slide = Slide(Gravity.BOTTOM)
        when(requireActivity().getDefaultDisplay().rotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> {
                slide = Slide(Gravity.BOTTOM)
            }
            Surface.ROTATION_90, Surface.ROTATION_270 -> {
                slide = Slide(Gravity.END)
            }
        }
        TransitionManager.beginDelayedTransition(requireView().findViewById<LinearLayout>(R.id.ll_function), slide)
        // Fills the font name, both color swatches and the size from the focused text before
        // showing the bar. The grey fallback rule for the labels matches onColorItemClicked.
        if (_show) {
            requireView().findViewById<TextView>(R.id.tv_font_name_value)
                .setText(focusText?.textModel?.font?.displayName)

            val color = focusText?.textModel?.color
            val bg =
                requireView().findViewById<ImageView>(R.id.iv_font_color_value)?.background as? GradientDrawable
            bg?.setColor(Color.parseColor(color))
            requireView().findViewById<ImageView>(R.id.iv_land_font_color_value)
                ?.setBackgroundColor(Color.parseColor(color))
            if (color != "#00000000" && color != "#FFFFFF")
                requireView().findViewById<TextView>(R.id.tv_font_color_key)
                    ?.setTextColor(Color.parseColor(color))
            else
                requireView().findViewById<TextView>(R.id.tv_font_color_key)
                    ?.setTextColor(Color.parseColor("#808080"))

            val bgColor = focusText?.textModel?.bgColor
            val bgBg =
                requireView().findViewById<ImageView>(R.id.iv_bg_color_value)?.background as? GradientDrawable
            bgBg?.setColor(Color.parseColor(bgColor))
            requireView().findViewById<ImageView>(R.id.iv_land_bg_color_value)
                ?.setBackgroundColor(Color.parseColor(bgColor))
            if (bgColor != "#00000000" && bgColor != "#FFFFFF")
                requireView().findViewById<TextView>(R.id.tv_bg_color_key)
                    ?.setTextColor(Color.parseColor(bgColor))
            else
                requireView().findViewById<TextView>(R.id.tv_bg_color_key)
                    ?.setTextColor(Color.parseColor("#808080"))
            requireView().findViewById<TextView>(R.id.tv_font_size_value)
                .setText(focusText?.textModel?.size?.toString())
            requireView().findViewById<LinearLayout>(R.id.ll_function).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.ll_function).visibility = View.GONE
        }
    }

    /**
     * Leaves all sizes untouched when there is no picture. The image, text and sticker layers all
     * get the same width and height, so the overlay coordinates line up with the image.
     */
    private fun initView(deviceScreenSize: DeviceScreenSize) {
        if (picture == null) return
        val viewport = picture?.getViewport()
        // height-to-width ratio of the editing area
        var aspectRatio = 1f
        when (viewport) {
            ViewPort.PORTRAIT -> {
                aspectRatio = 1.7777778f
            }
            ViewPort.LANDSCAPE -> {
                aspectRatio = 0.5625f
            }
        }
        // initial views
        var params = requireView().findViewById<ImageView>(R.id.iv_timeline)
            .layoutParams as ConstraintLayout.LayoutParams
        params.width = (deviceScreenSize.width * 1f).toInt()
        params.height = (deviceScreenSize.width * aspectRatio).toInt()
        requireView().findViewById<ImageView>(R.id.iv_timeline)
            .layoutParams = params
        params =
            requireView().findViewById<FrameLayout>(R.id.fl_text_section).layoutParams as ConstraintLayout.LayoutParams
        params.width = (deviceScreenSize.width * 1f).toInt()
        params.height = (deviceScreenSize.width * aspectRatio).toInt()
        requireView().findViewById<FrameLayout>(R.id.fl_text_section)
            .layoutParams = params
        params =
            requireView().findViewById<FrameLayout>(R.id.fl_sticker_section).layoutParams as ConstraintLayout.LayoutParams
        params.width = (deviceScreenSize.width * 1f).toInt()
        params.height = (deviceScreenSize.width * aspectRatio).toInt()
        requireView().findViewById<FrameLayout>(R.id.fl_sticker_section)
            .layoutParams = params
        params =
            requireView().findViewById<LinearLayout>(R.id.ll_bottom_sheet).layoutParams as ConstraintLayout.LayoutParams
        // Only in portrait is the sheet height set, to two thirds of the screen height, e.g. 1920
        // * 2 / 3 = 1280. In landscape the layout's own value is kept.
        when(requireActivity().getDefaultDisplay().rotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> {
                params.height = Common.getDeviceScreenSize(requireActivity()).height * 2 / 3
            }
        }

        requireView().findViewById<LinearLayout>(R.id.ll_bottom_sheet)
            .layoutParams = params
    }

    /**
     * Writes the picture and position under the same keys that onCreate reads back.
     */
    companion object {
        @JvmStatic fun newInstance(param1: PictureModel, param2: Int) =
            EditFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("data", param1)
                    putInt("position", param2)
                }
            }
    }
}
