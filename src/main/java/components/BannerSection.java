/*
 * Builds a banner carousel from a parsed BannerModel. Parser turns the JSON section into banner
 * items plus settings, and the constructor inflates the layout and looks up the frame and the
 * carousel. bind then waits for the frame's first layout with a non-zero width before it
 * configures the carousel. setupCarousel sizes every page from the settings, caps that size at the
 * measured frame width and shows at most five banners. Each page loads its image through Picasso
 * and, when its banner has a link, passes clicks to the app's URL handler. Nothing is shown until
 * bind is called.
 */
package components;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w38s.carouselview.CarouselView;

import app.adapter.SectionRenderer;
import app.carousel.CarouselOffset;
import app.carousel.IndicatorAnimationType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import web.id.isipulsa.appkita.R;

/**
 * Banner/carousel section widget.
 * Wraps CarouselView with configurable settings and dynamic layout.
 */
public class BannerSection {

    public final SectionRenderer screen;
    public final BannerModel data;
    public final View view;

    public final View frame;
    /**
     * Receives its pages only inside setupCarousel, after the frame has been measured.
     */
    public final CarouselView carousel;

    /**
     * Plain holder that Parser fills. banners keeps the JSON order, and settings starts as an
     * empty BannerSettings until Parser replaces it.
     */
    public static class BannerModel {
        public ArrayList<BannerItem> banners = new ArrayList<>();
        public BannerSettings settings = new BannerSettings();

        public static class BannerItem {
            public String imageUrl;
            public String link;
        }

        public static class BannerSettings {
            public String offsetType;
            public boolean scaleOnScroll;
            public boolean autoPlay;
            public boolean indicatorVisible;
            public int currentItem;
            public int width;
            public int height;

            /**
             * Every key is optional and falls back to a default: offset left, scaling and autoplay
             * off, indicator shown unless hide_indicator is true, start item 0, and a size of 1200
             * by 400 in units that setupCarousel multiplies by screen density. A key that is
             * present but has the wrong type makes its getter throw JSONException.
             */
            public static BannerSettings fromJson(JSONObject config) throws JSONException {
                BannerSettings settings = new BannerSettings();
                settings.offsetType = config.has("offset_type") ? config.getString("offset_type") : "left";
                settings.scaleOnScroll = config.has("scale_on_scroll") && config.getBoolean("scale_on_scroll");
                settings.autoPlay = config.has("auto_play") && config.getBoolean("auto_play");
                settings.indicatorVisible = !(config.has("hide_indicator") && config.getBoolean("hide_indicator"));
                // current_item is treated as one-based: setupCarousel subtracts one, so 0 and 1
                // both start on the first page.
                settings.currentItem = config.has("current_item")
                        ? config.getInt("current_item") : 0;
                settings.width = config.has("width")
                        ? config.getInt("width") : 1200;
                settings.height = config.has("height")
                        ? config.getInt("height") : 400;
                return settings;
            }
        }
    }

