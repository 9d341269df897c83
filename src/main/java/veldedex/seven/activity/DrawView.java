/*
 * Draws a dimmed mask around a square frame centered in the view and lets the user resize that
 * square by dragging. On the first draw it sizes the square from 250 dp and creates the four
 * corner points, wrapping each in a ColorBall that holds the same Point object. A move event
 * resizes the square through the balls, which changes the shared points, and the redraw then masks
 * everything outside their bounding box.
 */
package veldedex.seven.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import veldedex.seven.R;

import java.util.ArrayList;

public class DrawView extends View {

    Paint paint;
    Canvas canvas;
    Point[] points = new Point[4]; //座標陣列 存取四個頂點
    /**
     * Side of the square frame in dp; onDraw converts it to pixels with dpToPx before use.
     */
    final int zxing_framing_rect_width = 250;
    int laserWidth;
    int vWidth, vHeight, vCenterWidth, vCenterHeight;
    int groupId = -1;
    /**
     * One ball per corner, filled by initRectangle on the first draw; onTouchEvent reads entries 0
     * to 3 directly.
     */
    private ArrayList<ColorBall> colorballs = new ArrayList<ColorBall>();
    private int balID = 0;


    public DrawView(Context context) {
        super(context);
        paint = new Paint();
        // 在構造方法裡面記得取得焦點 setFocusable(true) 要不然無法觸發 onTouchEvent();
        setFocusable(true);
        canvas = new Canvas();
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        setFocusable(true);
        canvas = new Canvas();
    }

    public DrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // points[3] is assigned last in initRectangle, so null here means the frame is not laid
        // out yet. This branch runs once and uses the view size at that draw. Example: a 1080×1920
        // view at density 3 gives laserWidth 750 and top-left corner (165, 585).
        if (points[3] == null) {
            vWidth = this.getWidth();
            vHeight = this.getHeight();
            vCenterWidth = vWidth / 2;
            vCenterHeight = vHeight / 2;
            laserWidth = dpToPx(zxing_framing_rect_width);
            /** 設定點的座標 */
            initRectangle(vCenterWidth - laserWidth / 2, vCenterHeight - laserWidth / 2);
        }


        // After a drag the balls no longer match their original corners, so the bounding box is
        // found by min and max over all four points; topX and bottomX hold y values.
        int leftX = points[0].x;
        int topX = points[0].y;
        int rightX = points[0].x;
        int bottomX = points[0].y;

        for (int i = 1; i < points.length; i++) {
            if (leftX > points[i].x)
                leftX = points[i].x;
            if (topX > points[i].y)
                topX = points[i].y;
            if (rightX < points[i].x)
                rightX = points[i].x;
            if (bottomX < points[i].y)
                bottomX = points[i].y;
        }

        /** 畫線 */
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.FILL);
        // Fills with the mask color; the stroke width of 0 set next replaces the 5 above.
        paint.setColor(ContextCompat.getColor(this.getContext(), R.color.qrcode_scan_mask_bg));
        paint.setStrokeWidth(0);
        /** 畫框外的遮罩矩形 */
        canvas.drawRect(0, 0, vWidth, topX, paint);
        canvas.drawRect(0, topX, leftX, bottomX, paint);
        canvas.drawRect(rightX, topX, vWidth, bottomX, paint);
        canvas.drawRect(0, bottomX, vWidth, vHeight, paint);

    }



    /** 初始化各座標點的座标 */
    private void initRectangle(int X, int Y) {
        // Corners go top-left, bottom-left, bottom-right, top-right, each laserWidth apart.
        points[0] = new Point();
        points[0].x = X;
        points[0].y = Y;

        points[1] = new Point();
        points[1].x = X;
        points[1].y = laserWidth + Y;

        points[2] = new Point();
        points[2].x = laserWidth + X;
        points[2].y = laserWidth + Y;

        points[3] = new Point();
        points[3].x = laserWidth + X;
        points[3].y = Y;

        balID = 2;
        groupId = 1;
        // Each ball keeps a reference to its Point, so moving a ball changes the array that onDraw
        // reads.
        for (Point point : points) {
            colorballs.add(new ColorBall(getContext(), R.drawable.ic_circle, point));
        }
    }

    /**
     * Uses the system display density, not this view's context, and the cast truncates, so 250 dp
     * at density 2.625 gives 656.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /** 拖動時更新各點的座標 */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int eventAction = event.getAction();

        int X = (int) event.getX();
        int Y = (int) event.getY();

        switch (eventAction) {

            case MotionEvent.ACTION_MOVE:
                // The new half-side is the mean of the touch's horizontal and vertical distances
                // from the center, so the frame stays a centered square wherever the finger is.
                // Example: center (540, 960) and touch (740, 1060) give 200 and 100, half-side
                // 150, corners (390, 810) to (690, 1110). A touch at the center gives 0.
                int iDiffX = Math.abs(X - vCenterWidth);
                int iDiffY = Math.abs(Y - vCenterHeight);
                int iDiff = (iDiffX + iDiffY) / 2;
                colorballs.get(0).setX(vCenterWidth - iDiff);
                colorballs.get(0).setY(vCenterHeight - iDiff);

                colorballs.get(1).setX(vCenterWidth + iDiff);
                colorballs.get(1).setY(vCenterHeight - iDiff);

                colorballs.get(2).setX(vCenterWidth + iDiff);
                colorballs.get(2).setY(vCenterHeight + iDiff);

                colorballs.get(3).setX(vCenterWidth - iDiff);
                colorballs.get(3).setY(vCenterHeight + iDiff);
                break;
        }

        // 重绘
        invalidate();
        // Every event triggers a redraw, and returning true keeps the gesture's later events
        // coming to this view.
        return true;
    }


    /**
     * Wraps a bitmap and a Point; the x and y getters and setters go straight to that Point.
     */
    public static class ColorBall {
        Bitmap bitmap;
        Context mContext;
        Point point;
        /**
         * Static and never reset, so ids keep rising across all balls created in the process.
         */
        static int count = 0;
        int id;

        public ColorBall(Context context, int resourceId, Point point) {
            id = count++;
            bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            mContext = context;
            this.point = point;
        }

        public int getWidthOfBall() {
            return bitmap.getWidth();
        }

        public int getHeightOfBall() {
            return bitmap.getHeight();
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public int getX() {
            return point.x;
        }

        public int getY() {
            return point.y;
        }

        public int getID() {
            return id;
        }

        public void setX(int X) {
            point.x = X;
        }

        public void setY(int Y) {
            point.y = Y;
        }
    }
}
