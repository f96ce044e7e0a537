package br.com.gartavan.play

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatImageView

/**
 * ImageView que se declara SEMPRE numa proporcao 2:3 (altura = largura x 1.5),
 * qualquer que seja a altura pedida pelo layout.
 */
class CapaView @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(ctx, attrs) {

    init {
        // Recorta a imagem no contorno da view.
        clipToOutline = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val largura = View.MeasureSpec.getSize(widthMeasureSpec)
        // heightMeasureSpec is ignored. Integer math rounds down: width 200 gives 300, and width
        // 201 gives 301.
        setMeasuredDimension(largura, largura * 3 / 2)
    }
}
