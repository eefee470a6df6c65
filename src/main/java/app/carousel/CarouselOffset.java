/*
 * Lists the two page alignments a carousel can snap to.
 */
package app.carousel;

/**
 * Where the carousel snaps its pages: START aligns the current page with the left edge, CENTER
 * centres it.
 */
public enum CarouselOffset {
    START,
    CENTER
}
