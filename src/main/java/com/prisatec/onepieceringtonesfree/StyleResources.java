package com.prisatec.onepieceringtonesfree;

/**
 * The styleable attribute arrays that custom views read.
 */
final class StyleResources
{
    private StyleResources() { }

    static final class Styleable
    {
        /** mode, height ratio, constraint view, width ratio: the indices AspectRatioImageView reads. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
