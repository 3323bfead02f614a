package es.fentenia.rpgchars_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ViewSelectImage extends View {
    private final static int CELL_PADDING = 1;
    public final static int EVENT_SELECT = 1;
    private final static int ICON_SIZE = 36;
    private float mCellMarginH;
    private int mCellSizeMin;
    private float mCellWidth;
    private ArrayList<String> mFiles;
    private String mFilter;
    private int mHeight;
    private int mIconMargin;
    private int mIconSize;
    private int mIconsPerRow;
    private ArrayList<Integer> mIndexes;
    private int mLastTouch;
    private float mLastTouchX;
    private float mLastTouchY;
    private int mMarginLeft;
    private Paint mPaintBackground;
    private Paint mPaintCell;
    private Paint mPaintSelected;
    private int mSelected;
    private int mWidth;
    private ArrayList<Bitmap> mIcons;
    private Rect mRectDst = new Rect();
    private LinkedHashSet<String> mGroups = null;
    private SelectImageEventListener mSelectImageEventListener = null;

    public ViewSelectImage(Context context) {
        super(context);

        this.init(context);
    }

    public ViewSelectImage(Context context, AttributeSet set) {
        super(context, set);

        this.init(context);
    }

    public ViewSelectImage(Context context, AttributeSet set, int style) {
        super(context, set, style);

        this.init(context);
    }

    public void filter(String filter) {
        if(filter == null)
            filter = "";
        if(!mFilter.equals(filter)) {
            mFilter = filter;
            invalidate();
            requestLayout();
        }
    }

    public Set<String> getGroups() {
        return mGroups;
    }

    public String getSelectedItem() {
        return mSelected >= 0 ? mFiles.get(mSelected) : null;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action != 0) {
            if (action == 1) {
                int mTouchX = (int) Math.floor((event.getX() - 1.0f) / mCellWidth);
                int mTouchY = (int) Math.floor((event.getY() - 1.0f) / mCellSizeMin);
                // A tap counts only if the finger lifts in the same cell where it went down.
                // mLastTouch is a visible position, mapped to a file index through mIndexes.
                if (mLastTouch == mTouchX + (mTouchY * mIconsPerRow) && mLastTouch < mIndexes.size()) {
                    int mIcon = mIndexes.get(mLastTouch);
                    if (mIcon < mFiles.size()) {
                        setSelection(mFiles.get(mIcon));
                        if (mSelectImageEventListener != null) {
                            mSelectImageEventListener.onSelectImageEvent(this, EVENT_SELECT, mIcon, mFiles.get(mIcon));
                        }
                        // Cleared so that a later up event without a fresh down cannot select
                        // again.
                        mLastTouch = -1;
                        return true;
                    }
                }
            }
        } else if (mLastTouchX != event.getX() || mLastTouchY != event.getY()) {
            mLastTouchX = event.getX();
            mLastTouchY = event.getY();
            mLastTouch = ((int) Math.floor((mLastTouchX - 1.0f) / mCellWidth)) + (((int) Math.floor((mLastTouchY - 1.0f) / mCellSizeMin)) * mIconsPerRow);
            return true;
        }
        return false;
    }

    public void setSelectImageEventListener(SelectImageEventListener listener) {
        mSelectImageEventListener = listener;
    }

    public void setSelection(String file) {
        int index = mFiles.indexOf(file);

        mSelected = index < 0 ? -1 : index;
        invalidate();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int yPos = CELL_PADDING;
        int xPos = mMarginLeft;

        mLastTouchX = mLastTouchY = 0;

        canvas.drawRect(0, 0, (float) mWidth, (float) mHeight, mPaintBackground);
        // Rebuilt on every draw, so touch positions always map through the filter as last drawn.
        mIndexes.clear();

        for (int i = 0; i < (int) mIcons.size(); i++) {
            // An empty filter shows everything. Otherwise names match the filter as a prefix, with
            // or without a leading underscore.
            if(mFilter.equals("") || mFiles.get(i).startsWith(mFilter) || mFiles.get(i).startsWith("_" + mFilter)) {
                mIndexes.add(i);

                Bitmap mIcon = mIcons.get(i);
                canvas.drawRect((float)xPos, (float)yPos, mCellWidth + xPos - 1.0f, yPos + mCellSizeMin - 1, mPaintCell);
                if (i == mSelected) {
                    canvas.drawRect((float) xPos, (float) yPos, mCellWidth + xPos - 1.0f, yPos + mCellSizeMin - 1, mPaintSelected);
                }
                mRectDst.set(xPos + ((int) mCellMarginH), yPos + mIconMargin, (xPos + ((int) mCellMarginH)) + mIconSize, (yPos + mIconMargin) + mIconSize);
                canvas.drawBitmap(mIcon, null, mRectDst, null);

                int newXPos = (int) (xPos + mCellWidth);

                xPos = newXPos;
                // Start a new row when less than one full cell width remains.
                if ((float) newXPos > ((float) (this.mWidth)) - mCellWidth) {
                    yPos += mCellSizeMin;
                    xPos = mMarginLeft;
                }
            }
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = measureWidth(widthMeasureSpec);
        int measuredHeight = measureHeight(measuredWidth, heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.mWidth = width;
        this.mHeight = height;

        // Needs a width of at least mCellSizeMin; otherwise mIconsPerRow is 0 and the next
        // division throws.
        mIconsPerRow = this.mWidth / this.mCellSizeMin;
        // Both operands are int, so the cell width is truncated. At density 2 and width 1000:
        // 1000/109 = 9 per row, 1000/9 = 111.
        this.mCellWidth = this.mWidth / this.mIconsPerRow;
        this.mCellMarginH = (this.mCellWidth - mIconSize) / 2.0f;

        // Centers the leftover from truncation. In the example, (1000 - 999) / 2 = 0.5, cast to 0.
        mMarginLeft = (int) ((((float) this.mWidth) - (this.mCellWidth * ((float) this.mIconsPerRow))) / 2.0f);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;

        mIndexes = new ArrayList<>();
        mGroups = new LinkedHashSet<>();
        mFilter = "";
        this.mSelected = -1;
        this.mLastTouch = -1;
        this.mIconSize = (int) (((float) 36) * density);
        this.mIconMargin = (int) (((float) 9) * density);
        // Cell is the icon plus margin on both sides plus one pixel. At density 2: 72 + 36 + 1 =
        // 109.
        this.mCellSizeMin = (this.mIconMargin * 2) + this.mIconSize + 1;
        this.mCellWidth = this.mCellSizeMin;
        this.mCellMarginH = this.mIconMargin;
        this.mPaintBackground = new Paint();
        // Opaque black background; cells are filled white, and the selection paint is drawn over
        // that fill.
        this.mPaintBackground.setColor(-16777216);
        this.mPaintCell = new Paint();
        this.mPaintCell.setColor(-1);
        this.mPaintSelected = new Paint();
        this.mPaintSelected.setColor(-1426081007);

        mFiles = new ArrayList<>();
        mIcons = new ArrayList<>();

        try {
            String[] assets = context.getAssets().list("icons");

            for(String asset : assets) {
                InputStream mStream = context.getAssets().open("icons/" + asset);

                mIcons.add(BitmapFactory.decodeStream(mStream));
                mFiles.add(asset);
                mStream.close();

                // Icon group is the file name prefix before the first underscore
                int index = asset.indexOf('_');
                // Names starting with '_' give index 0 and form no group. The set keeps first-seen
                // order without duplicates.
                if(index > 0){
                    mGroups.add(asset.substring(0, index));
                }
            }
        }
        catch(IOException ex) {
            // An IO failure stops loading the rest; icons already read stay.
            ex.printStackTrace();
        }
    }

    private int measureHeight(int width, int heightMeasure) {
        int height = MeasureSpec.getMode(heightMeasure);
        int heightSize = MeasureSpec.getSize(heightMeasure);

        if (height != MeasureSpec.EXACTLY) {

            int mCellsPerRow = width / mCellSizeMin;
            // Rows = ceil(icons / perRow). For example, 20 icons at 9 per row give 3 rows, or 327
            // px at density 2. All icons count, whatever the filter.
            heightSize = mIcons.size() / mCellsPerRow;
            if (mIcons.size() % mCellsPerRow > 0) {
                heightSize++;
            }
            heightSize *= mCellSizeMin;
        }
        return heightSize;
    }

    private int measureWidth(int widthMeasure) {
        int width = MeasureSpec.getMode(widthMeasure);
        int widthSize = MeasureSpec.getSize(widthMeasure);

        if (width != MeasureSpec.EXACTLY) {
            int mCellsPerRow = widthSize / mCellSizeMin;
            float mCellWidth = widthSize / mCellsPerRow;

            // Rounds down to a multiple of the cell count, for example 1000 becomes 9 * 111 = 999.
            widthSize = (int) (((float) mCellsPerRow) * mCellWidth);
        }
        return widthSize;
    }

    public interface SelectImageEventListener {
        /**
         * For EVENT_SELECT, obj1 is the Integer file index and obj2 the file name.
         */
        void onSelectImageEvent(ViewSelectImage view, int mEvent, Object obj1, Object obj2);
    }
}
