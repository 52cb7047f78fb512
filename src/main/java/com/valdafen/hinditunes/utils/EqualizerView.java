package com.valdafen.hinditunes.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.valdafen.hinditunes.R;

/**
 * Three bars that move up and down, shown beside the station or file that plays.
 */
public class EqualizerView extends View {

    private final Paint paint = new Paint();
    private boolean animating;

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    /** Sets the bars moving; they move while the view is shown. */
    public void animateBars() {
        animating = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = getWidth() / 5f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            // each bar swings at its own pace between a fifth and the whole height
            double phase = animating ? time / (120.0 + 50 * i) : i;
            float level = (float) (0.6 + 0.4 * Math.sin(phase));
            canvas.drawRect(2 * i * barWidth, getHeight() * (1 - level), (2 * i + 1) * barWidth, getHeight(), paint);
        }
        if (animating && getVisibility() == VISIBLE)
            postInvalidateDelayed(80);
    }
}
