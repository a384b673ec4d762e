/*
 * Sizes an ImageView so its drawable keeps its own width-to-height proportion, scaling it to fill
 * the available width, the available height, or the largest box that fits both, as the fit
 * attribute selects. The constructor reads every setting once from XML attributes into final
 * fields. onMeasure first optionally shrinks the available space to a fraction of a named
 * ancestor's size, then derives the missing dimension from the drawable's intrinsic size and hands
 * exact specs to ImageView's own measuring.
 */
package com.draderen.guccimaneofflinealbums;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Set from bit 1 of the fit attribute; fitHeight comes from bit 2, so a value of 3 turns on
     * both and the drawable is scaled uniformly to fit inside the space.
     */
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int aspectRatioViewId;
    /**
     * Both ratios default to 1.0, and the ancestor cap in onMeasure runs only when at least one of
     * them differs from 1.0, even if limitingAncestor is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Example: fit=3 gives 3&1=1 and 3&2=2, so both flags are true; fit=2 gives only
        // fitHeight.
        this.fitWidth = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1);
        this.fitHeight = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2);
        // NO_ID means no ancestor is named, and the cap step in onMeasure is skipped.
        this.aspectRatioViewId = a.getResourceId(R.styleable.AspectRatioImageView_limitingAncestor, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Recycling releases the TypedArray, so it must come after the last attribute read.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Sizes are worked out for the content box: padding is taken off the spec sizes here and
        // added back to every exact size built below.
        final int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        final int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
        double widthSize = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double heightSize = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        double drawableIntrinsicWidth, drawableIntrinsicHeight;

        // Worked cap: ancestor width 400, widthRatio 0.5, horizontal padding 20 gives 180, so an
        // offered content width of 300 shrinks to 180, while an offered 150 stays.
        if ((this.aspectRatioViewId != View.NO_ID) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0)))
        {
            View aspectRatioView = null;
            ViewParent parent = this.getParent();

            // Walk up to the ancestor whose size limits this view
            do
            {
                // The walk ends at the first ancestor whose id matches, or with null once a parent
                // is not a View, in which case no cap is applied.
                aspectRatioView = (parent instanceof View) ? (View) parent : null;
                if ((aspectRatioView == null) || aspectRatioView.getId() == this.aspectRatioViewId)
                {
                    break;
                }
                else
                {
                    parent = aspectRatioView.getParent();
                }
            }
            while (true);

            if (aspectRatioView != null)
            {
                final ViewGroup.LayoutParams layoutParams = aspectRatioView.getLayoutParams();
                if (layoutParams != null)
                {
                    double imageViewSizeW = 0.0, imageViewSizeH = 0.0;
                    // A positive layout width is used first; MATCH_PARENT and WRAP_CONTENT are
                    // negative, so the ancestor's width from its last measure is used instead, and
                    // 0 from both leaves the cap off.
                    if (layoutParams.width > 0)
                    {
                        imageViewSizeW = (layoutParams.width * this.widthRatio) - horizontalPadding;
                    }
                    else if (aspectRatioView.getMeasuredWidth() > 0)
                    {
                        imageViewSizeW = (aspectRatioView.getMeasuredWidth() * this.widthRatio) - horizontalPadding;
                    }
                    if (layoutParams.height > 0)
                    {
                        imageViewSizeH = (layoutParams.height * this.heightRatio) - verticalPadding;
                    }
                    else if (aspectRatioView.getMeasuredHeight() > 0)
                    {
                        imageViewSizeH = (aspectRatioView.getMeasuredHeight() * this.heightRatio) - verticalPadding;
                    }
                    // The cap can only shrink the space offered by the spec, never enlarge it.
                    if ((imageViewSizeW > 0.0) && (widthSize > imageViewSizeW))
                    {
                        widthSize = imageViewSizeW;
                    }
                    if ((imageViewSizeH > 0.0) && (heightSize > imageViewSizeH))
                    {
                        heightSize = imageViewSizeH;
                    }
                }
            }
        }

        Drawable d = this.getDrawable();

        if (d != null)
        {
            if (this.fitWidth && this.fitHeight)
            {
                drawableIntrinsicWidth = d.getIntrinsicWidth();
                drawableIntrinsicHeight = d.getIntrinsicHeight();
                // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no natural
                // size, and those fall back to plain ImageView measuring.
                if ((drawableIntrinsicWidth > 0.0) && (drawableIntrinsicHeight > 0.0))
                {
                    // Math.abs keeps the factors non-negative when padding is larger than the spec
                    // size.
                    double scaleFactorW = Math.abs(widthSize / drawableIntrinsicWidth);
                    double scaleFactorH = Math.abs(heightSize / drawableIntrinsicHeight);
                    // The smaller factor makes the image fit inside both limits. Example: drawable
                    // 200x100 in a 300x300 space gives factors 1.5 and 3, so 1.5 is used and the
                    // content is 300x150.
                    double minScaleFactor = Math.min(scaleFactorW, scaleFactorH);
                    // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
                    // sizes.
                    int w = (int) ((drawableIntrinsicWidth * minScaleFactor) + 0.5) + horizontalPadding;
                    int h = (int) ((drawableIntrinsicHeight * minScaleFactor) + 0.5) + verticalPadding;
                    // EXACTLY specs make ImageView take these sizes instead of sizing from the
                    // drawable itself.
                    w = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
                    h = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
                    super.onMeasure(w, h);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.fitWidth)
            {
                drawableIntrinsicWidth = d.getIntrinsicWidth();
                if (drawableIntrinsicWidth > 0.0)
                {
                    drawableIntrinsicHeight = d.getIntrinsicHeight();
                    // Height follows from width. Example: content width 300 and a 200x100 drawable
                    // give 300*100/200 = 150, plus vertical padding; the incoming width spec is
                    // passed on unchanged.
                    int h = (int) (0.5 + widthSize * drawableIntrinsicHeight / drawableIntrinsicWidth) + verticalPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.fitHeight)
            {
                drawableIntrinsicHeight = d.getIntrinsicHeight();
                if (drawableIntrinsicHeight > 0.0)
                {
                    drawableIntrinsicWidth = d.getIntrinsicWidth();
                    // Mirrors the fitWidth case: a content height of 150 and a 200x100 drawable
                    // give a width of 300, plus horizontal padding.
                    int w = (int) (0.5 + heightSize * drawableIntrinsicWidth / drawableIntrinsicHeight) + horizontalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                // With neither flag set, the capped sizes are unused and ImageView measures from
                // the original specs.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
