/*
 * Lists a fixed array of colours as rows, tinting each swatch background and name text with the
 * colour's hex code. owner marks whether the list picks a font or a background colour. It is
 * passed back with the tapped colour, so one listener can tell the two uses apart.
 */
package com.valrerex.pictureshow

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

class ColorAdapter(private val data: Array<ColorModel>, val listener: ColorListener?) :
    RecyclerView.Adapter<ColorAdapter.ColorHolder>() {
    /**
     * Must be assigned before any row is clicked; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var owner: Owner

    enum class Owner {
        FONT,
        BACKGROUND
    }

    interface ColorListener {
        fun onColorItemClicked(color: ColorModel, owner: Owner)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ColorHolder(inflater, parent)
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: ColorHolder, position: Int) {
        holder.bindView(data[position])
    }

    inner class ColorHolder(inflater: LayoutInflater, val parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.fragment_text_color_item, parent, false)) {
        private val ivColor: ImageView = itemView.findViewById(R.id.iv_color)
        private val tvName: TextView = itemView.findViewById(R.id.tv_color_name)
        var colorData: ColorModel? = null

        init {
            itemView.setOnClickListener {
                listener?.onColorItemClicked(colorData!!, owner)
            }
        }

        fun bindView(color: ColorModel) {
            this.colorData = color

            // The cast needs the swatch's background to be a GradientDrawable, such as an XML
            // shape drawable; any other type throws ClassCastException.
            val background = ivColor.background as GradientDrawable
            // parseColor accepts codes like "#FFFFFF" or "#80FF0000" and throws
            // IllegalArgumentException on an unknown code.
            background.setColor(Color.parseColor(color.code))
            tvName.text = color.name
            tvName.setTextColor(Color.parseColor(color.code))
        }

    }
}
