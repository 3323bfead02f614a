/*
 * Shows a seek bar whose current value appears as text in a filled, bordered box at its left edge.
 * The bar's progress always runs from zero, and mMin is added or subtracted to map it onto the
 * min..max range. init measures one dp, builds the paints and sets the text size, which also sets
 * the padding so the track starts right of the box.
 */
package es.fentenia.rpgchars_lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

public class ViewProgBar extends SeekBar {

    // Constantes de dibujo
    private static final int SIZE_TEXT          = 14;
    private static final int COLOR_BG_TEXT      = 0xfff0f0f0;
    private static final int COLOR_TEXT         = 0xff202020;
    private static final int COLOR_TEXT_SHA     = 0xff808080;
    private static final int COLOR_BORDER       = 0xff202020;

    // Datos
    private Paint mPaintText;
    private Paint mPaintBorder;
    private Paint mPaintBGText;

    private float mTextSize;
    private float mTextMaxWidth;
    private float mUnit;
    private int mMin = 0;
    private int mMax = 100;


    // Constructores
    public ViewProgBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    public ViewProgBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public ViewProgBar(Context context) {
        super(context);
        init(context);
    }


    /**
     * Progress runs from 0 to max-min, so adding mMin gives the range value; for example, min -5
     * and progress 7 give 2.
     */
    public int getValue() {
        return mMin + getProgress();
    }


    /**
     * If min is not below max, the call is ignored and the old range stays. Otherwise, for 10..30,
     * the progress range becomes 0..20.
     */
    public void setMinMax(int min, int max) {
        if (min < max) {
            mMin = min;
            mMax = max;
            setMax(max - min);
        }
    }


    public void setTextSize(int size) {
        // Converts dp to pixels. The paint, the box width and the padding follow the new size.
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());
        mPaintText.setTextSize(mTextSize);
        // The width of "MMM" becomes the box width, room for about three wide characters.
        mTextMaxWidth = mPaintText.measureText("MMM");

        // Left padding is the box width plus three dp, so the track starts beside the box; right
        // padding is one dp.
        setPadding(Math.round(mTextMaxWidth + 3*mUnit), 0, Math.round(mUnit), 0);
    }


    /**
     * A value outside min..max is ignored and the progress is left as it was.
     */
    public void setValue(int value) {
        if (value >= mMin && value <= mMax)
            setProgress(value - mMin);
    }


    // Dibuja directamente sobre el canvas, ya que se trata de un objeto muy personalizado
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Dibuja
        canvas.drawRect(1+mUnit, 1+mUnit, mTextMaxWidth+mUnit-1, getHeight()-mUnit*2, mPaintBGText);
        // Strokes the same rectangle as the fill above it, so the fill must be drawn first or it
        // would cover the border.
        canvas.drawRect(1+mUnit, 1+mUnit, mTextMaxWidth+mUnit-1, getHeight()-mUnit*2, mPaintBorder);
        // With centered alignment, x is the box's middle. Ascent is negative, so halving height
        // minus descent minus ascent centers the text vertically.
        canvas.drawText(""+(mMin + getProgress()), mUnit+(mTextMaxWidth/2), (getHeight() - mPaintText.descent() - mPaintText.ascent()) / 2, mPaintText);
    }


    // Inicializa las pinturas y el espaciado reservado para el texto del valor
    private void init(Context context) {
        // One dp in pixels, used as the spacing unit for padding and box edges.
        mUnit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        mPaintBorder = new Paint();
        mPaintBorder.setColor(COLOR_BORDER);
        mPaintBorder.setStyle(Paint.Style.STROKE);
        mPaintBorder.setStrokeWidth(1);

        mPaintBGText = new Paint();
        mPaintBGText.setColor(COLOR_BG_TEXT);
        mPaintBGText.setStyle(Paint.Style.FILL);

        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setColor(COLOR_TEXT);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintText.setShadowLayer(1, 1, 1, COLOR_TEXT_SHA);
        // Must run after mPaintText and mUnit exist, since setTextSize uses both.
        setTextSize(SIZE_TEXT);
    }

}
