/*
 * Captures a handwritten signature as a bitmap whose stroke width follows pen speed. Touch events
 * become timestamped points in mPoints, and each run of four points from mIndex is drawn as a
 * cubic Bézier curve by Casteljau onto the off-screen mBitmap through mCanvas; onDraw only copies
 * that bitmap to the screen. Consecutive curves share an end point and carry the previous end
 * width in mLastWidth, so the stroke stays continuous. onMeasure must run before the first touch
 * because addPoint reads the crop points it creates, and onSizeChanged must supply mCanvas, which
 * ACTION_DOWN draws on. The result can be read as the bitmap or as PNG bytes, optionally
 * recoloured black.
 */
package ibox.pro.sdk.external.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SignatureView extends View {
    /**
     * SRC_IN keeps the alpha of each source pixel but replaces its colour, so every drawn pixel
     * takes the given colour and transparent areas stay transparent; the result is a new bitmap
     * and the input is left unchanged.
     */
    private static Bitmap Tint(Bitmap bitmapToTint, int color) {
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));

        Bitmap bitmapResult = Bitmap.createBitmap(bitmapToTint.getWidth(), bitmapToTint.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapResult);
        canvas.drawBitmap(bitmapToTint, 0, 0, paint);

        return bitmapResult;
    }
    private int color = Color.BLACK;
    private Bitmap mBitmap;
    private final Paint mPaintBorder;
    private Canvas mCanvas;
    private Point mBottomRightCrop;
    private Point mTopLeftCrop;
    private float currentX;
    private float currentY;
    private final float mDash;
    /**
     * Width at the end of the last drawn curve, used as the start width of the next one; it is not
     * reset between strokes, so a new stroke's first curve starts at the previous stroke's last
     * width.
     */
    private float mLastWidth = 2.5F;
    private Paint mPaintPen;
    /**
     * Index in mPoints of the first point of the next curve; it advances by 3 because each curve's
     * last point is the next curve's first.
     */
    private int mIndex = 0;
    private ArrayList<Point> mPoints = new ArrayList<>();
    private final float mBorderWidth;
    /**
     * Stays true until a curve is drawn, so a single tap, which only draws a dot, leaves it true;
     * erase sets it back.
     */
    private boolean mEmpty = true;
    private DisplayMetrics dm;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignatureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);

        mPaintPen = new Paint();
        mPaintPen.setAntiAlias(true);
        mPaintPen.setColor(color);
        mPaintPen.setStrokeWidth(5.0F);
        mPaintPen.setStrokeJoin(Paint.Join.ROUND);
        mPaintPen.setStrokeCap(Paint.Cap.ROUND);

        // NaN marks that no stroke is in progress; ACTION_DOWN sets real coordinates.
        currentY = Float.NaN;
        currentX = Float.NaN;
        mBorderWidth = 5.0F;
        mDash = 10.0F;
        mPaintBorder = new Paint();
        mPaintBorder.setColor(Color.BLACK);
        mPaintBorder.setStyle(Paint.Style.STROKE);
        mPaintBorder.setStrokeWidth(mBorderWidth);
        mPaintBorder.setAntiAlias(true);

        // Display metrics pick the screen size class used both for the dot on touch-down and by
        // normalizeWidth.
        dm = getResources().getDisplayMetrics();
    }

    private void addCasteljau(Casteljau casteljau, float widthStart, float widthEnd) {
        // The bitmap is created here with the view's current size only if none exists yet;
        // onSizeChanged normally supplies one first.
        if (mBitmap == null) {
            mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }

        casteljau.draw(mCanvas, mPaintPen, widthStart, widthEnd);
    }

    private void addPoint(Point point) {
        // Grows the crop box to the bounding box of all points inside the canvas; points outside
        // it, such as from a finger dragged off the view, are ignored for cropping but still added
        // and drawn.
        if ((point.getX() < mTopLeftCrop.getX()) && (point.getX() >= 0)) {
            mTopLeftCrop.setX(point.getX());
        }

        if ((point.getY() < mTopLeftCrop.getY()) && (point.getY() >= 0)) {
            mTopLeftCrop.setY(point.getY());
        }

        if ((point.getX() > mBottomRightCrop.getX()) && (point.getX() <= mCanvas.getWidth())) {
            mBottomRightCrop.setX(point.getX());
        }

        if ((point.getY() > mBottomRightCrop.getY()) && (point.getY() <= mCanvas.getHeight())) {
            mBottomRightCrop.setY(point.getY());
        }

        mPoints.add(point);
        drawPoints();
    }

    private void clear() {
        if (mCanvas == null) {
            return;
        }

        if (mEmpty) {
            mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            mEmpty = true;
            invalidate();
            return;
        }
    }

    public void setColor(int color) {
        this.color = color;
        mPaintPen.setColor(color);
    }

    public int getColor() {
        return color;
    }

    /**
     * Resets the whole drawing to transparent and needs a bitmap, which exists once onSizeChanged
     * has run; the point list needs no reset because it is already cleared at the end of each
     * stroke.
     */
    public void erase() {
        mBitmap.eraseColor(Color.TRANSPARENT);
        mEmpty = true;
        invalidate();

    }

    private void drawPoints() {
        // Draws at most one curve per call and needs four points starting at mIndex: with 7 points
        // and mIndex 0, points 0 to 3 are drawn and mIndex becomes 3, and a later call draws
        // points 3 to 6.
        if ((mPoints.size() >= 4) && (4 + mIndex <= mPoints.size())) {
            Point pointOne = mPoints.get(mIndex);
            Point pointTwo = mPoints.get(mIndex + 1);
            Point pointThree = mPoints.get(mIndex + 2);
            Point pointFour = mPoints.get(mIndex + 3);
            Casteljau casteljau = new Casteljau(pointOne, pointTwo, pointThree, pointFour);
            casteljau.setColor(Color.GREEN);

            // Width is 8 divided by the speed in pixels per millisecond between the curve's ends:
            // 40 px in 20 ms gives speed 2 and width 4, while 80 px in 10 ms gives width 1, which
            // normalizeWidth lifts to 3 on a normal screen.
            float nextWidth = normalizeWidth(8.0F / pointFour.velocityFrom(pointOne));

            addCasteljau(casteljau, mLastWidth, nextWidth);
            invalidate();

            mLastWidth = nextWidth;
            mIndex = mIndex + 3;
            mEmpty = false;
        }
    }

    // Whether nothing has been drawn yet
    public boolean isEmpty() {
        return mEmpty;
    }

    public Bitmap getBitmap() {
        return mBitmap;

    }

    public byte[] getBitmapByteArray() {
        ByteArrayOutputStream stream = null;

        try {
            stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 does not change the output.
            getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public Bitmap getBitmapBlack() {
        return Tint(getBitmap(), Color.BLACK);
    }

    public byte[] getBitmapByteArrayBlack() {
        ByteArrayOutputStream stream = null;
        Bitmap black = getBitmapBlack();

        try {
            stream = new ByteArrayOutputStream();

            black.compress(Bitmap.CompressFormat.PNG, 100, stream);

            return stream.toByteArray();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }

            // The tinted copy is only needed for compression, so it is recycled in finally to free
            // its pixel memory even if compression throws.
            black.recycle();
        }
    }

    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            // The bitmap already holds every finished curve and dot, so copying it is enough to
            // show the whole signature.
            canvas.drawBitmap(mBitmap, 0.0F, 0.0F, mPaintPen);
        }
    }

    @SuppressLint("DrawAllocation")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The crop box starts inverted, top-left at the far corner and bottom-right at the origin,
        // so the first point addPoint accepts sets all four edges; both objects are rebuilt on
        // every measure pass.
        mTopLeftCrop = new Point(width, height);
        mBottomRightCrop = new Point(0, 0);

        setMeasuredDimension(width, height);
    }

    // Recreates the drawing surface on resize, keeping the existing drawing
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Once a canvas exists, a resize while the device is in portrait keeps the old bitmap and
        // canvas unchanged.
        if (mCanvas != null) {
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                return;
            }
        }

        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(newBitmap);

        // Example with width 400, height 200 and mBorderWidth 5: perimeter = 2 * (600 - 10) =
        // 1180. Then 1180 / 40 = 29.5, which rounds to 30, and dashLength = 10 * 1180 / 1200 ≈
        // 9.83.
        float perimeter = 2 * ((mCanvas.getWidth() + mCanvas.getHeight() - 2 * mBorderWidth));
        float dashLength = (mDash * perimeter) / (Math.round(perimeter / (4 * mDash)) * (4 * mDash));

        float[] dashIntervals = new float[2];
        dashIntervals[0] = dashLength;
        dashIntervals[1] = dashLength;
        clear();
        // The old drawing is scaled to fill the new size, so the signature stretches or shrinks
        // with the view instead of being cut off.
        if (mBitmap != null) {
            Rect rect = new Rect(0, 0, mCanvas.getWidth(), mCanvas.getHeight());
            mCanvas.drawBitmap(mBitmap, null, rect, null);
        }
        mBitmap = newBitmap;

    }

    public boolean onTouchEvent(MotionEvent event) {
        // Masking with ACTION_MASK removes the pointer index, so the comparisons below see only
        // the action.
        int action = MotionEvent.ACTION_MASK & event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            currentX = event.getX();
            currentY = event.getY();
            // Small screens, under 330 by 490 pixels in either orientation, get a 3-pixel dot and
            // screens above 300 dpi an 8-pixel one; the pen then goes back to 5, the width the
            // constructor gives it.
            if (dm.heightPixels < 330 && dm.widthPixels < 490 || dm.heightPixels < 490 && dm.widthPixels < 330) {
                mPaintPen.setStrokeWidth(3.0F);
                mCanvas.drawPoint(currentX, currentY, mPaintPen);
                mPaintPen.setStrokeWidth(5.0F);
            } else if (dm.densityDpi > 300) {
                mPaintPen.setStrokeWidth(8.0F);
                mCanvas.drawPoint(currentX, currentY, mPaintPen);
                mPaintPen.setStrokeWidth(5.0F);
            } else {
                mCanvas.drawPoint(currentX, currentY, mPaintPen);
            }

            addPoint(new Point(currentX, currentY, event.getEventTime()));

            // Stops parent views such as scroll containers from taking over the gesture while a
            // stroke is drawn; it is released on UP or CANCEL.
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            currentY = Float.NaN;
            currentX = Float.NaN;

            getParent().requestDisallowInterceptTouchEvent(false);
        }

        // On every event one more curve is drawn if enough points are pending, before this event's
        // new samples are added.
        drawPoints();

        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            // Move events batch earlier samples; they are added oldest first, then the current
            // position, so the curve follows the whole path with its real timestamps.
            for (int history = 0; history < event.getHistorySize(); history++) {
                addPoint(new Point(
                        event.getHistoricalX(history),
                        event.getHistoricalY(history),
                        event.getHistoricalEventTime(history)));
            }

            addPoint(new Point(event.getX(), event.getY(), event.getEventTime()));
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A stroke that has drawn a curve ends with its last samples: on UP its last point is
            // repeated until they fill one more curve.
            while (action == MotionEvent.ACTION_UP && mIndex > 0 && (mPoints.size() - 1 - mIndex) % 3 != 0) {
                addPoint(mPoints.get(mPoints.size() - 1));
            }
            // Points are discarded at the end of each stroke, so a new stroke is never joined to
            // the previous one by a curve.
            mPoints.clear();
            mIndex = 0;
        }

        invalidate();
        // Returning true consumes ACTION_DOWN, which makes the view receive the rest of the
        // gesture.
        return true;
    }

    private Point getCropBottomRight() {
        return mBottomRightCrop;
    }

    private Point getCropTopLeft() {
        return mTopLeftCrop;
    }

    // Clamps the stroke width depending on screen size and density
    private float normalizeWidth(float width) {
        // Each size class has its own range, and a value above the top is set below it: on a
        // normal screen 6 becomes 4.5 and 1 becomes 3, while on a small screen 7 becomes 4 and
        // 0.05 becomes 0.1.
        if (dm.heightPixels < 330 && dm.widthPixels < 490 || dm.heightPixels < 490 && dm.widthPixels < 330) {
            if (width > 5.0F) {
                width = 4.0F;
            }
            if (width <= 0.1F) {
                width = 0.1F;
            }

        } else if (dm.densityDpi > 300) {
            if (width > 11.0F) {
                width = 10.0F;
            }
            if (width < 4.0F) {
                width = 5.0F;
            }
        } else {
            if (width > 5.5F) {
                width = 4.5F;
            }
            if (width < 2.0F) {
                width = 3.0F;
            }
        }
        return width;
    }

    /**
     * One cubic Bézier segment from startPoint to endPoint, bent by the two control points and
     * drawn as a run of dots.
     */
    private class Casteljau {
        private Point controlPointOne;
        private Point controlPointTwo;
        private int accuracyDraw;
        private Point endPoint;
        private int mColor;
        private Point startPoint;

        public Casteljau(Point pointStart, Point controlPointOne, Point controlPointTwo, Point pointEnd) {
            startPoint = pointStart;
            this.controlPointOne = controlPointOne;
            this.controlPointTwo = controlPointTwo;
            endPoint = pointEnd;
            // The step count is the control polygon's length cut to whole pixels, about one dot
            // per pixel of path: points 0, 3, 7 and 12 px apart on a line give 3 + 4 + 5 = 12
            // steps, and four equal points give 0, so nothing is drawn.
            accuracyDraw = (int) (pointStart.distanceTo(controlPointOne)
                    + controlPointOne.distanceTo(controlPointTwo)
                    + controlPointTwo.distanceTo(pointEnd));
        }

        public void draw(Canvas canvas, Paint paint, float startWidth, float endWidth) {
            float originalWidth = paint.getStrokeWidth();
            float widthDelta = endWidth - startWidth;

            // t runs from 0 up to but not including 1, so the end point is not drawn here; the
            // next curve's dot at t = 0 lands on it.
            for (int i = 0; i < accuracyDraw; i++) {
                float polynomT = ((float) i / accuracyDraw);
                float quadT = (float) Math.pow(polynomT, 2);
                float cubicT = (float) Math.pow(polynomT, 3);

                float polynomU = 1.0F - polynomT;
                float quadU = (float) Math.pow(polynomU, 2);
                float cubicU = (float) Math.pow(polynomU, 3);

                // Bernstein form of the cubic: the weights (1-t)^3, 3(1-t)^2 t, 3(1-t) t^2 and t^3
                // sum to 1.
                float x = cubicU * startPoint.x
                        + 3 * quadU * polynomT * getControlPointOne().x
                        + 3 * polynomU * quadT * getControlPointTwo().x
                        + cubicT * endPoint.x;

                float y = cubicU * startPoint.y
                        + 3 * quadU * polynomT * getControlPointOne().y
                        + 3 * polynomU * quadT * getControlPointTwo().y
                        + cubicT * endPoint.y;

                // Width moves from startWidth to endWidth along t cubed, so it stays near the
                // start for most of the curve; at t = 0.5 only one eighth of the change is
                // applied.
                paint.setStrokeWidth(startWidth + cubicT * widthDelta);
                canvas.drawPoint(x, y, paint);
            }

            // The paint is shared with the view, so its width is put back after the loop.
            paint.setStrokeWidth(originalWidth);
        }

        public int getColor() {
            return mColor;
        }

        public Point getControlPointOne() {
            return controlPointOne;
        }

        public Point getControlPointTwo() {
            return controlPointTwo;
        }

        public int getDrawSteps() {
            return accuracyDraw;
        }

        public Point getEndPoint() {
            return endPoint;
        }

        public Point getStartPoint() {
            return startPoint;
        }

        public void setColor(int color) {
            mColor = color;
        }

        public void setControlPointOne(Point point) {
            controlPointOne = point;
        }

        public void setControlPointTwo(Point point) {
            controlPointTwo = point;
        }

        public void setAccuracy(int accuracy) {
            accuracyDraw = accuracy;
        }

        public void setEndPoint(Point point) {
            endPoint = point;
        }

        public void setStartPoint(Point point) {
            startPoint = point;
        }

    }

    /**
     * A touch sample whose time is the MotionEvent time in milliseconds, which velocityFrom uses;
     * the two-argument constructor, used for the crop corners, leaves time at 0.
     */
    private class Point {
        float x;
        float y;
        private long time;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public Point(float x, float y, long time) {
            this.x = x;
            this.y = y;
            this.time = time;
        }

        protected float distanceTo(Point point) {
            float dx = x - point.getX();
            float dy = y - point.getY();
            return (float) Math.sqrt(dx * dx + dy * dy);
        }

        public long getTime() {
            return time;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public void setX(float x) {
            this.x = x;
        }

        public void setY(float y) {
            this.y = y;
        }

        public float velocityFrom(Point start) {
            // Pixels per millisecond between start and this sample, with start as the earlier
            // sample.
            return distanceTo(start) / (time - start.time);
        }
    }
}
