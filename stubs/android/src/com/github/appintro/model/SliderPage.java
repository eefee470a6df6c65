package com.github.appintro.model;

import java.io.Serializable;

/**
 * STAND-IN for the AppIntro library's slide description (AppIntro is not served by any registry
 * here): a background colour and a background drawable, the two things the app sets.
 */
public class SliderPage implements Serializable {
    public final int backgroundColor;
    public final int backgroundDrawable;

    public SliderPage(int backgroundColor, int backgroundDrawable) {
        this.backgroundColor = backgroundColor;
        this.backgroundDrawable = backgroundDrawable;
    }
}