    /**
     * Reads a banner of the top menu the way the page's "banner" section is read: "data" as
     * [{image, url}] and an optional "config".
     */
    public static class Parser {
        /**
         * data is required, and every entry needs both image and url, otherwise JSONException
         * propagates. A missing config becomes an empty object, so every setting takes its
         * default. An empty data array gives a model with no banners.
         */
        public static BannerModel parse(JSONObject json) throws JSONException {
            BannerModel model = new BannerModel();
            JSONArray data = json.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                BannerModel.BannerItem item = new BannerModel.BannerItem();
                item.imageUrl = data.getJSONObject(i).getString("image");
                item.link = data.getJSONObject(i).getString("url");
                model.banners.add(item);
            }
            model.settings = BannerModel.BannerSettings.fromJson(json.has("config") ? json.getJSONObject("config") : new JSONObject());
            return model;
        }
    }

    public BannerSection(SectionRenderer screen, BannerModel data) {
        this.screen = screen;
        this.data = data;
        view = View.inflate(screen.activity, R.layout.main_content_banner, null);
        frame = view.findViewById(R.id.frameLayout);
        carousel = view.findViewById(R.id.carouselView);
    }

    public BannerSection bind() {
        // The frame has no width until it has been laid out, so setup waits for a layout pass with
        // a non-zero width. The listener then removes itself so setup runs only once, and the
        // frame is hidden afterwards.
        frame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (frame.getWidth() != 0) {
                    frame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setupCarousel(frame.getWidth());
                    frame.setVisibility(View.GONE);
                }
            }
        });
        // Requests a layout pass so the listener gets a chance to fire.
        frame.requestLayout();
        return this;
    }

    private void setupCarousel(int frameWidth) {
        // The float density is cast to int, so a density of 2.75 multiplies sizes by 2.
        int density = (int) screen.activity.getResources().getDisplayMetrics().density;
        int carouselWidth = data.settings.width * density;
        int carouselHeight = data.settings.height * density;
        CarouselOffset offset;

        // START alignment is used only for the default left offset without scaling; any other
        // offset_type, or scale_on_scroll, centers the pages.
        if (data.settings.scaleOnScroll || !data.settings.offsetType.equals("left")) {
            offset = CarouselOffset.CENTER;
        } else {
            offset = CarouselOffset.START;
        }

        // Wider than the frame: fill the frame width at a 3:1 ratio
        if (carouselWidth > frameWidth) {
            // Example: 1200 by 400 at density 2 gives 2400 by 800, which in a 1080-pixel frame
            // becomes 1080 by 360.
            carouselWidth = frameWidth;
            carouselHeight = frameWidth / 3;
        }

        // At most five pages are shown even when more banners were parsed, and page positions
        // index data.banners directly.
        carousel.setSize(Math.min(data.banners.size(), 5));
        carousel.setResource(R.layout.center_carousel_item);
        carousel.setIndicatorAnimationType(IndicatorAnimationType.THIN_WORM);
        carousel.setCarouselOffset(offset);
        carousel.setSpacing(0);
        carousel.setAutoPlay(data.settings.autoPlay);
        carousel.setIndicatorVisible(data.settings.indicatorVisible);
        carousel.setInfinite(true);
        carousel.setScaleOnScroll(data.settings.scaleOnScroll);

        // Copied into finals because the lambda below cannot capture the reassigned locals.
        final int finalCarouselWidth = carouselWidth;
        final int finalCarouselHeight = carouselHeight;

        carousel.setCarouselViewListener((view, position) -> {
            MaterialCardView card = view.findViewById(R.id.materialCardView);
            ImageView imageView = view.findViewById(R.id.imageView);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) card.getLayoutParams();
            // Recycled pages start again from the layout's own margins.
            if (card.getTag() == null) {
                card.setTag(new int[]{params.leftMargin, params.rightMargin});
            }
            // Restoring the stored margins on every bind stops the doubling below from compounding
            // on recycled pages.
            params.leftMargin = ((int[]) card.getTag())[0];
            params.rightMargin = ((int[]) card.getTag())[1];
            params.width = finalCarouselWidth;
            params.height = finalCarouselHeight;
            // With scaling the pages sit edge to edge. In START mode the first and last shown
            // pages get doubled outer margins, so a 16-pixel left margin on page 0 becomes 32.
            if (data.settings.scaleOnScroll) {
                params.leftMargin = 0;
                params.rightMargin = 0;
            } else if (offset == CarouselOffset.START) {
                if (position == 0) {
                    params.leftMargin *= 2;
                }
                if (position == Math.min(data.banners.size(), 5) - 1) {
                    params.rightMargin *= 2;
                }
            }
            // prefs appends the theme parameter to the image URL, and a failed load shows the
            // broken-image drawable.
            RequestCreator request = Picasso.get()
                    .load(screen.prefs.appendThemeParam(data.banners.get(position).imageUrl));
            request.error(R.drawable.image_broken);
            request.into(imageView);
            // An empty link leaves the card without a new click listener; a non-empty link is
            // passed to the app's URL handler on tap.
            if (!data.banners.get(position).link.isEmpty()) {
                card.setOnClickListener(v -> {
                    screen.prefs.handleUrl(data.banners.get(position).link);
                });
            }
        });

        carousel.setVisibility(View.VISIBLE);
        carousel.show();
        int startPos = data.settings.currentItem;
        // Converts the one-based current_item to a page index, so 3 selects index 2.
        carousel.setCurrentItem(startPos > 0 ? startPos - 1 : 0);
    }
}
