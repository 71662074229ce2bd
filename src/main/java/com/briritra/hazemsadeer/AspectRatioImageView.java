package com.briritra.hazemsadeer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that keeps the aspect ratio of the displayed image. The image can be fitted to the
 * width and/or height of the view while staying at the same aspect ratio of the displayed image.
 * If the image or available dimensions are not valid then the view acts like a regular ImageView.
 *
 */
public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int ratioViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The fit attribute is a bit set: bit 1 means match width and bit 2 means match height, so 3
        // sets both.
        this.matchWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        this.matchHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // View.NO_ID means no ancestor limit; the ratios default to 1.0, which also disables it.
        this.ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioView, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The TypedArray is recycled once all values are copied into final fields.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int extraWidth = this.getPaddingLeft() + this.getPaddingRight();
        int extraHeight = this.getPaddingTop() + this.getPaddingBottom();

        // This is the content space, minus padding. It can go negative when padding is larger than
        // the spec size.
        double newWidth = (double)(MeasureSpec.getSize(widthMeasureSpec) - extraWidth);
        double newHeight = (double)(MeasureSpec.getSize(heightMeasureSpec) - extraHeight);

        // Limit the available size to a fraction of the size of the given ancestor view
        if(this.ratioViewId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            View ratioView;

            // Walks up to the first ancestor with the id. If none matches, the size is not
            // limited.
            for(ViewParent parent = this.getParent(); parent != null; parent = ratioView.getParent()) {
                ratioView = (View)parent;
                if(ratioView.getId() == this.ratioViewId) {
                    ViewGroup.LayoutParams lp = ratioView.getLayoutParams();
                    if(lp != null) {
                        double width;
                        // A fixed layout width wins over the measured width. Example: 1000 px ×
                        // widthRatio 0.5 − 20 px padding gives maxWidth 480.
                        if(lp.width > 0) {
                            width = (double)lp.width;
                        } else {
                            width = (double)ratioView.getMeasuredWidth();
                        }

                        width *= this.widthRatio;
                        double maxWidth = width - (double)extraWidth;
                        double maxHeight;
                        if(lp.height > 0) {
                            maxHeight = (double)lp.height * this.heightRatio - (double)extraHeight;
                        } else {
                            maxHeight = (double)ratioView.getMeasuredHeight() * this.heightRatio - (double)extraHeight;
                        }

                        // The limit only ever shrinks the size, and a non-positive limit is
                        // ignored.
                        if(maxWidth > 0.0D && newWidth > maxWidth) {
                            newWidth = maxWidth;
                        }

                        if(maxHeight > 0.0D && newHeight > maxHeight) {
                            newHeight = maxHeight;
                        }
                    }
                    // Stops at the first matching ancestor even when it has no layout params.
                    break;
                }
            }
        }

        Drawable drawable = this.getDrawable();
        if(drawable != null) {
            if(this.matchWidth && this.matchHeight) {
                double intrinsicWidth = (double)drawable.getIntrinsicWidth();
                double intrinsicHeight = (double)drawable.getIntrinsicHeight();
                if(intrinsicWidth > 0.0D && intrinsicHeight > 0.0D && newWidth > 0.0D && newHeight > 0.0D) {
                    // Fits the image inside both bounds. Example: a 200×100 image in 400×400 gives
                    // scale min(2, 4) = 2, so 400×200 plus padding.
                    double scale = Math.min(Math.abs(newWidth / intrinsicWidth), Math.abs(newHeight / intrinsicHeight));
                    int w = (int)(intrinsicWidth * scale + 0.5D) + extraWidth;
                    int h = (int)(intrinsicHeight * scale + 0.5D) + extraHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    // Drawables with no intrinsic size report ≤ 0, and a spec with no room (such as
                    // an unspecified 0 in a scroll container) gives none, so they measure like a
                    // plain ImageView.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                int size;
                double intrinsicSize;
                if(this.matchWidth) {
                    intrinsicSize = (double)drawable.getIntrinsicWidth();
                    if(intrinsicSize > 0.0D) {
                        // Height follows width. Example: width 300 with a 200×100 image gives 150
                        // plus padding; the width spec passes through unchanged.
                        size = (int)(0.5D + newWidth * (double)drawable.getIntrinsicHeight() / intrinsicSize) + extraHeight;
                        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else if(this.matchHeight) {
                    intrinsicSize = (double)drawable.getIntrinsicHeight();
                    if(intrinsicSize > 0.0D && newHeight > 0.0D) {
                        // Width follows height the same way, and the height spec is kept.
                        size = (int)(0.5D + newHeight * (double)drawable.getIntrinsicWidth() / intrinsicSize) + extraWidth;
                        super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), heightMeasureSpec);
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }
}
