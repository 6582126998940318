/*
 * An ImageView that sizes itself to its drawable's aspect ratio. It fits the width when the parent
 * bounds the width, and otherwise fits the height. Whenever its image is set, it notifies an
 * optional listener and passes whether the new image is null.
 */
package de.ralteto.proscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ScaleImageView extends ImageView {

    // Class members
    private ImageChangeListener imageChangeListener;
    /**
     * Recomputed on each measure pass from the parent's measure modes; a width bound takes
     * precedence over a height bound.
     */
    private boolean scaleToWidth = false;

    public ScaleImageView(Context context) {
        super(context);
        init();
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (imageChangeListener != null) {
            // The flag is true when the image was cleared and false otherwise.
            imageChangeListener.changed(bm == null);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (imageChangeListener != null) {
            imageChangeListener.changed(drawable == null);
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (imageChangeListener != null) {
            // Checks the drawable after loading, because the resource id alone does not tell
            // whether an image resulted.
            imageChangeListener.changed(getDrawable() == null);
        }
    }

    public ImageChangeListener getImageChangeListener() {
        return imageChangeListener;
    }

    public void setImageChangeListener(ImageChangeListener imageChangeListener) {
        this.imageChangeListener = imageChangeListener;
    }

    public interface ImageChangeListener {
        void changed(boolean vacio);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int parentWidthMode  = MeasureSpec.getMode(widthMeasureSpec);
        int parentHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int parentWidth      = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight     = MeasureSpec.getSize(heightMeasureSpec);
        int virtualWidth = parentWidth;
        int virtualHeight = parentHeight;

        if (parentWidthMode == MeasureSpec.EXACTLY || parentWidthMode == MeasureSpec.AT_MOST) {
            scaleToWidth = true;
        } else if (parentHeightMode == MeasureSpec.EXACTLY || parentHeightMode == MeasureSpec.AT_MOST){
            scaleToWidth = false;
        } else {
            // Neither dimension is bounded, since both modes are UNSPECIFIED, so there is nothing
            // to scale against and default ImageView measuring is used.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if(getDrawable() != null && getDrawable().getIntrinsicWidth() != 0){

            if(scaleToWidth) {
                /* Scale the image using the width given */
                int intrinsicWidth = getDrawable().getIntrinsicWidth();
                int intrinsicHeight = getDrawable().getIntrinsicHeight();
                // Height follows the width by aspect ratio using integer division. For example, a
                // parent width of 1000 and a 400x300 drawable give 1000*300/400 = 750.
                virtualHeight = parentWidth * intrinsicHeight / intrinsicWidth;

                /* If is too high, we scale to height */
                if (parentHeight > 0 && virtualHeight > parentHeight){
                    // With a positive parent height of 600, 750 is too tall, so the width becomes
                    // 400*600/300 = 800 and the height becomes 600.
                    virtualWidth = intrinsicWidth * parentHeight / intrinsicHeight;
                    virtualHeight = parentHeight;
                }
                // CENTER_CROP fills the computed box and replaces the CENTER_INSIDE set in init.
                setScaleType(ScaleType.CENTER_CROP);

                setMeasuredDimension(virtualWidth, virtualHeight);
            }else{

                int paddingVertical = 0;

                if (getParent() != null && getParent().getParent() != null){
                    // Assumes the grandparent is a RelativeLayout, otherwise this cast throws. Its
                    // top and bottom padding are taken off the available height.
                    paddingVertical = ((RelativeLayout)getParent().getParent()).getPaddingTop();
                    paddingVertical += ((RelativeLayout)getParent().getParent()).getPaddingBottom();
                }

                // For example, a parent height of 500 with 20 + 30 padding leaves 450, so a
                // 400x300 drawable gets a width of 400*450/300 = 600.
                virtualWidth = getDrawable().getIntrinsicWidth() * (parentHeight - paddingVertical) / getDrawable().getIntrinsicHeight();
                setMeasuredDimension(virtualWidth, parentHeight - paddingVertical);
            }

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
