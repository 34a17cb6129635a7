/*
 * Puts a menu pane over a full-size content frame and slides the pane sideways by scrolling it.
 * The pane counts as closed when its horizontal scroll equals the menu content's measured width,
 * and as open at scroll 0. open, close and toggle start Scroller animations, and computeScroll
 * plays them back. Drags are detected in onInterceptTouchEvent and followed in onTouchEvent, and
 * the two share the outer isDragging flag. setMenu must be called before the first layout, because
 * onLayout reads the menu content's width.
 */
package com.jalralia.view.slidemenu;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.jalralia.view.widget.SoftKeyboardUtil;

public class StaticSlidingMenu extends FrameLayout {

	/**
	 * Added after contentView, so it is drawn above the content.
	 */
	private SlidePane menuView;
	private FrameLayout contentView;
	private Scroller scroller;
	private View menuContent;
	/**
	 * Scroll offset of the closed position, refreshed on every changed layout.
	 */
	private int menuContentWidth;
	private int touchSlop;
	/**
	 * Set by either touch handler once a leftward move passes touchSlop, and cleared only on
	 * ACTION_UP or ACTION_CANCEL while the pane is open.
	 */
	private boolean isDragging;

	/* constant */

	private static final int MAX_SETTLE_DURATION = 600; // ms

	/* ******* */
	/* * API * */
	/* ******* */

