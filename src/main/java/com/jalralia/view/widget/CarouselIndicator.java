/*
 * Draws one dot per item of a CarouselView's adapter and highlights the current index. setCarousel
 * registers the indicator as a listener and syncs it immediately. Later data changes and page
 * selections arrive through the CarouselListener callbacks and update count and index before
 * redrawing.
 */
package com.jalralia.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jalralia.R;

public class CarouselIndicator extends View implements CarouselView.CarouselListener {


	private Paint onPaint;
	private Paint offPaint;
	private float radius;
	private int fillColor;
	private int pageColor;
	private int count;
	private int index;


	public CarouselIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);

		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CarouselIndicator);
		fillColor = array.getColor(R.styleable.CarouselIndicator_fillColor, 0xFFFFFFFF);
		pageColor = array.getColor(R.styleable.CarouselIndicator_pageColor, 0x88888888);
		radius = array.getDimension(R.styleable.CarouselIndicator_radius, 10);

		onPaint = new Paint();
		onPaint.setColor(pageColor);
		onPaint.setAntiAlias(true);

		offPaint = new Paint();
		offPaint.setColor(fillColor);
		offPaint.setAntiAlias(true);
	}

	@Override
	public void onTouchDown() {}

	@Override
	public void onTouchUp() {}

	/* ********************** */
	/* IMPLEMENT CAROUSEL */
	/* ********************** */

	public void setCarousel(CarouselView carousel) {
		carousel.addCarouselListeners(this);
		onDataUpdated(carousel);
	}

	/* ********************** */
	/* MEASUREMENT */
	/* ********************** */

	public static int getMeasuredSize(int pref, int measureSpec) {
		// In UNSPECIFIED mode the preferred size is returned unchanged.
		int result = pref;

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		switch (specMode) {
		case MeasureSpec.EXACTLY:

			result = specSize;
			break;
		case MeasureSpec.AT_MOST:

			result = Math.min(pref, specSize);
			break;
		}

		return result;
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int h = (int) (radius * 2 + getPaddingTop() + getPaddingBottom());
		// Dots are separated by one radius. For example, count 3 and radius 10 with no padding
		// give 60 + 20 = 80.
		int w = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius); 

		w = getMeasuredSize(w, widthMeasureSpec);
		h = getMeasuredSize(h, heightMeasureSpec);

		setMeasuredDimension(w,h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (count == 0) return;

		float size = (2 * count * radius + (count - 1) * radius);
		// Centres the row. For example, width 100, count 3 and radius 10 give size 80 and x0 20,
		// so the dots are centred at 20, 50 and 80.
		float x0 = getWidth() / 2 - size / 2 + radius;
		int y = getHeight() / 2;

		for (int i = 0; i < count; i ++) {
			canvas.drawCircle(x0 + i * 3 * radius, y, radius, i == index ? onPaint : offPaint);
		}
	}

	@Override
	public void onDataUpdated(CarouselView carouselView) {
		CarouselView.CarouselAdapter adapter = carouselView.getAdapter();
		// A missing adapter means zero dots, and onDraw then draws nothing.
		count = adapter == null ? 0 : adapter.getCount();
		this.index = carouselView.getIndex();
		invalidate();
	}

	@Override
	public void onPageSelected(CarouselView carouselView, int page) {
		this.index = page;
		// postInvalidate lets this callback be delivered from any thread.
		postInvalidate();
	}
}
