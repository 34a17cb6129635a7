/*
 * Shows a horizontal carousel of adapter-supplied pages, which can optionally wrap, using a fixed
 * ring of seven child views laid side by side. dataIndicies maps each child slot to the data index
 * it displays. When scrolling carries the viewport centre past slot 5 or slot 1, scrollTo jumps
 * the scroll four slots back or forward, and shuffleDataIndicies rebinds the data so the picture
 * on screen does not change. Touch events drag the scroll directly; on release, snapToChild starts
 * a Scroller animation that computeScroll replays as offsets from startFlingScrollPos. Nothing is
 * laid out and no touches are handled until setAdapter has been called.
 */
package com.jalralia.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

public class CarouselView extends FrameLayout {
	
	
	/**
	 * The horizontal margin is taken from both sides to give viewPortWidth, the width every child
	 * gets; pageGap is the space between consecutive children, and the vertical margin trims each
	 * child's top and bottom.
	 */
	private int viewPortHorizontalMargin;
	private int viewPortVerticalMargin;
	private int pageGap;
	
	private CarouselAdapter adapter;
	
	/**
	 * Snapshot taken when a drag or tap begins: the centred child, its data index, the touch x,
	 * and the scroll x that MOVE events are offset from.
	 */
	private int startDragDataIndex;
	private View startDragView;
	private float startTouchPos;
	private int startDragScrollPos;
	/**
	 * Scroll x when the current snap animation began; computeScroll adds the Scroller's offset to
	 * it, and scrollTo shifts it on each wrap jump so the animation carries on from the rebased
	 * position.
	 */
	private int startFlingScrollPos;
	private boolean dragging;
	private VelocityTracker velocityTracker;
	private boolean allowWrapAround;
	
	private int viewPortWidth;
	private Scroller settlerScroll;
	
	/**
	 * Set in onLayout from child centres: the jump is centre(5) minus centre(1), four slot
	 * pitches, so a 1000 px viewport with a 20 px gap gives 4 * 1020 = 4080.
	 */
	private int wrapScrollDistance;
	private int wrapRightExtreme;
	private int wrapLeftExtreme;
	
	/**
	 * When true, the next onLayout centres slot 3; setAdapter sets it because child positions are
	 * not known until layout.
	 */
	private boolean shiftScrollOnLayout;

	/**
	 * Data index shown by each of the seven children, indexed by child slot.
	 */
	private int[] dataIndicies;
	
	
	private int minFlingVelocity;
	private int maxFlingVelocity;
	private int touchSlop;

