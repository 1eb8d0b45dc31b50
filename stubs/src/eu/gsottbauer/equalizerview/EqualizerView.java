// Stand-in for the EqualizerView library, which no registry serves: three bars that rise and
// fall while animating, stand still once stopped.
package eu.gsottbauer.equalizerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class EqualizerView extends View {
    private final Paint paint = new Paint();
    private boolean animating;
    private int duration = 1000;

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFF6F00);
    }

    public void setAnimationDuration(int duration) {
        this.duration = duration;
    }

    public void animateBars() {
        animating = true;
        invalidate();
    }

    public void stopBars() {
        animating = false;
        invalidate();
    }

    public boolean isAnimating() {
        return animating;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float bar = getWidth() / 5f;
        for (int i = 0; i < 3; i++) {
            double phase = animating ? 2 * Math.PI * (SystemClock.uptimeMillis() % duration) / duration + i * 2.1 : 0;
            float height = getHeight() * (0.55f + 0.45f * (float) Math.sin(phase));
            canvas.drawRect(bar * 2 * i, getHeight() - height, bar * (2 * i + 1), getHeight(), paint);
        }
        if (animating) postInvalidateOnAnimation();
    }
}
