/*
 * Draws one cell of a line chart: a sloped segment from the previous cell's point to this one,
 * another on to the next cell's point, and a vertical drop from this point to the bottom.
 * preValue, curValue and nextValue are y coordinates in pixels, and -1 means there is no neighbour
 * on that side. Each point sits at the horizontal centre of its cell. The sloped segments start or
 * end half a cell outside this view, so each one aims at the neighbouring cell's centre. setData
 * stores the three values and requests a redraw.
 */
package com.hk.melretix.view.RecyclerView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.hk.melretix.R;
import com.hk.melretix.util.HLog;

public class StudyLineView extends View {
    protected Context context;
    protected Paint zLinePaint;//折线
    protected Paint vLinePaint;//竖线
    protected Paint dotPaint;//圆点
    protected int lineWidth = LINEWIDTH;//折线宽度
    protected int lineColor = LINECOLOR;//折线颜色
    /**
     * Refreshed from getWidth/getHeight on every draw; -1 only before the first draw.
     */
    protected int height = -1;//画布高
    protected int width = -1;//画布宽
    protected int marginTop = 0;//顶部留白高度

    /**
     * -1 marks a missing neighbour and skips that segment.
     */
    protected int preValue = -1;//前驱节点
    protected int curValue = -1;//当前节点
    protected int nextValue = -1;//后继节点

    protected static final String TAG = "StudyLineView";
    protected static final int LINECOLOR = Color.BLUE;
    protected static final int LINEWIDTH = 1;

    public StudyLineView(Context context) {
        super(context);
        init(context, null);
    }

    public StudyLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        this.context = context;
        initPaints();
    }

    protected void initPaints() {
        zLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        zLinePaint.setStyle(Paint.Style.FILL);
        zLinePaint.setStrokeWidth(lineWidth);//宽度
        zLinePaint.setColor(lineColor);//线颜色

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(lineColor);//点颜色

        vLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        vLinePaint.setStyle(Paint.Style.STROKE);//空心
        vLinePaint.setStrokeWidth(lineWidth);
        vLinePaint.setColor(ContextCompat.getColor(context, R.color.gray_9));
        // This call replaces the lineWidth stroke set two lines above, so the vertical line is
        // always 1 dp wide.
        vLinePaint.setStrokeWidth(PxUtil.dp2px(1));
    }

    /**
     * Updates the paints in place; the change shows on the next draw, since this method does not
     * call invalidate itself.
     */
    public void setLineParams(int lw, int lc, int mt) {
        lineWidth = lw;
        lineColor = lc;
        zLinePaint.setStrokeWidth(lineWidth);//宽度
        zLinePaint.setColor(lineColor);//线颜色
        dotPaint.setColor(lineColor);//点颜色
        this.marginTop = mt;
    }

    /**
     * Calls invalidate so a view reused for a new data point redraws with the new values.
     */
    public void setData(int preValue, int curValue, int nextValue) {
        this.preValue = preValue;
        this.curValue = curValue;
        this.nextValue = nextValue;
        invalidate();
    }

    /**
     * 绘制折线和竖线
     *
     * @param canvas 画布
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        width = getWidth();
        height = getHeight();
        int divider = PxUtil.dp2px(3);
        int startX;//起始点x
        int startY;//起始点y
        int endX;//终点x
        int endY;//终点y
        // Every y is shifted down by this 3 dp radius, so a value of 0 sits 3 dp below the top.
        int dotRadiu = divider;//小圆点半径
        if (preValue != -1) {
            // For example, with a 100 px cell the segment runs from x = -50 to 50, the previous
            // cell's centre to this one's.
            startX = -width / 2;
            endX = width / 2;
            startY = (preValue + curValue) / 2 + dotRadiu;
            endY = curValue  + dotRadiu;
            canvas.drawLine(startX, preValue + dotRadiu, endX, endY, zLinePaint);//折线
            HLog.v("WeatherView", "onDraw", "startY=" + startY + "  ,curValue=" + curValue);
        }
        // Mirrors the segment above, running from this centre to the next cell's centre at 1.5 *
        // width.
        if (nextValue != -1) {
            startX = width / 2;
            endX = width + width / 2;
            endY = (nextValue + curValue) / 2 + dotRadiu;
            canvas.drawLine(startX, curValue + dotRadiu, endX, nextValue  + dotRadiu, zLinePaint);//折线
            HLog.v("WeatherView", "onDraw", "curValue=" + curValue + "  ,endY=" + endY);
        }


        //在坐标点绘制竖线
        canvas.drawLine(width / 2, curValue + dotRadiu, width / 2, height - dotRadiu, vLinePaint);
    }
}