	/**
	 * Cubic ease-out, (t-1)^3 + 1: it gives 0 at t=0, 0.875 at t=0.5 and 1 at t=1, so a snap moves
	 * fast and then slows.
	 */
	private static final Interpolator interpolator = new Interpolator() {
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t + 1;
		}
	};

	private boolean allowDragging = true;

	public CarouselView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.settlerScroll = new Scroller(getContext(), interpolator);

		// Seven slots give slot 3 three neighbours on each side; the wrap jumps between slots 1
		// and 5 depend on this count.
		this.dataIndicies = new int[7];

		this.shiftScrollOnLayout = false;

		ViewConfiguration configuration = ViewConfiguration.get(context);
		this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		this.maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		this.touchSlop = configuration.getScaledTouchSlop();
	}

	public void setAllowWrapAround(boolean allowWrapAround) {
		this.allowWrapAround = allowWrapAround;
	}

	public void setViewPortHorizontalMargin(int viewPortHorizontalMargin) {
		this.viewPortHorizontalMargin = viewPortHorizontalMargin;
	}

	public void setViewPortVerticalMargin(int viewPortVerticalMargin) {
		this.viewPortVerticalMargin = viewPortVerticalMargin;
	}

	public void setPageGap(int pageGap) {
		this.pageGap = pageGap;
	}

	public static interface CarouselListener{
		void onPageSelected(CarouselView carouselView, int dataIndex);
		void onDataUpdated(CarouselView carouselView);
		void onTouchUp();
		void onTouchDown();
	}
	
	/**
	 * newView is called seven times per setAdapter; updateViewData rebinds a child whenever slots
	 * are reshuffled; updateViewScrollPos receives the offset of the child's centre from the
	 * viewport centre on every scroll change and layout.
	 */
	public static abstract class CarouselAdapter {
		public abstract View newView();
		public abstract int getCount();
		public abstract void updateViewData(int dataIndex, View view);
		public abstract void updateViewScrollPos(int viewPortWidth, int viewPortScroll, View view);
	}
	
	private List<CarouselListener> carouselListeners = new ArrayList<CarouselListener>();
	
	public void addCarouselListeners(CarouselListener carouselListener) {
		carouselListeners.add(carouselListener);
	}
	private int index = 0;
	
	public void setAllowDragging(boolean allowDragging) {
		this.allowDragging = allowDragging;
	}
	
	public void setAdapter(CarouselAdapter adapter) {
		setAdapter(adapter, 0);
	}
	
	/**
	 * Replaces every child with seven fresh views and binds them around index in slot 3. Listeners
	 * hear onPageSelected only if index differs from the previous one, then onDataUpdated; the
	 * centring scroll waits for the layout requested here.
	 */
	public void setAdapter(CarouselAdapter adapter, int index) {
		removeAllViews();
		this.adapter = adapter;
		shiftScrollOnLayout = true;
		for (int i=0; i<7; i++) {
			addView(adapter.newView());
		}
		shuffleDataIndicies(3, index);
		firePageChange(index);
		fireDataUpdated();
		requestLayout();
		
	}
	
	public CarouselAdapter getAdapter() {
		return adapter;
	}
	
	/**
	 * Places children left to right, each viewPortWidth wide with pageGap between them, then
	 * records the wrap thresholds. Example: width 1080, margin 40 and gap 20 give viewPortWidth
	 * 1000 and child 3 spanning 3100 to 4100, so the initial scroll is 3600 - 540 = 3060.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (adapter != null) {
			int runningLeft =  viewPortHorizontalMargin;
			viewPortWidth = getWidth() - viewPortHorizontalMargin * 2;
			for (int i=0; i<getChildCount(); i++) {
				View child = getChildAt(i);
				int childLeft = runningLeft;
				int childRight = childLeft + viewPortWidth;
				child.layout(childLeft, viewPortVerticalMargin, childRight, getHeight() - viewPortVerticalMargin);
				runningLeft = childRight + pageGap;
			}
			 
			fireScrollPositions(getScrollX());
			
			this.wrapScrollDistance = childCenterX(5) - childCenterX(1);
			this.wrapRightExtreme = childCenterX(5);
			this.wrapLeftExtreme = childCenterX(1);
			
			
		
			if (shiftScrollOnLayout) {
				int initScrollOffset = childCenterX(3) - (getWidth()/2);
				scrollTo(initScrollOffset, 0);
				shiftScrollOnLayout = false;
			}
			
		}
		
		
	}
	
	private int childCenterX(int childIndex) {
		return getChildAt(childIndex).getLeft() + (getChildAt(childIndex).getWidth()/2);
	}
	
	/**
	 * Stopping a running snap freezes the scroll where it is. The centred child, its data index,
	 * the touch x and the scroll x then become the reference for MOVE and UP handling.
	 */
	private void setDragStart(MotionEvent ev) {
		dragging = true;
		if (!settlerScroll.isFinished()){
			settlerScroll.abortAnimation();
		}
		
		View item = getViewClosestToCenter();
		
		for (int i=0; i<getChildCount(); i++) {
			if (item == getChildAt(i)) {
				startDragView = item;
				startDragDataIndex = dataIndicies[i];
				startTouchPos = ev.getX();
				startDragScrollPos = getScrollX();
				break;
			}
		}
		
	}
	
	/**
	 * Takes the gesture from children only once it is a drag. A DOWN during a running snap starts
	 * dragging at once, so the moving carousel can be caught. A DOWN at rest only records x and
	 * leaves the event to the children. A later MOVE past touchSlop starts the drag.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (allowDragging) {
			if (adapter ==  null || !allowDragging) {
				return false;
			} else {
				//we peek to see if the touch has been intended to be a drag.
				int action = ev.getAction() & MotionEvent.ACTION_MASK;
				
				if (action == MotionEvent.ACTION_MOVE && dragging) {
					return true;
				} else {
					if (ev.getAction() == MotionEvent.ACTION_DOWN) {
						if (!settlerScroll.isFinished()){
							setDragStart(ev);
						} else {
							startTouchPos = ev.getX();
							postInvalidate();
							return false;
						}
					} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
						//check we have moved
						float newTouchPos = ev.getX();
						float touchDifference = (newTouchPos - startTouchPos);
						if (Math.abs(touchDifference) > touchSlop) {
							setDragStart(ev);
						} 	
					} 
				}
				return dragging;
			}
		} else return false;
	}
	
	public boolean onTouchEvent(MotionEvent ev) {
		if (allowDragging) {
			if (adapter ==  null || !allowDragging) {
				return false;
			} else {
				if (velocityTracker == null) {
					velocityTracker = VelocityTracker.obtain();
				}
			
				// Every event of the gesture is fed in so that UP can read the release velocity.
				velocityTracker.addMovement(ev);
				
				int action = ev.getAction() & MotionEvent.ACTION_MASK;
				
				if (action == MotionEvent.ACTION_DOWN) {
					for (CarouselListener carouselListener : carouselListeners) {
						carouselListener.onTouchDown();
					}
					startTouchPos = ev.getX();
					// A tap with no drag snaps from the page shown now, not from an older drag.
					startDragView = getViewClosestToCenter();
					startDragDataIndex = dataIndicies[viewIndex(startDragView)];
					postInvalidate();
				}
				
				if (action == MotionEvent.ACTION_MOVE) {
					
					float newTouchPos = ev.getX();
					float touchDelta = newTouchPos - startTouchPos;
					
					if (dragging) {
						// A finger moving right by 30 px scrolls to 30 px less than the drag
						// start, so the content follows the finger; scrollTo may rebase
						// startDragScrollPos on a wrap.
						scrollTo((int)(startDragScrollPos - touchDelta), getScrollY());
					} else {
						//check we have moved
						if (Math.abs(touchDelta) > touchSlop) {
							postInvalidate();
							setDragStart(ev);
						} 	
					}
				}
				
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					dragging = false;
					for (CarouselListener carouselListener : carouselListeners) {
						carouselListener.onTouchUp();
					}
					// Velocity is in pixels per second, clamped to the system maximum; a negative
					// value means the finger moved left, which advances to the next data index.
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
			        int initialVelocity = (int) velocityTracker.getXVelocity();
			        // The gesture is over, so the pooled tracker goes back.
			        velocityTracker.recycle();
			        velocityTracker = null;
			        if (initialVelocity < -minFlingVelocity) {
			        	//flick left
			        	snapToChild(startDragView, startDragDataIndex, startDragDataIndex + 1, 400);
					} else if (initialVelocity > minFlingVelocity) {
						//flick right
						
						snapToChild(startDragView, startDragDataIndex, startDragDataIndex - 1, 400);
					} else {
						//drag
						View item = getViewClosestToCenter();
						// Below fling speed, the carousel settles on whichever child is nearest
						// the centre.
						for (int i=0; i<getChildCount(); i++) {
							
							if (item == getChildAt(i)) {
								snapToChild(startDragView, startDragDataIndex, dataIndicies[i], 400);
								break;
							}
						}
					}
					

				}

				return true;
			}
		} else return false;
	}
	
	
	public int getIndex() {
		return index;
	}
	
	/**
	 * Normalises index into 0..count-1 (with count 5, -1 becomes 4 and 12 becomes 2), rebinds
	 * around slot 3 and jumps without animation. Unlike firePageChange, it notifies listeners even
	 * when the index is unchanged. The scroll target uses child positions from the last layout.
	 */
	public void setIndex(int index) {
		if (adapter!=null) {
			index = index % adapter.getCount();
			if (index < 0) {
				index += adapter.getCount();
			}
			this.index = index;
			shuffleDataIndicies(3, index);
			scrollTo(childCenterX(3) - (getWidth()/2), 0);
			for (CarouselListener carouselListener : carouselListeners) {
				carouselListener.onPageSelected(this, index);
			}
			
		}
		 invalidate();
	}
	
	
	
	private void fireDataUpdated() {
		for (CarouselListener carouselListener : carouselListeners) {
			carouselListener.onDataUpdated(this);
		}
	}
	
	
	
	/**
	 * Notifies only on a change, so a snap back to the current page fires nothing.
	 */
	private void firePageChange(int dataIndex) {
		if (this.index != dataIndex) {
			this.index = dataIndex;
			for (CarouselListener carouselListener : carouselListeners) {
				carouselListener.onPageSelected(this, dataIndex);
			}
		}
	}
	
	/**
	 * Moves one page back from the centred child's data index; with wrap-around off, index 0 stays
	 * put because snapToChild replaces -1 with the current index.
	 */
	public void snapLeft() {
		int index = 0;
		View item = getViewClosestToCenter();
		for (int i=0; i<getChildCount(); i++) {
			
			if (item == getChildAt(i)) {
				startDragView = item;
				index = dataIndicies[i];
				break;
			}
		}
		snapToChild(getViewClosestToCenter(), index, index - 1, 400);
	}
	
	/**
	 * Moves one page forward from the centred child's data index, settling back if no visible slot
	 * to the right holds it.
	 */
	public void snapRight() {
		int index = 0;
		View item = getViewClosestToCenter();
		for (int i=0; i<getChildCount(); i++) {
			
			if (item == getChildAt(i)) {
				startDragView = item;
				index = dataIndicies[i];
				break;
			}
		}
		snapToChild(getViewClosestToCenter(), index, index + 1, 400);
	}
		
		
	
	/**
	 * direction is taken before dataIndex is wrapped, so with wrap-around on and count 5, a step
	 * from 4 to 5 becomes 0 but still searches rightward. If no slot on that side holds the
	 * target, or that slot is hidden, the carousel settles back on current.
	 */
	private void snapToChild(View current, int currentDataIndex, int dataIndex, int duration) {
		int direction = dataIndex - currentDataIndex; 
		
		
		if (!allowWrapAround) {
			if (dataIndex < 0 || dataIndex > adapter.getCount()) {
				dataIndex = currentDataIndex;
			}
		} else {
			dataIndex = (adapter.getCount() + dataIndex) % adapter.getCount();
		}
		
		View item = getViewAdjacentToCenter(currentDataIndex, dataIndex, direction);
		
		
		//check if showing
		if (item == null || item.getVisibility() == View.INVISIBLE) {
			dataIndex = currentDataIndex;
			item = current;
		}
		
		int centerSlot = item.getLeft() + (item.getWidth()/2);
		int centerScreen = getScrollX() + (getWidth()/2); 
		// dif is the distance from the viewport centre to the target's centre: a target centred at
		// 4620, with scroll 3060 and width 1080, gives 4620 - 3600 = 1020, one slot pitch.
		int dif = centerSlot - centerScreen;
		startFlingScrollPos = getScrollX();
		settlerScroll.startScroll(0, 0, dif, 0, duration);
		invalidate();
		firePageChange(dataIndex);
	}
	
	// compute scroll
	public void computeScroll() {
		// While the Scroller runs, each frame applies its current offset on top of
		// startFlingScrollPos and requests another frame.
		if (settlerScroll.computeScrollOffset()) {
			int mScrollX = settlerScroll.getCurrX() + startFlingScrollPos;
			int mScrollY = settlerScroll.getCurrY();
			scrollTo(mScrollX, mScrollY);
			postInvalidate();
		}
	}

	/**
	 * Binds slot seedPos to dataPosition, fills the slots above it with the following indices and
	 * the slots below with the preceding ones, wrapping modulo count. With seed 3, data 10 and
	 * count 12, slots 0..6 become 7,8,9,10,11,0,1. Without wrap-around, slots 5 and 6 here are
	 * hidden because their indices wrapped, which leaves the ends of the data empty.
	 */
	private void shuffleDataIndicies(int seedPos, int dataPosition) {
		
		
		for (int i=seedPos; i<7; i++) {
			dataIndicies[i] = dataPosition % adapter.getCount();
			
			View currentView = getChildAt(i);
			adapter.updateViewData(dataIndicies[i], currentView);

			if (allowWrapAround) {
				currentView.setVisibility(View.VISIBLE);
			} else {
				if (i != seedPos && dataIndicies[i] <= dataIndicies[seedPos]) {
					currentView.setVisibility(View.INVISIBLE);
				} else {
					currentView.setVisibility(View.VISIBLE);
				}
			}
			currentView.postInvalidate();
			dataPosition ++;
		}
		
		
		// step back to the data position just before the seed
		dataPosition = dataPosition - (8 - seedPos);
		
		
		for (int i=seedPos -1; i>=0; i--) {
			// Adding count before the final modulo keeps negatives in range: with count 5,
			// position -1 gives (5 + -1) % 5 = 4.
			dataIndicies[i] = ((adapter.getCount() + dataPosition % adapter.getCount()) % adapter.getCount());
			
			
			View currentView = getChildAt(i);
			adapter.updateViewData(dataIndicies[i], currentView);
			
		
			if (allowWrapAround) {
				currentView.setVisibility(View.VISIBLE);
			} else {
				if (i != seedPos && dataIndicies[i] > dataIndicies[seedPos]) {
					currentView.setVisibility(View.INVISIBLE);
				} else {
					currentView.setVisibility(View.VISIBLE);
				}
			}
			currentView.postInvalidate();
			dataPosition --;
		}
	}
	
	
	/**
	 * When the viewport centre passes slot 5's centre, the scroll moves back by wrapScrollDistance
	 * and slot 1 is rebound to slot 5's data, so the same page stays at the same screen position.
	 * The left case mirrors this. The drag and fling bases move by the same distance, so an
	 * ongoing gesture or animation continues smoothly.
	 */
	public void scrollTo(int x, int y) {
		if ( (getWidth()/2) + x > wrapRightExtreme) {
			startDragScrollPos -= wrapScrollDistance;
			startFlingScrollPos -= wrapScrollDistance  ;
			super.scrollTo(x - wrapScrollDistance, y);
			//move view to bottom and actually update the position data.
			shuffleDataIndicies(1, dataIndicies[5]);
		
		} else if ( (getWidth()/2) + x < wrapLeftExtreme) {
			startDragScrollPos += wrapScrollDistance;
			startFlingScrollPos += wrapScrollDistance;
			super.scrollTo(wrapScrollDistance + x, y);
			shuffleDataIndicies(5, dataIndicies[1]);
		} else {
			super.scrollTo(x, y);
		}
	
	}
	
	/**
	 * With the layout example, child 3 at scroll 3060 gets 540 - (3600 - 3060) = 0 and child 4
	 * gets -1020; the value is positive when a child is left of centre.
	 */
	private void fireScrollPositions(int scrollLeft) {
		int centerViewPort = viewPortHorizontalMargin + (viewPortWidth/2);
		for (int i=0; i<getChildCount(); i++) {
			View view = getChildAt(i);
			int centerItem = view.getLeft() + (view.getWidth() /2) - scrollLeft;
			adapter.updateViewScrollPos(viewPortWidth, centerViewPort - centerItem, view);
		}
	}
	
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		fireScrollPositions(l);
	}
	
	private View getViewClosestToCenter() {
		return getViewClosestToCenter(-1);
	}
	
	private int viewIndex(View view) {
		for (int i=0; i<getChildCount(); i++) {
			if (getChildAt(i) == view) {
				return i;
			}
		}
		return -1;
	}

	//returns the child holding dataIndex, searching outwards from the view
	//closest to the center in the direction passed.
	private View getViewAdjacentToCenter(int currentDataIndex, int dataIndex, int direction) {
		View center = getViewClosestToCenter(currentDataIndex);
		int index = viewIndex(center);
		
		// With direction 0, the backward scan starts at the centre child itself, so snapping to
		// the current index finds it.
		if (direction > 0) {
			for (int i=index; i<getChildCount(); i++) {
				if (dataIndicies[i] == dataIndex) {
					return getChildAt(i);
				}
			}
		} else {
			for (int i=index; i>=0; i--) {
				if (dataIndicies[i] == dataIndex) {
					return getChildAt(i);
				}
			}
		}
		
		
		return null;
	}

	
	/**
	 * Returns the first considered child whose bounds contain the viewport centre, otherwise the
	 * one with the nearest centre; if no child matches currentDataIndex, getChildAt(-1) gives
	 * null.
	 */
	private View getViewClosestToCenter(int currentDataIndex) {
		int minDif = Integer.MAX_VALUE;
		int closestChildIndex = -1;
		int center = (getWidth() / 2) + getScrollX();
		
		for (int i=0; i<getChildCount(); i++) {
			View childAt = getChildAt(i);
			
			// -1 considers every child, otherwise only those showing the given data index
			if ( dataIndicies[i] == currentDataIndex || currentDataIndex == -1 ) {
				if (childAt.getLeft() <= center && childAt.getRight() >= center) {
					return childAt;
				}
				int dis = Math.abs(center - (childAt.getLeft() + (childAt.getWidth()/2)));
				
				if (dis < minDif) {
					minDif = dis;
					closestChildIndex = i;
				}
			}
		}
		
		return getChildAt(closestChildIndex);
	}
}
