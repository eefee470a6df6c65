package com.github.appintro.model;

/**
 * STAND-IN for the AppIntro library's slide builder: only the setters the app calls.
 */
public class SliderPagerBuilder {
    private int backgroundColor;
    private int backgroundDrawable;

    public SliderPagerBuilder backgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    public SliderPagerBuilder backgroundDrawable(int drawableRes) {
        backgroundDrawable = drawableRes;
        return this;
    }

    public SliderPage build() {
        return new SliderPage(backgroundColor, backgroundDrawable);
    }
}
