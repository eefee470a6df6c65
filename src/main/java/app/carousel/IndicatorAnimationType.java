/*
 * Lists the indicator styles; THIN_WORM is the only constant.
 */
package app.carousel;

/**
 * How the carousel's page indicator marks the current page. THIN_WORM draws the current page as a
 * thin stretched dot.
 */
public enum IndicatorAnimationType {
    THIN_WORM
}
