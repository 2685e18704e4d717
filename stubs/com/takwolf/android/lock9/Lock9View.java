// Stand-in for the Lock9View of the lock9view library, which no registry serves here: 3 x 3 dots
// joined by a dragged touch; on release the callback gets the joined dots' numbers 1-9 in order.
// A layout attribute lineVisible="false" hides the joining lines.
package com.takwolf.android.lock9;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class Lock9View extends View {

    public interface CallBack {
        void onFinish(String code);
    }

    private final List<Integer> joined = new ArrayList<>();
    private final Paint nodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean lineVisible;
    private CallBack callBack;
    private float touchX, touchY;

    public Lock9View(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only a lineVisible flag with no namespace is read; line colour, line width and node look
        // are fixed in code, whereas the library's view takes them from its lock9_ layout
        // attributes.
        lineVisible = attrs == null || attrs.getAttributeBooleanValue(null, "lineVisible", true);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(8f);
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    private float centerX(int node) {
        return (node % 3 + 0.5f) * getWidth() / 3f;
    }

    private float centerY(int node) {
        return (node / 3 + 0.5f) * getHeight() / 3f;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 12f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                joined.clear();
                // fall through
            case MotionEvent.ACTION_MOVE:
                for (int node = 0; node < 9; node++) {
                    float dx = touchX - centerX(node), dy = touchY - centerY(node);
                    if (!joined.contains(node) && dx * dx + dy * dy <= 4 * radius() * radius()) {
                        joined.add(node);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                StringBuilder code = new StringBuilder();
                for (int node : joined) {
                    code.append(node + 1);
                }
                joined.clear();
                if (code.length() > 0 && callBack != null) {
                    callBack.onFinish(code.toString());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                joined.clear();
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (lineVisible) {
            for (int i = 0; i < joined.size(); i++) {
                float toX = i + 1 < joined.size() ? centerX(joined.get(i + 1)) : touchX;
                float toY = i + 1 < joined.size() ? centerY(joined.get(i + 1)) : touchY;
                canvas.drawLine(centerX(joined.get(i)), centerY(joined.get(i)), toX, toY, linePaint);
            }
        }
        for (int node = 0; node < 9; node++) {
            nodePaint.setColor(lineVisible && joined.contains(node) ? Color.YELLOW : Color.LTGRAY);
            canvas.drawCircle(centerX(node), centerY(node), radius(), nodePaint);
        }
    }
}