	public StaticSlidingMenu(Context context) {
		super(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();

		contentView = new FrameLayout(context);

		menuView = new SlidePane(context);

		scroller = new Scroller(context);

		addView(contentView);
		addView(menuView);
	}

	public void setContent(View view) {
		contentView.removeAllViews();
		contentView.addView(view);
		// Animates the pane shut so that the new content is shown uncovered.
		menuView.close(true);
	}

	public void setMenu(int layoutResId) {
		setMenu(View.inflate(getContext(), layoutResId, null));
	}

	public void setMenu(View view) {
		menuContent = view;
		menuView.removeAllViews();
		menuView.addView(view, new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			// Throws if no menu has been set yet, since menuContent is still null.
			menuContentWidth = menuContent.getWidth();

			if (menuView.isClosed()) {
				// Snaps to the new closed offset when the menu width changes, so a closed pane
				// stays fully hidden.
				menuView.close(false);
			}
		}
	}

	public void toggle() {
		if (menuView.isClosed()) {
			// The context must be an Activity or this cast throws.
			SoftKeyboardUtil.close((Activity) getContext());
			menuView.open(true);
		} else {
			menuView.close(true);
		}
	}

	public boolean isOpen() {
		return !menuView.isClosed();
	}

	/* ***************************************************** */
	/* * C L A S S : S L I D I N G P A N E                 * */
	/* ***************************************************** */
	/* also it's content depends on Sliding menu class :( */

	private class SlidePane extends FrameLayout {

		private double xDown;
		private VelocityTracker vt;
		private int scrollDown;

		/* state */

		private boolean isClosed = true;

		private boolean isClosed() {
			return isClosed;
		}

		/* ******* */
		/* API */
		/* ******* */

		public SlidePane(Context context) {
			super(context);
		}

		public void open(boolean smooth) {
			// Only a fully closed pane opens; one still part-way through an animation is left
			// alone.
			if (getScrollX() == menuContentWidth) {
				if (smooth) {
					smoothScrollTo(0, 0, 0);
				} else {
					scrollTo(0, 0);
				}
			}
		}

		public void close(boolean smooth) {
			if (getScrollX() != menuContentWidth) {
				if (smooth) {
					smoothScrollTo(menuContentWidth, 0, 0);
				} else {
					scrollTo(menuContentWidth, 0);
				}
			}
		}

		/* ************** */
		/* OVERRIDE */
		/* ************** */

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {

			final int action = ev.getAction();

			switch (action & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_MOVE:

				double xMove = ev.getX();
				final double dx = xDown - xMove;
				// Only a leftward finger move counts, because dx is positive when the finger has
				// moved left of where it went down.
				if (dx > touchSlop) {
					isDragging = true;
				}
				break;

			case MotionEvent.ACTION_DOWN:

				// Saving the scroll at touch-down lets onTouchEvent move the pane relative to
				// where the drag began.
				scrollDown = getScrollX();
				xDown = ev.getX();
				break;

			}

			return isDragging;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			final int action = ev.getAction();

			if (vt == null) {
				vt = VelocityTracker.obtain();
			}
			vt.addMovement(ev);

			// Touches are consumed only while the pane is open; when closed it returns false so
			// they reach the content below.
			if (!isClosed()) {
				switch (action & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_DOWN:
					break;

				case MotionEvent.ACTION_MOVE:
					double xMove = ev.getX();
					final double dx = xDown - xMove;

					if (isDragging) {
						// Follows the finger and clamps at 0. For example, with scrollDown 0 and
						// the finger 80px left of xDown, the scroll becomes 80.
						scrollTo(Math.max(0, scrollDown
								- (int) (ev.getX() - xDown)), 0);
						break;
					} else if (dx > touchSlop) {
						isDragging = true;
					}
					break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:

					if (isDragging) {
						isDragging = false;
						// The velocity is in pixels per 100 ms, so -100 means a leftward fling of
						// 1000 px/s.
						vt.computeCurrentVelocity(100);
						// Closes past the halfway point or on a fast leftward fling. For example,
						// with width 300 and scroll 160 > 150, the pane closes.
						if (getScrollX() > menuContentWidth / 2
								|| vt.getXVelocity() < -100) {
							smoothScrollTo(menuContentWidth, 0,
									(int) vt.getXVelocity());
						} else {
							smoothScrollTo(0, 0, (int) vt.getXVelocity());
						}

					} else {

						// A tap to the right of the menu, on the uncovered content, closes the
						// pane.
						if (xDown > menuContentWidth) {
							smoothScrollTo(menuContentWidth, 0,
									(int) vt.getXVelocity());
						}
					}

					break;
				}

				return true;
			}

			return false;
		}

		/* ************ */
		/* INTERNAL */
		/* ************ */

		void smoothScrollTo(int x, int y, int velocity) {

			int sx = getScrollX();
			int sy = getScrollY();
			int dx = x - sx;
			int dy = y - sy;

			if (dx == 0 && dy == 0) {
				return;
			}

			// "halfWidth" is half the menu width and quarterWidth a quarter; the ratio is capped at 1.
			final int halfWidth = menuContentWidth / 2;
			final int quarterWidth = halfWidth / 2;
			// Duration grows with a sine-eased distance. For width 400 and dx 400, the ratio is 1,
			// sin(0.5·0.15π)≈0.233, and distance≈123.
			final float distanceRatio = Math.min(1f, 1.0f
					* Math.abs(dx)
					/ halfWidth);
			final float distanceInfluenceForSnapDuration = distanceRatio - 0.5f;

			final float distance = quarterWidth + quarterWidth
					* (float) Math.sin((float) (distanceInfluenceForSnapDuration
							* (0.15f * Math.PI)));

			int duration;
			velocity = Math.abs(velocity);
			if (velocity > 0) {
				// For example, distance 123 at velocity 1000 gives 4·123 = 492 ms. Slow velocities
				// hit the 600 ms cap below.
				duration = 4 * Math.round(1000 * Math.abs(distance / velocity));
			} else {
				final float pageDelta = (float) Math.abs(dx) / halfWidth;
				int pageDuration = (int) (100 * (pageDelta + 1));
				// With no velocity, as in open and close, every animation lasts the full 600 ms.
				duration = MAX_SETTLE_DURATION;
			}
			duration = Math.min(duration, MAX_SETTLE_DURATION);

			// **************************************************
			// SHUT UP and GENTLY SCROLL !
			scroller.startScroll(sx, sy, dx, dy, duration);
			// Triggers a redraw so that computeScroll starts stepping the scroller.
			invalidate();
		}

		@Override
		public void computeScroll() {
			if (!scroller.isFinished()) {
				if (scroller.computeScrollOffset()) {
					int oldX = getScrollX();
					int oldY = getScrollY();
					int x = scroller.getCurrX();
					int y = scroller.getCurrY();

					if (oldX != x || oldY != y) {
						scrollTo(x, y);
					}
					
					// Keeps requesting frames until the scroller reports it has finished.
					invalidate();
				}
			}

			if (scroller.isFinished()) {
				// isClosed changes only here, and only once an animation or jump has settled.
				isClosed = getScrollX() == menuContentWidth;
			}
		}
	}

}
