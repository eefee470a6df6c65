/*
 * Holds the pages in a RecyclerView with a horizontal layout manager and a snap helper; the dots
 * below are plain views recoloured by updateIndicator. The setters only store values, and show()
 * must run after them, and again after any change, to rebuild the snap helper, the spacing, the
 * adapter and the dots. An infinite carousel uses a large adapter count, maps each position back
 * to a page with position % size, and starts in the middle. currentItem is the page index shared
 * by the scroll listener, setCurrentItem and the indicator.
 */
package com.w38s.carouselview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.carousel.CarouselOffset;
import app.carousel.IndicatorAnimationType;

import web.id.isipulsa.appkita.R;

/**
 * Horizontal carousel of pages inflated from one layout resource, with a dot indicator below.
 * Each page is filled by the CarouselViewListener. Settings are applied by show().
 */
public class CarouselView extends LinearLayout {

    /** Fills the page view for a position (0 to size - 1). */
    public interface CarouselViewListener {
        void onBindView(View view, int position);
    }

    /** Pages in each direction of an infinite carousel, as a multiple of its size. */
    private static final int LOOPS = 1000;
    /**
     * Milliseconds between auto-play moves, and also the wait before the first move after show,
     * attach or a settled scroll.
     */
    private static final int AUTO_PLAY_DELAY = 3500;

    private final RecyclerView recyclerView;
    private final LinearLayout indicator;
    private final LinearLayoutManager layoutManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PagerSnapHelper snapHelper;
    private RecyclerView.ItemDecoration spacingDecoration;

    private int size;
    private int resource;
    private int spacing;
    private boolean autoPlay;
    private boolean indicatorVisible = true;
    private boolean infinite;
    private boolean scaleOnScroll;
    private IndicatorAnimationType indicatorAnimationType = IndicatorAnimationType.THIN_WORM;
    private CarouselOffset carouselOffset = CarouselOffset.CENTER;
    private CarouselViewListener carouselViewListener;
    /**
     * Set by show(). Until then setCurrentItem only records the page and auto play never starts.
     */
    private boolean shown;
    private int currentItem;

