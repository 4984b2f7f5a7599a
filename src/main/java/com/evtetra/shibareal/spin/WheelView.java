/*
 * Draws a wheel of coloured, labelled slices under a fixed top pointer and spins it to a chosen
 * slice. startWheelWithTargetIndex animates the view's own rotation for four seconds with
 * deceleration, then passes the index to the listener. onDraw draws the slices in the rotating
 * frame but counter-rotates the pointer so it stays still.
 */
package com.evtetra.shibareal.spin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {

    public interface LuckyRoundItemSelectedListener {
        void LuckyRoundItemSelected(int index);
    }

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Path pointer = new Path();
    private List<SpinItem> items = new ArrayList<>();
    /**
     * Extra whole turns added before the final partial turn; zero makes the wheel take the
     * shortest forward path to the target.
     */
    private int round;
    private LuckyRoundItemSelectedListener listener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(0xff3e2723);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        pointerPaint.setColor(0xff3e2723);
    }

    public void setData(List<SpinItem> items) {
        this.items = items;
        invalidate();
    }

    public void setRound(int round) {
        this.round = round;
    }

    public void setLuckyRoundItemSelectedListener(LuckyRoundItemSelectedListener listener) {
        this.listener = listener;
    }

    // Rotation R (clockwise) puts slice floor(((360 - R mod 360) mod 360) * n / 360) + 1 under the pointer; stops at R = 360 - (index - 0.5) * 360 / n (mod 360).
    public void startWheelWithTargetIndex(final int index) {
        float sweep = 360f / items.size();
        float from = getRotation() % 360f;
        // Java's % keeps the sign, so a negative rotation such as -30 becomes 330 here.
        if (from < 0) from += 360f;
        float target = 360f - (index - 0.5f) * sweep;
        // Worked example, n = 8 and index 3: sweep 45 and target 247.5; from 30 gives delta 217.5,
        // and round 5 ends at 2047.5, which is 247.5 mod 360, so slice 3 sits under the pointer.
        // delta is always in [0, 360), so the wheel only turns forward.
        float delta = ((target - from) % 360f + 360f) % 360f;
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, View.ROTATION, from, from + round * 360f + delta);
        animator.setDuration(4000);
        animator.setInterpolator(new DecelerateInterpolator(2f));
        // Rotation is a view property applied without calling onDraw, so without this the
        // pointer's counter-rotation would stay at the starting angle.
        animator.addUpdateListener(a -> invalidate());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Fires after a cancel too, and reports the requested index rather than one read
                // back from the angle.
                if (listener != null) listener.LuckyRoundItemSelected(index);
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = items.size();
        if (n == 0) return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = Math.min(cx, cy) * 0.95f;
        float sweep = 360f / n;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        textPaint.setTextSize(r * 0.12f);
        for (int i = 0; i < n; i++) {
            // Canvas angle 0 is 3 o'clock, so -90 is the pointer's direction (top).
            slicePaint.setColor(items.get(i).color);
            canvas.drawArc(oval, -90f + i * sweep, sweep, true, slicePaint);
            canvas.save();
            // Rotating by the slice's mid angle and drawing at the top puts each label in the
            // middle of its slice, three quarters of the way out.
            canvas.rotate((i + 0.5f) * sweep, cx, cy);
            canvas.drawText(items.get(i).text, cx, cy - r * 0.75f, textPaint);
            canvas.restore();
        }
        // Undo the view's rotation so the pointer stays fixed at the top of the screen.
        canvas.save();
        canvas.rotate(-getRotation(), cx, cy);
        pointer.reset();
        pointer.moveTo(cx - r * 0.08f, cy - r);
        pointer.lineTo(cx + r * 0.08f, cy - r);
        pointer.lineTo(cx, cy - r * 0.82f);
        pointer.close();
        canvas.drawPath(pointer, pointerPaint);
        canvas.restore();
    }
}
