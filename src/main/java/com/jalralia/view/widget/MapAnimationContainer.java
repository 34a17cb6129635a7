/*
 * Slides two child zones, found by id after inflation, by scrolling their content with one
 * Scroller each. open scrolls the top zone by the header's height and the bottom zone by minus the
 * footer's height, and close scrolls both back to zero. computeScroll advances both scrollers on
 * each draw pass until they finish. Layout pins the top zone to the top edge and the bottom zone
 * to the bottom edge.
 */
package com.jalralia.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.jalralia.R;

public class MapAnimationContainer extends ViewGroup {
    private View header, footer;
    private View topZone, botZone;
    /**
     * Nothing here changes these offsets, so they stay 0 and onLayout puts the zones flush with
     * the container's edges.
     */
    private int topZoneTop = 0;
    private int botZoneBot = 0;
    private Scroller topScroller, botScroller;

    public MapAnimationContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        topScroller = new Scroller(context);
        botScroller = new Scroller(context);
    }

    public void open() {
        // A positive scroll offset moves the top zone's content up; the negative footer value
        // moves the bottom zone's content down.
        smoothScrollTo(topScroller, topZone, header.getHeight());
        smoothScrollTo(botScroller, botZone, -footer.getHeight());
    }

    public void close() {
        smoothScrollTo(topScroller, topZone, 0);
        smoothScrollTo(botScroller, botZone, 0);
    }

    void smoothScrollTo(Scroller scroller, View view, int y) {
        int sx = view.getScrollX();
        int sy = view.getScrollY();
        // Distance is measured from the current offset, so a second open starts no new animation.
        // With header 60 px and scroll 0, dy is 60 over 1000 ms.
        int dy = y - sy;
        if (dy != 0) {
            scroller.startScroll(sx, sy, 0, dy, 1000);
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        // | rather than ||: both scrollers step on every frame, whichever finishes first.
        if (this.computeScroll(topScroller, topZone)
                | this.computeScroll(botScroller, botZone)) {
            invalidate();
        }
    }

    /**
     * Returns true while the scroller still has a frame to apply, which makes computeScroll
     * request another draw.
     */
    public boolean computeScroll(Scroller scroller, View view) {
        boolean scrolling = false;
        if (!scroller.isFinished()) {
            if (scroller.computeScrollOffset()) {
                int oldX = view.getScrollX();
                int oldY = view.getScrollY();
                int x = scroller.getCurrX();
                int y = scroller.getCurrY();
                // Applies the new offset only when it differs from the current one.
                if (oldX != x || oldY != y) {
                    view.scrollTo(x, y);
                }

                Thread.yield();
                scrolling = true;
            }
        }

        return scrolling;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // onFinishInflate must run before open, close, measure or layout, since all of them use
        // these views.
        topZone = findViewById(R.id.topAnimationZone);
        botZone = findViewById(R.id.botAnimationZone);
        topZone.setDrawingCacheEnabled(true);
        botZone.setDrawingCacheEnabled(true);

        footer = findViewById(R.id.footer);
        header = findViewById(R.id.header);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes exactly the size given by the parent specs, then measures only the two zones.
        this.setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));

        this.measureChild(botZone, widthMeasureSpec, heightMeasureSpec);
        this.measureChild(topZone, widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        topZone.layout(0, topZoneTop, r - l, topZoneTop + topZone.getMeasuredHeight());
        // The bottom zone ends at the container height plus botZoneBot. With height 800 and a
        // measured height of 120, its top is 680 and its bottom is 800.
        botZone.layout(0, this.getHeight() + (botZoneBot - botZone.getMeasuredHeight()), r - l, this.getHeight() + botZoneBot);
    }
}
