/*
 * Draws a flip-clock readout from digit bitmaps: four digits (hours and minutes) or two (minutes
 * only), chosen by a layout attribute. set hands a new digit row to setValues, which moves the
 * shown row into lastValues and starts a FlipAnimation. onDraw reads that animation's matrix and
 * progress to turn a flap over each changed digit. While the animation runs, onDraw invalidates
 * again, so drawing drives the frames. rapidAnimation instead runs a repeating RapidAnimation
 * whose listener steps the minutes on each repeat, until the next set cancels it; both paths write
 * values, lastValues and animation, which onDraw reads.
 */
package com.jalralia.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.jalralia.R;

import java.util.Arrays;

public class TickerView extends View {
	
	/**
	 * Indexed by digit value 0 to 9; getBitmap maps any negative index to blank instead.
	 */
	private Bitmap[] numbers = new Bitmap[10];
	/**
	 * One bitmap per digit slot, the row the flap turns to; starts all blank, with two or four
	 * slots fixed by the constructor.
	 */
	private Bitmap[] values;
	/**
	 * Same length as values and holds the row shown before the latest change, which is the side
	 * each flap turns from.
	 */
	private Bitmap[] lastValues;
	
	private FlipAnimation flipAnimation = new FlipAnimation();
	private FlipAnimation rapidAnimation = new RapidAnimation();
	/**
	 * Null until the first set or rapidAnimation call, and while null onDraw draws every digit
	 * flat.
	 */
	private FlipAnimation animation;
	
	
	/**
	 * Only updated when setValues restarts the flip; used to size the flip when the caller passes
	 * a duration of -1.
	 */
	private long lastTickTime;
	/**
	 * Gap on each side of every digit, so adjacent digit centres are 2 * margin + digit width
	 * apart.
	 */
	private int margin = 5;
    
    private Bitmap blank;
    private Bitmap tickerDots;
    private boolean showDots;
    
    /**
     * Stays 0 when the dots are hidden, so measuring and layout leave no gap for them.
     */
    private int dotWidth = 0;
    /**
     * Written by set(int, int) and read by RapidAnimation's field initializer.
     */
    private int setMinute;
    
    
 
    Paint paint = new Paint();
    /**
     * Reused on every frame to receive the animation's matrix.
     */
    private Transformation transformation = new Transformation();
    
    public TickerView(Context context, AttributeSet attrs) {
    	super(context, attrs);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TickerView);
        margin = (int) a.getDimension(R.styleable.TickerView_ticker_margin, 5);
        showDots = a.getBoolean(R.styleable.TickerView_ticker_show_dots, false);
        // True selects the small bitmaps and a two-slot row; false selects the large bitmaps and
        // four slots.
        boolean minuteOnly = a.getBoolean(R.styleable.TickerView_ticker_small, false);
        a.recycle();
        
        
        Resources res = getResources();
        
