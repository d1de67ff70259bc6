package com.hk.melretix.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * One step of the first-use guide: a shade of bgColor over the whole window with a clear hole
 * (circle or ellipse) over the target view, and the step's own view placed beside the target in
 * the given direction. show() puts it over the window, hide() takes it away.
 */
public class GuideView extends ViewGroup {

    /** Where the step's view goes, seen from the target. */
    public enum Direction {
        RIGHT_BOTTOM, LEFT_BOTTOM, BOTTOM
    }

    /** The hole's shape. */
    public enum MyShape {
        CIRCULAR, ELLIPSE
    }

    private final Context mContext;
    private View targetView;
    private View customGuideView;
    private Direction direction = Direction.BOTTOM;
    private MyShape shape = MyShape.CIRCULAR;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF hole = new RectF();

    private GuideView(Context context) {
        super(context);
        mContext = context;
        setWillNotDraw(false);
        // The shade takes every touch, so only the step's view can be used while it shows.
        setClickable(true);
    }

    public void show() {
        if (getParent() == null) {
            ((FrameLayout) ((Activity) mContext).getWindow().getDecorView()).addView(this,
                    new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void hide() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /** The target's bounds in this view's coordinates. */
    private void findHole() {
        int[] target = new int[2];
        int[] mine = new int[2];
        targetView.getLocationInWindow(target);
        getLocationInWindow(mine);
        float left = target[0] - mine[0];
        float top = target[1] - mine[1];
        hole.set(left, top, left + targetView.getWidth(), top + targetView.getHeight());
        if (shape == MyShape.CIRCULAR) {
            float r = Math.max(hole.width(), hole.height()) / 2;
            hole.set(hole.centerX() - r, hole.centerY() - r, hole.centerX() + r, hole.centerY() + r);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        customGuideView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        findHole();
        int w = customGuideView.getMeasuredWidth();
        int h = customGuideView.getMeasuredHeight();
        int left;
        if (direction == Direction.RIGHT_BOTTOM) {
            left = (int) hole.right;
        } else if (direction == Direction.LEFT_BOTTOM) {
            left = (int) hole.left - w;
        } else {
            left = (int) hole.centerX() - w / 2;
        }
        left = Math.max(0, Math.min(left, getWidth() - w));
        int top = Math.min((int) hole.bottom, getHeight() - h);
        customGuideView.layout(left, top, left + w, top + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        findHole();
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        path.addOval(hole, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }

    public static class Builder {
        private final GuideView guiderView;

        private Builder(Context context) {
            guiderView = new GuideView(context);
        }

        public static Builder newInstance(Context context) {
            return new Builder(context);
        }

        public Builder setTargetView(View target) {
            guiderView.targetView = target;
            return this;
        }

        public Builder setCustomGuideView(View view) {
            guiderView.customGuideView = view;
            return this;
        }

        public Builder setDirction(Direction dir) {
            guiderView.direction = dir;
            return this;
        }

        public Builder setShape(MyShape shape) {
            guiderView.shape = shape;
            return this;
        }

        public Builder setBgColor(int color) {
            guiderView.paint.setColor(color);
            return this;
        }

        public GuideView build() {
            guiderView.addView(guiderView.customGuideView);
            return guiderView;
        }
    }
}
