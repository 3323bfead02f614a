/*
 * Shows every bitmap in the "icons" asset folder as a grid of tappable cells and reports the
 * tapped one to a listener. init loads the parallel lists mFiles and mIcons, where one index names
 * the same icon in both, and collects name prefixes as groups. measureWidth, measureHeight and
 * onSizeChanged derive the column count and cell sizes. onDraw lays out only icons that match the
 * filter and records in mIndexes which icon sits in each drawn cell. onTouchEvent uses that list
 * to turn a tap into a file, so taps follow the last drawn layout.
 */
package es.fentenia.rpgchars_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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
    /**
     * Maps a drawn cell position (row * mIconsPerRow + column) to an index into mFiles and mIcons;
     * cleared and refilled on every draw.
     */
    private ArrayList<Integer> mIndexes;
    /**
     * Cell position recorded on ACTION_DOWN, or -1 when no press is pending.
     */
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

        init(context);
    }

    public ViewSelectImage(Context context, AttributeSet set) {
        super(context, set);

        init(context);
    }

    public ViewSelectImage(Context context, AttributeSet set, int style) {
        super(context, set, style);

        init(context);
    }

    /**
     * A null filter counts as empty, which shows all icons; redraw and relayout happen only when
     * the value really changes.
     */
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
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_UP) {
                // Turns the release point into a column and row. With density 2 and a width of
                // 1080 the cells are 120 by 109, so a release at (250, 120) gives column floor(249
                // / 120) = 2, row floor(119 / 109) = 1, cell 2 + 1 * 9 = 11.
                int touchX = (int) Math.floor((event.getX() - 1.0f) / mCellWidth);
                int touchY = (int) Math.floor((event.getY() - 1.0f) / mCellSizeMin);
                // Selects only if the release lands in the same cell as the press and that cell
                // holds a drawn icon.
                if (mLastTouch == touchX + (touchY * mIconsPerRow) && mLastTouch < mIndexes.size()) {
                    int icon = mIndexes.get(mLastTouch);
                    if (icon < mFiles.size()) {
                        setSelection(mFiles.get(icon));
                        if (mSelectImageEventListener != null) {
                            mSelectImageEventListener.onSelectImageEvent(this, EVENT_SELECT, icon, mFiles.get(icon));
                        }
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

        // A name not in mFiles clears the selection.
        mSelected = index < 0 ? -1 : index;
        invalidate();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int yPos = CELL_PADDING;
        int xPos = mMarginLeft;

        // onDraw zeroes the last press point, so a press after a redraw is not taken as a repeat.
        mLastTouchX = mLastTouchY = 0;

        canvas.drawRect(0, 0, mWidth, mHeight, mPaintBackground);
        mIndexes.clear();

        for (int i = 0; i < mIcons.size(); i++) {
            // Matches the filter as a name prefix, with or without one leading underscore.
            if(mFilter.equals("") || mFiles.get(i).startsWith(mFilter) || mFiles.get(i).startsWith("_" + mFilter)) {
                mIndexes.add(i);

                Bitmap icon = mIcons.get(i);
                // Each cell is drawn one pixel short on both axes, leaving a line of background
                // between cells.
                canvas.drawRect(xPos, yPos, mCellWidth + xPos - 1.0f, yPos + mCellSizeMin - 1, mPaintCell);
                if (i == mSelected) {
                    canvas.drawRect(xPos, yPos, mCellWidth + xPos - 1.0f, yPos + mCellSizeMin - 1, mPaintSelected);
                }
                mRectDst.set(xPos + (int) mCellMarginH, yPos + mIconMargin, xPos + (int) mCellMarginH + mIconSize, yPos + mIconMargin + mIconSize);
                canvas.drawBitmap(icon, null, mRectDst, null);

                xPos = (int) (xPos + mCellWidth);
                // Starts a new row when another full cell would not fit.
                if (xPos > mWidth - mCellWidth) {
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
        mWidth = width;
        mHeight = height;

        mIconsPerRow = mWidth / mCellSizeMin;
        // mWidth / mIconsPerRow is integer division, so the cell width is whole pixels. For 1080 /
        // 109 = 9 columns, each cell is 120 wide and centres a 72-pixel icon with 24 on each side.
        mCellWidth = mWidth / mIconsPerRow;
        mCellMarginH = (mCellWidth - mIconSize) / 2.0f;

        // Centres the width left after the whole cells. With integer cell widths this is width
        // modulo columns, halved.
        mMarginLeft = (int) ((mWidth - mCellWidth * mIconsPerRow) / 2.0f);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;

        mIndexes = new ArrayList<>();
        mGroups = new LinkedHashSet<>();
        mFilter = "";
        mSelected = -1;
        mLastTouch = -1;
        mIconSize = (int) (ICON_SIZE * density);
        mIconMargin = (int) (9 * density);
        // The minimum cell holds the icon, its margin on both sides and one pixel for the gap
        // line.
        mCellSizeMin = (mIconMargin * 2) + mIconSize + 1;
        mCellWidth = mCellSizeMin;
        mCellMarginH = mIconMargin;
        mPaintBackground = new Paint();
        mPaintBackground.setColor(Color.BLACK);
        mPaintCell = new Paint();
        mPaintCell.setColor(Color.WHITE);
        mPaintSelected = new Paint();
        mPaintSelected.setColor(0xaaffbb11);

        mFiles = new ArrayList<>();
        mIcons = new ArrayList<>();

        try {
            String[] assets = context.getAssets().list("icons");

            for(String asset : assets) {
                InputStream stream = context.getAssets().open("icons/" + asset);

                mIcons.add(BitmapFactory.decodeStream(stream));
                mFiles.add(asset);
                stream.close();

                // Icon group is the file name prefix before the first underscore
                int index = asset.indexOf('_');
                // Requiring index > 0 means names that start with an underscore, or have none, add
                // no group.
                if(index > 0){
                    mGroups.add(asset.substring(0, index));
                }
            }
        }
        catch(IOException ex) {
            ex.printStackTrace();
        }
    }

    private int measureHeight(int width, int heightMeasure) {
        int heightMode = MeasureSpec.getMode(heightMeasure);
        int heightSize = MeasureSpec.getSize(heightMeasure);

        // Unless the height is fixed, it is the rows needed for all icons, filtered or not, times
        // the cell height. For example, 20 icons at 9 per row need 3 rows, which is 327 pixels at
        // density 2.
        if (heightMode != MeasureSpec.EXACTLY) {

            int cellsPerRow = width / mCellSizeMin;
            heightSize = mIcons.size() / cellsPerRow;
            if (mIcons.size() % cellsPerRow > 0) {
                heightSize++;
            }
            heightSize *= mCellSizeMin;
        }
        return heightSize;
    }

    private int measureWidth(int widthMeasure) {
        int widthMode = MeasureSpec.getMode(widthMeasure);
        int widthSize = MeasureSpec.getSize(widthMeasure);

        if (widthMode != MeasureSpec.EXACTLY) {
            // Trims the width to whole cells. For 1000 pixels, 1000 / 109 = 9 columns of 111, so
            // 999 is measured.
            int cellsPerRow = widthSize / mCellSizeMin;
            float cellWidth = widthSize / cellsPerRow;

            widthSize = (int) (cellsPerRow * cellWidth);
        }
        return widthSize;
    }

    /**
     * onTouchEvent passes EVENT_SELECT, the icon's index in mFiles as obj1 and its file name as
     * obj2.
     */
    public interface SelectImageEventListener {
        void onSelectImageEvent(ViewSelectImage view, int event, Object obj1, Object obj2);
    }
}
