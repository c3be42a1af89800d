/*
 * An ImageView that draws its drawable clipped to a circle, with an optional border ring and drop
 * shadow. The constructor reads the styled attributes for border, width, colour and shadow. Each
 * onDraw turns the drawable into a bitmap and scales it to a square of the canvas's smaller side.
 * It then paints the border circle first and the image circle, slightly smaller, on top of it
 * through a BitmapShader. onMeasure falls back to the size from the last draw when it is
 * unconstrained.
 */
package com.selsafen.ui2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.skc.lite.app.R;

public class CircularImageView extends ImageView {
    /** denotes the size of the view, only a square view will look proper */
    private int viewSize ;
    /** The bitmap that is to be placed in this view */
    private Bitmap bitmap;
    /** Paint object used to draw the image */
    private Paint   imagePaint;
    /** Stroke width of the border around the circle */
    private int   	borderWidth;
    /** Paint used for the border and its shadow */
    private Paint	borderPaint;

    public CircularImageView(Context context) {
        this(context, null);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.circularImageViewStyle);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imagePaint = new Paint();
        imagePaint.setAntiAlias(true);
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CircularImageView, defStyleAttr, 0);

        // The border is on by default. When it is off, borderWidth stays 0, so the ring has the
        // same radius as the image circle and is covered by it.
        if (array.getBoolean(R.styleable.CircularImageView_border, true)) {
            // 4 dp rounded to pixels: a density of 2.0 gives 8.5, which becomes 8 px.
            final int defaultBorderSize = (int) (4 * getContext().getResources().getDisplayMetrics().density + 0.5f);
            setBorderWidth(array.getDimensionPixelOffset(R.styleable.CircularImageView_border_width, defaultBorderSize));
            setBorderColor(array.getColor(R.styleable.CircularImageView_border_color, Color.WHITE));
        }
       if (array.getBoolean(R.styleable.CircularImageView_shadow, false)) {
            // Shadow layers on drawn shapes are rendered by the software pipeline, so the view is
            // given a software layer that uses borderPaint.
            setLayerType(View.LAYER_TYPE_SOFTWARE, borderPaint);
            borderPaint.setShadowLayer(4.0f, 0.0f, 2.0f, Color.BLACK);
        }
        array.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // load the bitmap
        Drawable drawable = getDrawable();
        // A drawable that is not a bitmap gets a new ARGB bitmap of its intrinsic size, at least
        // 1×1.
        Bitmap b =  drawable == null ? null : ((drawable instanceof BitmapDrawable) ? 
                ((BitmapDrawable) drawable).getBitmap() : Bitmap.createBitmap(
                        Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()),
                        Bitmap.Config.ARGB_8888));

        // other drawables are rendered into the new bitmap, one pixel wide or high where they
        // have no size of their own, such as a plain colour
        if(drawable != null && !(drawable instanceof BitmapDrawable)) {
        Canvas c = new Canvas(b);
        drawable.setBounds(0, 0, c.getWidth(), c.getHeight());
        drawable.draw(c);
        }
         bitmap = b;
        
        // init shader
        if (bitmap != null)
        {
        	// Using the smaller side keeps the circle inside a non-square canvas.
        	viewSize = (canvas.getWidth() < canvas.getHeight()) ? (canvas.getWidth() )
                : (canvas.getHeight() );
            
            // scale
        	imagePaint.setShader(
                    new BitmapShader(Bitmap.createScaledBitmap(bitmap, viewSize, viewSize, false),
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
           
        	// With viewSize 200 and borderWidth 8, both circles are centred at 100. The ring
        	// radius is 92 + 8 − 4 = 96 and the image radius is 92 − 4 = 88, leaving an 8 px ring.
        	canvas.drawCircle(borderWidth + (viewSize - (borderWidth * 2)) / 2, borderWidth
                + (viewSize - (borderWidth * 2)) / 2, ((viewSize - (borderWidth * 2)) / 2) + borderWidth-4.0f, borderPaint);
        	
          canvas.drawCircle(borderWidth + (viewSize - (borderWidth * 2)) / 2, borderWidth
                + (viewSize - (borderWidth * 2)) / 2, ((viewSize - (borderWidth * 2)) / 2)-4.0f, imagePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (widthMode != MeasureSpec.EXACTLY && widthMode != MeasureSpec.AT_MOST) { 
            // In UNSPECIFIED mode the size from the last draw is used, which is 0 before the first
            // draw.
            width = viewSize;
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY && heightMode != MeasureSpec.AT_MOST) { 
            height = viewSize;
        }
        
        // The height is given 2 extra pixels beyond the measured value.
        setMeasuredDimension(width, height+2);
    }

    public void setBorderColor(int color) {
        if (borderPaint != null) {
            borderPaint.setColor(color);
        }
        invalidate();
    }

    /**
     * Changing the stroke alters the circle geometry, so a layout pass and a redraw are requested.
     */
    public void setBorderWidth(int stroke) {
        this.borderWidth = stroke;
        requestLayout();
        invalidate();
    }
}