    /**
     * Reposts itself after each step, so one posted task drives auto play until removeCallbacks or
     * a failed check stops it.
     */
    private final Runnable autoPlayTask = new Runnable() {
        @Override
        public void run() {
            if (!shown || !autoPlay || size < 2) {
                return;
            }
            int position = currentAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // When looping, the next adapter position is always another page. When not
                // looping, it wraps after the last page: size 3 at position 2 goes to 0, scrolling
                // back across the pages.
                int next = position + 1;
                if (!isLooping() && next >= size) {
                    next = 0;
                }
                // When the scroll settles, the listener updates currentItem and the dots and calls
                // startAutoPlay. That call replaces the repost below, so only one task is ever
                // pending.
                recyclerView.smoothScrollToPosition(next);
            }
            handler.postDelayed(this, AUTO_PLAY_DELAY);
        }
    };

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        recyclerView = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOverScrollMode(OVER_SCROLL_NEVER);
        recyclerView.setClipToPadding(false);
        addView(recyclerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        indicator = new LinearLayout(context);
        indicator.setOrientation(HORIZONTAL);
        indicator.setGravity(Gravity.CENTER);
        LayoutParams indicatorParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        indicatorParams.topMargin = dp(6);
        indicatorParams.bottomMargin = dp(6);
        addView(indicator, indicatorParams);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                // A user drag cancels the pending step, so auto play never moves the list under a
                // finger.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    handler.removeCallbacks(autoPlayTask);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int position = currentAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && size > 0) {
                        // Turns the adapter position into a page: size 4 and position 4002 give
                        // page 2.
                        currentItem = position % size;
                        updateIndicator();
                    }
                    // Restarts the full delay after every settle, whether it followed a drag, a
                    // fling or auto play.
                    startAutoPlay();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                applyScale();
            }
        });
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setIndicatorVisible(boolean indicatorVisible) {
        this.indicatorVisible = indicatorVisible;
    }

    public void setInfinite(boolean infinite) {
        this.infinite = infinite;
    }

    public void setScaleOnScroll(boolean scaleOnScroll) {
        this.scaleOnScroll = scaleOnScroll;
    }

    public void setIndicatorAnimationType(IndicatorAnimationType indicatorAnimationType) {
        this.indicatorAnimationType = indicatorAnimationType;
    }

    public void setCarouselOffset(CarouselOffset carouselOffset) {
        this.carouselOffset = carouselOffset;
    }

    public void setCarouselViewListener(CarouselViewListener carouselViewListener) {
        this.carouselViewListener = carouselViewListener;
    }

    /** Builds the pages and the indicator from the settings, and starts auto play if it is set. */
    public void show() {
        // The old snap helper must be detached first, because a RecyclerView accepts only one
        // fling listener and attaching a second snap helper throws.
        handler.removeCallbacks(autoPlayTask);
        if (snapHelper != null) {
            snapHelper.attachToRecyclerView(null);
        }
        snapHelper = carouselOffset == CarouselOffset.START ? new StartSnapHelper() : new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        // Removing the previous decoration stops repeated show() calls from stacking the spacing.
        if (spacingDecoration != null) {
            recyclerView.removeItemDecoration(spacingDecoration);
        }
        // Each page gets half the spacing on both sides, so neighbours sit spacing apart: 16 gives
        // 8 + 8. Integer division drops a pixel for odd values, so 15 gives 7 + 7.
        final int half = spacing / 2;
        spacingDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                outRect.left = half;
                outRect.right = half;
            }
        };
        recyclerView.addItemDecoration(spacingDecoration);

        recyclerView.setAdapter(new PageAdapter());
        shown = true;

        indicator.removeAllViews();
        for (int i = 0; i < size; i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(dp(7), dp(7));
            params.leftMargin = dp(3);
            params.rightMargin = dp(3);
            indicator.addView(dot, params);
        }
        indicator.setVisibility(indicatorVisible && size > 1 ? VISIBLE : GONE);

        // A remembered page outside the new size falls back to the first page.
        setCurrentItem(currentItem < size ? currentItem : 0);
        startAutoPlay();
    }

    /** Moves to a page (0 to size - 1) without animation. */
    public void setCurrentItem(int item) {
        currentItem = item;
        if (!shown || size == 0) {
            return;
        }
        // Looping starts in the middle copy at size * LOOPS, leaving that many positions to scroll
        // back through. For example, size 5 puts page 2 at position 5002.
        final int position = (isLooping() ? size * LOOPS : 0) + item;
        layoutManager.scrollToPositionWithOffset(position, 0);
        // After layout, the snap helper's own distance is applied, so the page lines up for a
        // centre or start snap without waiting for a scroll. The scale is then set for the first
        // frame.
        recyclerView.post(() -> {
            View view = layoutManager.findViewByPosition(position);
            if (view != null && snapHelper != null) {
                int[] distance = snapHelper.calculateDistanceToFinalSnap(layoutManager, view);
                if (distance != null && (distance[0] != 0 || distance[1] != 0)) {
                    recyclerView.scrollBy(distance[0], distance[1]);
                }
            }
            applyScale();
        });
        updateIndicator();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Auto play resumes on attach. Detaching removes the pending task, so no step runs on a
        // view that is off screen.
        startAutoPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(autoPlayTask);
        super.onDetachedFromWindow();
    }

    private boolean isLooping() {
        // A single page never loops, so its adapter holds exactly one item.
        return infinite && size > 1;
    }

    private void startAutoPlay() {
        handler.removeCallbacks(autoPlayTask);
        if (shown && autoPlay && size > 1) {
            handler.postDelayed(autoPlayTask, AUTO_PLAY_DELAY);
        }
    }

    private int currentAdapterPosition() {
        if (snapHelper == null) {
            return RecyclerView.NO_POSITION;
        }
        // The current page is the one the snap helper would settle on, not the first visible one.
        // With no laid-out child the result is NO_POSITION.
        View view = snapHelper.findSnapView(layoutManager);
        return view == null ? RecyclerView.NO_POSITION : layoutManager.getPosition(view);
    }

    private void updateIndicator() {
        int selectedColor = ContextCompat.getColor(getContext(), R.color.colorAccent);
        for (int i = 0; i < indicator.getChildCount(); i++) {
            View dot = indicator.getChildAt(i);
            boolean selected = i == currentItem;
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(dp(4));
            shape.setColor(selected ? selectedColor : Color.LTGRAY);
            dot.setBackground(shape);
            ViewGroup.LayoutParams params = dot.getLayoutParams();
            // THIN_WORM: the current page's dot is stretched into a thin bar.
            params.width = selected && indicatorAnimationType == IndicatorAnimationType.THIN_WORM ? dp(16) : dp(7);
            dot.setLayoutParams(params);
        }
    }

    /** With scale on scroll, pages shrink as they move away from the centre. */
    private void applyScale() {
        if (!scaleOnScroll) {
            return;
        }
        // Pages shrink by up to 15%, growing linearly with the distance of their centre from the
        // list centre and capped at half the list width. For example, at width 1000 a page centred
        // at 750 is 0.5 away and scales to 0.925. Before the first layout the width is 0, so
        // nothing is scaled.
        float center = recyclerView.getWidth() / 2f;
        if (center == 0) {
            return;
        }
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            float childCenter = (child.getLeft() + child.getRight()) / 2f;
            float distance = Math.min(1f, Math.abs(center - childCenter) / center);
            float scale = 1f - 0.15f * distance;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }

    private int dp(int value) {
        // Converts dp to pixels with the display density, rounded: 7 dp at density 2.5 is 17.5,
        // which rounds to 18 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (carouselViewListener != null) {
                // The listener always receives the page index, so a looping carousel binds the
                // same page at many positions.
                carouselViewListener.onBindView(holder.itemView, position % size);
            }
        }

        @Override
        public int getItemCount() {
            // A looping carousel holds 2 × LOOPS copies of the pages: size 5 gives 10000
            // positions.
            return isLooping() ? size * LOOPS * 2 : size;
        }
    }

    /** Snaps the page nearest to the left edge onto it. */
    private static class StartSnapHelper extends PagerSnapHelper {
        @Override
        public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager lm, @NonNull View targetView) {
            // Measures from the page's decorated start, which includes the spacing offset, to the
            // list's padded start, so that edge lines up with the padding.
            OrientationHelper helper = OrientationHelper.createHorizontalHelper(lm);
            return new int[]{helper.getDecoratedStart(targetView) - helper.getStartAfterPadding(), 0};
        }

        @Override
        public View findSnapView(RecyclerView.LayoutManager lm) {
            // Picks the laid-out child whose start is nearest the padded start. Ties keep the
            // earlier child, and with no children the result is null.
            OrientationHelper helper = OrientationHelper.createHorizontalHelper(lm);
            View closest = null;
            int best = Integer.MAX_VALUE;
            for (int i = 0; i < lm.getChildCount(); i++) {
                View child = lm.getChildAt(i);
                int distance = Math.abs(helper.getDecoratedStart(child) - helper.getStartAfterPadding());
                if (distance < best) {
                    best = distance;
                    closest = child;
                }
            }
            return closest;
        }
    }
}
