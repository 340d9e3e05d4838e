/*
 * Draws a ring of coloured arcs, one per adapter entry. onMeasure takes an exact size or a fixed
 * default and fits a square oval inside it. onDraw sweeps 360 degrees times each entry's percent,
 * beginning each arc where the last ended. setAdapter stores the adapter and requests a redraw.
 */
package com.meldatra.house.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.meldatra.house.R

class RingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    companion object {
        val TAG: String? = RingView::class.simpleName
    }

    /**
     * Set by setAdapter; until then onDraw draws nothing.
     */
    lateinit var mAdapter: RingViewAdapter
    lateinit var mCirclePaint: Paint
    /**
     * Half the smaller measured side.
     */
    var mRadius: Float = 0F
    lateinit var mRingPaint: Paint
    var mOvalRectF = RectF(0F, 0F, 0F, 0F)
    /**
     * Used both as stroke width and as the oval's inset; defaults to dimen_12_dip.
     */
    var mRingWidth: Float

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.RingView)
        mRingWidth = ta.getDimension(R.styleable.RingView_ringWidth, resources.getDimension(R.dimen.dimen_12_dip))
        ta.recycle()
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        // Must follow the read of mRingWidth, since init copies it into the stroke width.
        init()
    }

    //初始化paint
    fun init() {
        mRingPaint = Paint()
        mRingPaint.style = Paint.Style.STROKE
        mRingPaint.isAntiAlias = true
        mRingPaint.strokeWidth = mRingWidth
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(measureSize(widthMeasureSpec), measureSize(heightMeasureSpec))
        // A 200x300 view gives radius 100, so the oval is centred with a side of 200 - 2 *
        // mRingWidth.
        mRadius = Math.min(measuredWidth, measuredHeight).toFloat() / 2
        // The stroke is centred on the oval, so its outer edge sits half a ring width inside the
        // square.
        mOvalRectF.left = measuredWidth / 2 - mRadius + mRingWidth
        mOvalRectF.right = measuredWidth / 2 + mRadius - mRingWidth

        mOvalRectF.top = measuredHeight / 2 - mRadius + mRingWidth
        mOvalRectF.bottom = measuredHeight / 2 + mRadius - mRingWidth
    }

    fun setAdapter(adapter: RingViewAdapter) {
        this.mAdapter = adapter
        postInvalidate()
    }

    private fun measureSize(measureSpec: Int): Int {
        val mode = View.MeasureSpec.getMode(measureSpec)
        // AT_MOST and UNSPECIFIED both ignore the offered size and use dimen_81_dip.
        return if (mode == View.MeasureSpec.EXACTLY) View.MeasureSpec.getSize(measureSpec) else resources.getDimensionPixelSize(R.dimen.dimen_81_dip)
    }

    override fun onDraw(canvas: Canvas?) {
        //绘制圆环
        var startAngel = 0F
        var swipAngel: Float
        if (this::mAdapter.isInitialized) {
            for (i in 0..mAdapter.getSize() - 1) {
                // A percent of 0.25 sweeps 90 degrees; angle 0 is the 3 o'clock position, going
                // clockwise.
                swipAngel = 360F * mAdapter.getPercent(i)
                mRingPaint.color = mAdapter.getColor(i)
                //绘制圆弧
                canvas!!.drawArc(mOvalRectF, startAngel, swipAngel, false, mRingPaint)
                startAngel += swipAngel
            }
        }
    }

    /**
     * getSize gives the entry count, getPercent the fraction of a full circle for an entry,
     * getColor its arc colour.
     */
    interface RingViewAdapter {
        fun getColor(position: Int): Int

        fun getPercent(position: Int): Float

        fun getSize(): Int
    }
}
