// Stand-in for the StateProgressBar of the stateprogressbar library, which no registry serves
// here: three numbered states in a row, those reached filled and the current one drawn larger.
package com.kofigyan.stateprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class StateProgressBar extends View {

    /**
     * Only three states exist here, while the library's StateNumber runs from ONE to FIVE and the
     * count it shows comes from setMaxStateNumber.
     */
    public enum StateNumber {ONE, TWO, THREE}

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private StateNumber current = StateNumber.ONE;

    public StateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentStateNumber(StateNumber state) {
        current = state;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = StateNumber.values().length;
        float step = getWidth() / (float) count, cy = getHeight() / 2f;
        float r = Math.min(step, getHeight()) / 4f;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(r);
        for (int i = 0; i < count; i++) {
            float cx = step * (i + 0.5f);
            boolean reached = i <= current.ordinal();
            paint.setColor(reached ? Color.YELLOW : Color.LTGRAY);
            canvas.drawCircle(cx, cy, i == current.ordinal() ? r * 1.3f : r, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(String.valueOf(i + 1), cx, cy + r / 3f, paint);
        }
    }
}