        if (showDots) {
	        tickerDots = BitmapFactory.decodeResource(res, R.drawable.ticker_dots_divider);
	        dotWidth = tickerDots.getWidth();

        }
       
        
        if (!minuteOnly) {
        	blank = BitmapFactory.decodeResource(res, R.drawable.num_large_blank);
	        numbers[0] = BitmapFactory.decodeResource(res, R.drawable.num_large_0);
	        numbers[1] = BitmapFactory.decodeResource(res, R.drawable.num_large_1);
	        numbers[2] = BitmapFactory.decodeResource(res, R.drawable.num_large_2);
	        numbers[3] = BitmapFactory.decodeResource(res, R.drawable.num_large_3);
	        numbers[4] = BitmapFactory.decodeResource(res, R.drawable.num_large_4);
	        numbers[5] = BitmapFactory.decodeResource(res, R.drawable.num_large_5);
	        numbers[6] = BitmapFactory.decodeResource(res, R.drawable.num_large_6);
	        numbers[7] = BitmapFactory.decodeResource(res, R.drawable.num_large_7);
	        numbers[8] = BitmapFactory.decodeResource(res, R.drawable.num_large_8);
	        numbers[9] = BitmapFactory.decodeResource(res, R.drawable.num_large_9);
	        values = new Bitmap[] {blank, blank, blank, blank};
	        lastValues = new Bitmap[] {blank, blank, blank, blank};
        } else {
        	blank = BitmapFactory.decodeResource(res, R.drawable.num_small_blank);
	        numbers[0] = BitmapFactory.decodeResource(res, R.drawable.num_small_0);
	        numbers[1] = BitmapFactory.decodeResource(res, R.drawable.num_small_1);
	        numbers[2] = BitmapFactory.decodeResource(res, R.drawable.num_small_2);
	        numbers[3] = BitmapFactory.decodeResource(res, R.drawable.num_small_3);
	        numbers[4] = BitmapFactory.decodeResource(res, R.drawable.num_small_4);
	        numbers[5] = BitmapFactory.decodeResource(res, R.drawable.num_small_5);
	        numbers[6] = BitmapFactory.decodeResource(res, R.drawable.num_small_6);
	        numbers[7] = BitmapFactory.decodeResource(res, R.drawable.num_small_7);
	        numbers[8] = BitmapFactory.decodeResource(res, R.drawable.num_small_8);
	        numbers[9] = BitmapFactory.decodeResource(res, R.drawable.num_small_9);
	        values = new Bitmap[] {blank, blank};
	        lastValues = new Bitmap[] {blank, blank};
        }
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(numbers[0].getHeight() * 0.75f);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	 int width = MeasureSpec.getSize(widthMeasureSpec);
         int height = MeasureSpec.getSize(heightMeasureSpec);
         // The measure specs are ignored; with dotWidth 10, margin 5, digit width 40 and four
         // digits, width is 10 + (10 + 40) * 4 = 210 and height is one digit tall.
         width = dotWidth + (margin * 2 + numbers[0].getWidth()) * values.length;
         height = numbers[0].getHeight();
         setMeasuredDimension(width, height);
    }
    /**
     * Both animations rotate about these points, so every flap hinges on the view's horizontal
     * midline.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        flipAnimation.setCenterX(w/2);
        flipAnimation.setCenterY(h/2);
        rapidAnimation.setCenterX(w/2);
        rapidAnimation.setCenterY(h/2);
    }
    
    public void rapidAnimation()
    {
    	if (values.length != 2) {
    		throw new IllegalArgumentException("Rapid animation only available in minute only mode");
    	}
    	
        if (!flipAnimation.hasEnded()) {
        	flipAnimation.cancel();
        }
        lastValues = values;
        // The start minute is 0 to 59, so the -1 blank branches below are not taken here.
        int minutes = (int) (Math.random() * 60);
        Bitmap b1 = getBitmap(minutes == -1 ? -1 : (minutes % 100) / 10);
        Bitmap b2 = getBitmap(minutes == -1 ? -1 : minutes % 10);
        values = new Bitmap[] {b1, b2};
        // The repeats count on from the minute just shown.
        ((RapidAnimation) rapidAnimation).minutes = minutes;
        
        Resources res = getResources();
        animation = rapidAnimation;
        animation.initialize(getWidth(), getHeight(), getWidth(), getHeight());
        animation.setDuration(res.getInteger(R.integer.rapid_animation_rate_millis));    
        // With infinite repeats the animation does not end by itself, so onDraw keeps invalidating
        // until setValues cancels it.
        animation.setRepeatCount(Animation.INFINITE);
        
	    animation.start();
	    postInvalidate();
    }
    
    public void set(int m, int duration)
    {
    	// setMinute is stored before the mode check, so it changes even when the call then throws.
    	setMinute = m;
    	if (values.length != 2) {
    		throw new IllegalArgumentException("View is set to show hours");
    	}
    	
    	// -1 blanks both slots; otherwise tens then units, so m = 7 gives 0 and 7.
    	Bitmap b1 = getBitmap(m == -1 ? -1 : (m % 100) / 10);
    	Bitmap b2 = getBitmap(m == -1 ? -1 : m % 10);
        setValues(duration, b1, b2);
    }
    
    public void set(int h, int m, int duration)
    {
    	if (values.length != 4) {
    		throw new IllegalArgumentException("View is set to show minutes only");
    	}
    	// h = 9, m = 45 gives the slots 0, 9, 4, 5.
    	Bitmap b1 = getBitmap((h % 100) / 10);
    	Bitmap b2 = getBitmap(h % 10);
    	Bitmap b3 = getBitmap((m % 100) / 10);
    	Bitmap b4 = getBitmap(m % 10);
    	
    	setValues(duration, b1, b2, b3, b4);
    }
   
    private void setValues(int duration, Bitmap... vals)
    {
    	// Any set stops a rapid run first so the flip below takes over the same rows.
    	if (!rapidAnimation.hasEnded()) {
        	rapidAnimation.cancel();
        }
        // Restarts only when the current animation is not the flip or the new row differs slot by
        // slot; repeating the same digits leaves the flip and lastTickTime untouched.
        if (animation != flipAnimation || !Arrays.equals(values, vals)) {
	        lastValues = values;
	        values = vals;
	        
	        long now = System.currentTimeMillis();
	        long dif = now - lastTickTime;
	        lastTickTime = now;
	        
	        animation = flipAnimation;
	        if (duration != -1) {
	        	animation.setDuration(duration);
	        } else {
	        	// Half the time since the last restart, capped at 350 ms: ticks 400 ms apart give
	        	// 200 ms, and the first call, with lastTickTime 0, gives 350.
	        	animation.setDuration(Math.min(350, dif / 2));
	        }
	        animation.initialize(getWidth(), getHeight(), getWidth(), getHeight());
		    animation.start();
		    postInvalidate();
        }
    }
    
    @Override protected void onDraw(Canvas canvas) {
    	
    	int imageWidth = numbers[0].getWidth();
    	int drawX;
    	if (values.length == 2) {
    		// drawX is the centre of the first digit; with width 110, dotWidth 10, margin 5 and
    		// digit width 40 it is 55 - 50 + 20 = 25, so the digit spans 5 to 45.
    		drawX = (getWidth() / 2) //Center minute view
			 - (dotWidth / 2 + margin + imageWidth) //Offset to fit display
			 + (imageWidth / 2); // Offset to start drawing center of image
    	} else {
    		drawX = (getWidth() / 2) //Center minute view
				 - (dotWidth / 2 + margin * 3 + imageWidth * 2) //Offset to fit display
				 + (imageWidth / 2); // Offset to start drawing center of image
    	}
    	
    	Matrix m = null;
    	float inter = 0;
    	if (lastValues != null && animation != null) {
	        // Advances the animation to the current time, which can fire the repeat listener, then
	        // fills the matrix and inter used below.
	        animation.getTransformation(System.currentTimeMillis(), transformation);
	        m = transformation.getMatrix();
	        inter = animation.inter;
    	}
        for (int i = 0; i < values.length; i++) {
        	drawDigit(canvas, drawX, getHeight()/2, values[i], lastValues[i], m, inter, animation == rapidAnimation);
        	drawX += margin * 2 + imageWidth;
        	// After the first half of the slots, skip the dot gap; in the two-digit example the
        	// second centre becomes 25 + 50 + 10 = 85.
        	if (i + 1 == values.length / 2) {
        		drawX += dotWidth;
        	}
        }
        
        if (showDots) {
        	canvas.drawBitmap(tickerDots, 
            		getWidth() / 2 - (dotWidth / 2), 
            		getHeight() / 2 - (tickerDots.getHeight() / 2), paint);
        }
        
        // Requesting another draw while the animation runs is what produces its next frame.
        if (animation != null && !animation.hasEnded()) {
	        animation.onPostDraw();
	        invalidate();
        }
    }
    
    private Bitmap getBitmap(int i)
    {
    	return i < 0 ? blank : numbers[i];
    }
    
    private void drawDigit(Canvas canvas, int x, int y, Bitmap bitmap, Bitmap lastBitmap, Matrix m, float inter, boolean blur)
    {
    	// Unchanged slots and draws with no animation take the plain branch.
    	if (m != null && bitmap != lastBitmap) {
	    	canvas.save();
	        // The new digit's top half and the old digit's bottom half stay still under the moving
	        // flap.
	        canvas.clipRect(0, 0, getWidth(), getHeight() / 2);
	        canvas.drawBitmap(bitmap, x - bitmap.getWidth()/2, y - bitmap.getHeight()/2, paint);
	        canvas.restore();
	        
	        
	        canvas.save();
	        canvas.clipRect(0, getHeight()/2, getWidth(), getHeight());
	        canvas.drawBitmap(lastBitmap, x - lastBitmap.getWidth()/2, y - lastBitmap.getHeight()/2, paint);
	    	canvas.restore();
	        
	        // Before the midpoint the flap is the old digit's top half folding down; after it, the
	        // new digit's bottom half settling.
	        Bitmap rotBitmap = inter > 0.5 ? bitmap : lastBitmap;
	        
	        canvas.save();
	        if (inter > 0.5) {
	        	canvas.clipRect(0, getHeight()/2, getWidth(), getHeight());
	        } else {
	        	canvas.clipRect(0, 0, getWidth(), getHeight() / 2);
	        }
	        canvas.concat(m);
	        canvas.drawBitmap(rotBitmap, x - rotBitmap.getWidth()/2, y - rotBitmap.getHeight()/2, paint);
	        canvas.restore();
    	} else {
    		canvas.drawBitmap(bitmap, x - bitmap.getWidth()/2, y - bitmap.getHeight()/2, paint);
    	}
    }
    
    public static class FlipAnimation extends Animation
    {
    	/**
    	 * Shared by all FlipAnimation instances; save and restore keep one call's rotation from
    	 * carrying into the next.
    	 */
    	private static final Camera camera = new Camera();
    	protected float centerX;
        protected float centerY;
        /**
         * Latest progress from 0 to 1, read by onDraw to pick the flap's half and bitmap.
         */
        protected float inter;
    	
    	public void setCenterX(float x)
    	{
    		centerX = x;
    	}
    	
    	public void setCenterY(float y)
    	{
    		centerY = y;
    	}
    	
    	protected static void applyTransformation(float centerX, float centerY, float interpolatedTime, Matrix matrix)
    	{
	        camera.save();
	        // The angle runs 0 to -90 degrees over the first half, then 90 back to 0: progress
	        // 0.25 gives -45 and 0.75 gives 45.
	        if (interpolatedTime > 0.5) {
	        	camera.rotateX(180 - 180 * interpolatedTime);
	        } else {
	        	camera.rotateX(-(interpolatedTime * 180));
	        }
	        camera.getMatrix(matrix);
	        camera.restore();
	        // Moving the pivot to the origin and back makes the rotation turn about (centerX,
	        // centerY).
	        matrix.preTranslate(-centerX, -centerY);
	        matrix.postTranslate(centerX, centerY);
    	}
    	
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
	        inter = interpolatedTime;
	        applyTransformation(centerX, centerY, interpolatedTime, t.getMatrix());
        }
        
        // Empty method so it can be overridden easily if needed
        protected void onPostDraw(){}
    }
    
    /**
     * Not static so its repeat callback can replace the enclosing view's rows.
     */
    public class RapidAnimation extends FlipAnimation implements Animation.AnimationListener
    {
    	/**
    	 * Minute counter advanced on every animation repeat
    	 */
    	private int minutes = setMinute;
    	public RapidAnimation()
    	{
    		super();
    		// Each finished cycle restarts at progress 0 and calls onAnimationRepeat on this
    		// listener.
    		setRepeatMode(Animation.RESTART);
    		setAnimationListener(this);
    	}
    	
    	
    	@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
    		// Progress stays 0 and the camera adds no rotation, so drawDigit takes its first-half
    		// branch with the old bitmap unrotated over the top half, and each changed slot shows
    		// its lastValues bitmap whole.
    		inter = 0;
    		applyTransformation(centerX, centerY, inter, t.getMatrix());
		}
    	
    	@Override
		protected void onPostDraw() {
    	}
    	
		@Override
		public void onAnimationRepeat(Animation animation) {

		    // Steps three minutes, wrapping at 60: 58 becomes 1, giving digits 0 and 1.
		    minutes = (minutes + 3) % 60;
		    Bitmap b1 = getBitmap(minutes == -1 ? -1 : (minutes % 100) / 10);
		    Bitmap b2 = getBitmap(minutes != -1 ? minutes % 10 : -1);
		    
		    // Runs inside getTransformation during onDraw, so the swapped rows are drawn in that
		    // same frame.
		    lastValues = values;
		    values = new Bitmap[] {b1, b2};
		}

		@Override
		public void onAnimationEnd(Animation animation) {}
		
		@Override
		public void onAnimationStart(Animation animation) {}
    }
    
}
