/*
 * Draws the 26 letters in equal vertical cells and maps a touch's y to a cell index. The index
 * kept in choose is highlighted by onDraw and reported through OnSlidingListener only when it
 * changes. Any action other than down or move clears it.
 */
package com.hk.valbevik.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * The A to Z bar beside the city list: touching or sliding over it tells the listener each letter
 * the finger reaches.
 */
public class MyLetterView extends View {

    public interface OnSlidingListener {
        void sliding(String letter);
    }

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private OnSlidingListener onSlidingListener;
    /**
     * -1 means no letter is highlighted; it is set back on up or cancel.
     */
    private int choose = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnSlidingListener(OnSlidingListener onSlidingListener) {
        this.onSlidingListener = onSlidingListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The baseline puts each letter's middle at its cell's middle, since ascent is negative;
        // with height 520 each cell is 20 and the letter at i 2 is centred at 50.
        float cell = getHeight() / (float) LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#2E8BE6") : Color.parseColor("#666666"));
            paint.setFakeBoldText(i == choose);
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + cell / 2 - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With height 520, y 130 gives 130 / 520 * 26 = 6.5, truncated to 6, "G"; the clamp keeps
        // a finger dragged above the top or below the bottom on "A" or "Z".
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Moves inside the same cell do not call the listener again.
                if (index != choose) {
                    choose = index;
                    if (onSlidingListener != null) {
                        onSlidingListener.sliding(LETTERS[index]);
                    }
                    invalidate();
                }
                break;
            default:
                choose = -1;
                invalidate();
                break;
        }
        // Returning true for every action keeps the move and up events coming after the down.
        return true;
    }
}
