/*
 * An ImageView that sizes itself to keep its drawable's proportions when measured. The constructor
 * reads attributes once: a mode that picks which side drives the size, and an optional ancestor id
 * with width and height ratios. onMeasure takes the space the specs offer minus padding, may cap
 * it by a ratio of that ancestor's size, then derives the other side(s) from the drawable's
 * intrinsic size. It hands EXACTLY specs to ImageView.onMeasure, or the original specs when no
 * rule applies.
 */
package com.prisatec.onepieceringtonesfree;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean widthBased;
    private final boolean heightBased;
    private final int constraintViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMode is read as a bit mask: 1 sets only widthBased, 2 only heightBased, 3 both,
        // and the default 0 sets neither, so onMeasure falls through to plain ImageView measuring.
        widthBased = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x01) == 0x01;
        heightBased = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x02) == 0x02;
        // -1 marks "no ancestor constraint". Both ratios default to 1, and onMeasure skips the
        // ancestor walk unless at least one ratio differs from 1.
        constraintViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRatioView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioWidth, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioHeight, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        double constrainedWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double constrainedHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        // The cap only ever shrinks the space. With an ancestor 1000 px wide, widthRatio 0.5 and
        // 20 px of horizontal padding, maxWidth = 1000 * 0.5 - 20 = 480, so an offered width of
        // 900 becomes 480 while 300 stays 300.
        if (constraintViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // Limit the size by a ratio of the given ancestor's size
            ViewParent parent = getParent();
            while (true) {
                // The walk ends at the window root, whose parent is not a View.
                View v = parent instanceof View ? (View) parent : null;
                if (v == null) {
                    break;
                }
                // Only the nearest ancestor with the matching id counts; the walk stops there even
                // when it has no layout params.
                if (v.getId() == constraintViewId) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        // A positive fixed layout size is preferred; otherwise the ancestor's last
                        // measured size is used, which may still be 0 on a first pass, and a
                        // non-positive result leaves the offered size unchanged.
                        double maxWidth = (lp.width > 0 ? lp.width : v.getMeasuredWidth()) * widthRatio - paddingWidth;
                        double maxHeight = (lp.height > 0 ? lp.height : v.getMeasuredHeight()) * heightRatio - paddingHeight;
                        if (maxWidth > 0 && constrainedWidth > maxWidth) {
                            constrainedWidth = maxWidth;
                        }
                        if (maxHeight > 0 && constrainedHeight > maxHeight) {
                            constrainedHeight = maxHeight;
                        }
                    }
                    break;
                }
                parent = v.getParent();
            }
        }

        final Drawable d = this.getDrawable();

        if (d != null) {
            if (widthBased && heightBased) {
                double drawableWidth = d.getIntrinsicWidth();
                double drawableHeight = d.getIntrinsicHeight();

                // Both sides drive the size: the smaller scale factor wins so the image fits
                // inside both. Drawable 200x100 in 400x400 gives factors 2 and 4, so factor 2
                // gives 400x200; +0.5 rounds to the nearest pixel before padding is added back.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    final double widthFactor = constrainedWidth / drawableWidth;
                    final double heightFactor = constrainedHeight / drawableHeight;
                    final double factor = Math.min(Math.abs(widthFactor), Math.abs(heightFactor));
                    drawableWidth *= factor;
                    drawableHeight *= factor;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (drawableWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (drawableHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));

                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthBased) {
                // Width keeps its incoming spec; height = intrinsicHeight * width /
                // intrinsicWidth, so 200x100 in a 300 px width gives 150 px. A non-positive
                // intrinsic width, which drawables with no intrinsic size report, falls back to
                // default measuring.
                double drawableWidth = d.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    double drawableHeight = d.getIntrinsicHeight();
                    drawableHeight *= constrainedWidth;
                    drawableHeight /= drawableWidth;
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    (int) (drawableHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));

                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightBased) {
                // Mirror of the width-based case: width = intrinsicWidth * height /
                // intrinsicHeight, and the incoming height spec is kept.
                double drawableHeight = d.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    double drawableWidth = d.getIntrinsicWidth();
                    drawableWidth *= constrainedHeight;
                    drawableWidth /= drawableHeight;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int) (drawableWidth + 0.5)
                                            + paddingWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Reached when aspectMode sets neither bit.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
