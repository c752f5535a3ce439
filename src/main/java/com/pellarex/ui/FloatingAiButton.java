/*
 * Draws a round "AI" button that the user can drag around inside its parent view or tap to open
 * ChatActivity. ACTION_DOWN records the start point and the offset between the view and the
 * finger. ACTION_MOVE only starts moving the view once the finger passes a small threshold, then
 * clamps the view to the parent and dims it near any edge. ACTION_UP either launches the chat (a
 * tap) or calls snapToEdgeIfNeeded to tuck the view partly off-screen (a drag). The touch fields
 * are shared across these events and hold meaningful values only after an ACTION_DOWN.
 */
package com.pellarex.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * Custom Floating AI button:
 * - Drag to any part of the screen (including edges)
 * - Tap to open ChatActivity
 * - When dragged near an edge it turns translucent; when released there it
 *   slides partly off-screen into translucent "peeking" mode - still visible
 *   but not obstructive.
 */
public class FloatingAiButton extends View {

    /**
     * Measured in raw pixels, not dp, because it is compared directly with raw touch-coordinate
     * differences along either axis.
     */
    private static final float DRAG_THRESHOLD = 10f;
    /**
     * Converted to pixels by multiplying by display density wherever it is used; at density 2.0
     * the edge band is 80px wide.
     */
    private static final int EDGE_HIDE_THRESHOLD = 40; // dp

    /**
     * Offset from the finger's raw position to the view's position, so that raw + offset keeps the
     * grabbed point under the finger while dragging.
     */
    private float dX, dY;
    private float startRawX, startRawY;
    private boolean isDragging = false;
    private boolean isHidden = false;
    private Paint bgPaint;
    private Paint textPaint;
    /**
     * Time of the last tap that launched the chat, used to ignore repeat taps within 500ms.
     */
    private long lastClickTime = 0;

    public FloatingAiButton(Context context) {
        super(context);
        init();
    }

    public FloatingAiButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(Color.parseColor("#4F8EF7"));
        bgPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(22f);
        textPaint.setTextAlign(Paint.Align.CENTER);

        setElevation(12f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Using half of the smaller side keeps the circle inside a view that is not square.
        float r = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, r, bgPaint);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Shifts the baseline so the glyphs sit centred on cy; with ascent -20 and descent 5 the
        // baseline is cy + 7.5.
        float textY = cy - (fm.ascent + fm.descent) / 2f;
        canvas.drawText("AI", cx, textY, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ViewGroup parent = (ViewGroup) getParent();
        // Without a parent there are no bounds to clamp or snap against, so default handling is
        // used.
        if (parent == null) return super.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dX = getX() - event.getRawX();
                dY = getY() - event.getRawY();
                startRawX = event.getRawX();
                startRawY = event.getRawY();
                // Every gesture starts out as a tap until the movement check says otherwise.
                isDragging = false;
                // The view must consume ACTION_DOWN to receive the MOVE and UP events of the same
                // gesture.
                return true;

            case MotionEvent.ACTION_MOVE:
                float moveX = Math.abs(event.getRawX() - startRawX);
                float moveY = Math.abs(event.getRawY() - startRawY);
                // Distance is measured from the gesture's start, not from the previous move, so
                // slow drift adds up; once the flag is set it stays set until the next
                // ACTION_DOWN.
                if (moveX > DRAG_THRESHOLD || moveY > DRAG_THRESHOLD) {
                    isDragging = true;
                }
                if (isDragging) {
                    float newX = event.getRawX() + dX;
                    float newY = event.getRawY() + dY;

                    // Clamp to parent bounds
                    newX = Math.max(0, Math.min(newX, parent.getWidth() - getWidth()));
                    // If the view is larger than the parent, the upper bound goes negative and
                    // Math.max pins the position to 0.
                    newY = Math.max(0, Math.min(newY, parent.getHeight() - getHeight()));

                    setX(newX);
                    setY(newY);

                    // Check if near edge -> peek mode
                    float edgePx = getResources().getDisplayMetrics().density * EDGE_HIDE_THRESHOLD;
                    // The tests use the same bounds as the clamp; in a 1080px parent with a 160px
                    // view and an 80px band, nearRight is true for x above 840.
                    boolean nearLeft = newX < edgePx;
                    boolean nearRight = newX > parent.getWidth() - getWidth() - edgePx;
                    boolean nearTop = newY < edgePx;
                    boolean nearBottom = newY > parent.getHeight() - getHeight() - edgePx;

                    // Alpha is recomputed on every move, so dragging back out of the edge band
                    // restores full opacity.
                    if (nearLeft || nearRight || nearTop || nearBottom) {
                        setAlpha(0.25f);
                        isHidden = true;
                    } else {
                        setAlpha(1f);
                        isHidden = false;
                    }
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (!isDragging) {
                    // Tap: open chat
                    long now = System.currentTimeMillis();
                    // Taps within 500ms of the last launched tap are ignored, so a double tap does
                    // not open two chat screens.
                    if (now - lastClickTime > 500) {
                        lastClickTime = now;
                        Context ctx = getContext();
                        Intent intent = new Intent(ctx, ChatActivity.class);
                        intent.putExtra("pet_id", -1);
                        // Lets startActivity work even when getContext() is not an Activity
                        // context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                    }
                } else {
                    // Snap to the nearest edges, if near any
                    snapToEdgeIfNeeded(parent);
                }
                return true;
        }
        // ACTION_CANCEL and any other action fall through to default handling, without a launch or
        // a snap.
        return super.onTouchEvent(event);
    }

    /**
     * Each axis is checked on its own, so a corner release snaps on both axes. A snapped view
     * keeps 40% of its size on screen: with a 160px view in a 1080px parent, the left target is
     * -96 and the right target is 1016, leaving 64px visible.
     */
    private void snapToEdgeIfNeeded(ViewGroup parent) {
        float edgePx = getResources().getDisplayMetrics().density * EDGE_HIDE_THRESHOLD;
        float x = getX();
        float y = getY();
        float targetX = x;
        float targetY = y;
        boolean snap = false;

        if (x < edgePx) {
            targetX = -getWidth() * 0.6f;
            snap = true;
        } else if (x > parent.getWidth() - getWidth() - edgePx) {
            targetX = parent.getWidth() - getWidth() * 0.4f;
            snap = true;
        }
        if (y < edgePx) {
            targetY = -getHeight() * 0.6f;
            snap = true;
        } else if (y > parent.getHeight() - getHeight() - edgePx) {
            targetY = parent.getHeight() - getHeight() * 0.4f;
            snap = true;
        }

        if (snap) {
            // Animates to the target and fades to 0.3 alpha, slightly more opaque than the 0.25
            // used while dragging near an edge.
            animate().x(targetX).y(targetY).alpha(0.3f).setDuration(250).setInterpolator(new DecelerateInterpolator()).start();
            isHidden = true;
        } else {
            setAlpha(1f);
            isHidden = false;
        }
    }
}
