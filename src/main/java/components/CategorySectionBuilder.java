/*
 * Wraps one inflated main_content_category view. bind() applies the CategoryModel's list settings
 * to it and returns the builder, so construction and binding can be chained. Colours arrive as
 * strings for Color.parseColor, and most are applied only outside the dark theme, leaving the
 * layout's own colours there. Clicks lead to MenuActions, MenuBottomSheet and the prefs' URL
 * handler, and each category's fold state is kept in the shared preferences.
 */
package components;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import app.adapter.SectionRenderer;
import app.adapter.SubcategoryAdapter;
import app.config.Product;
import app.dialog.MenuBottomSheet;
import app.network.MenuActions;

import java.util.ArrayList;

import web.id.isipulsa.appkita.R;

/**
 * Category section: a card with a title and a grid of product tiles. Past max_visible tiles, the
 * last one becomes "other" and opens every product in a sheet. An optional "more" link sits
 * below, and default categories can be folded with the show/hide button.
 */
public class CategorySectionBuilder {

    public final SectionRenderer screen;
    public final CategoryModel data;
    public final View view;

    public static class CategoryModel {
        public String title;
        /** null when there is no "more" link. */
        public More more = new More();
        public ArrayList<Product> products = new ArrayList<>();
        public Product.ProductListSettings settings = new Product.ProductListSettings();

        public static class More {
            public String label;
            public String url;
        }
    }

    public CategorySectionBuilder(SectionRenderer screen, CategoryModel data) {
        this.screen = screen;
        this.data = data;
        view = View.inflate(screen.activity, R.layout.main_content_category, null);
    }

    public CategorySectionBuilder bind() {
        final Product.ProductListSettings settings = data.settings;
        // Background, border, title and "other" colours apply only when the theme is not dark; the
        // divider colour applies in both themes.
        final boolean light = !screen.prefs.isDarkTheme();

        MaterialCardView card = view.findViewById(R.id.materialCardView);
        // Without margin the card goes edge to edge with square corners.
        if (!settings.isUseMargin()) {
            ((ViewGroup.MarginLayoutParams) card.getLayoutParams()).setMargins(0, 0, 0, 0);
            card.setRadius(0);
        }
        if (light && !isEmpty(settings.getBackgroundColor())) {
            card.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor(settings.getBackgroundColor())));
        }
        if (light && !isEmpty(settings.getBorderColor())) {
            card.setStrokeColor(Color.parseColor(settings.getBorderColor()));
            // The border is one dp wide, rounded to whole pixels: 3 px at density 3.
            card.setStrokeWidth(Math.round(screen.activity.getResources().getDisplayMetrics().density));
        }

        TextView title = view.findViewById(R.id.title);
        title.setText(data.title);
        // INVISIBLE rather than GONE keeps the space the title takes in its row.
        title.setVisibility(settings.isShowTitle() ? View.VISIBLE : View.INVISIBLE);
        if (light && !isEmpty(settings.getTitleColor())) {
            title.setTextColor(Color.parseColor(settings.getTitleColor()));
        }

        View divider = view.findViewById(R.id.divider);
        divider.setVisibility(settings.isShowDivider() ? View.VISIBLE : View.GONE);
        if (!isEmpty(settings.getDividerColor())) {
            divider.setBackgroundColor(Color.parseColor(settings.getDividerColor()));
        }
        // With neither a title nor a button, the whole title row is removed.
        if (!settings.isShowTitle() && !settings.isShowHideButton()) {
            view.findViewById(R.id.titleLayout).setVisibility(View.GONE);
        }

        final RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setNestedScrollingEnabled(false);
        // A span count below 1 becomes 1, because GridLayoutManager rejects such a count.
        recyclerView.setLayoutManager(new GridLayoutManager(screen.activity, Math.max(1, settings.getSpanCount())));
        // The position of the "other" tile is max_visible - 1, but only when there are more
        // products than max_visible. For example, 10 products with max_visible 8 give 7. With no
        // limit (0) or too few products, 0 is passed.
        int otherPosition = settings.getMaxVisible() > 0 && data.products.size() > settings.getMaxVisible()
                ? settings.getMaxVisible() - 1 : 0;
        final SubcategoryAdapter adapter = new SubcategoryAdapter(data.products, otherPosition, settings.isCircleIcon(), false);
        if (light && !isEmpty(settings.getCategoryColor())) {
            adapter.setOtherTextColor(settings.getCategoryColor());
        }
        adapter.setListener(new SubcategoryAdapter.SubcategoryListener() {
            @Override
            public void onItemClick(int position) {
                MenuActions.openProduct(screen.activity, settings.isCircleIcon(), adapter.getItem(position));
            }

            @Override
            public void onOtherClick(int position) {
                // The sheet lists every product of the category, not only the ones hidden behind
                // "other".
                new MenuBottomSheet.Builder(screen.activity, data.title, data.products, settings.isCircleIcon()).build().show();
            }
        });
        recyclerView.setAdapter(adapter);

        MaterialButton more = view.findViewById(R.id.more);
        // more starts as an empty More, so this branch runs unless the model's more was set to
        // null.
        if (data.more != null) {
            more.setText(data.more.label);
            more.setVisibility(View.VISIBLE);
            more.setOnClickListener(v -> screen.prefs.handleUrl(data.more.url));
        } else {
            more.setVisibility(View.GONE);
        }

        // The fold state of each category is kept by its title.
        ImageButton showHide = view.findViewById(R.id.showHide);
        if (settings.isShowHideButton()) {
            // The key is built from the title, so two categories with the same title share one
            // fold state.
            final String key = "category_hidden_" + data.title;
            showHide.setVisibility(View.VISIBLE);
            applyFold(recyclerView, showHide, screen.prefs.getPreferences().getBoolean(key, false));
            showHide.setOnClickListener(v -> {
                // The stored flag is flipped rather than the list's visibility, so the button, the
                // list and the saved state stay in step.
                boolean hidden = !screen.prefs.getPreferences().getBoolean(key, false);
                screen.prefs.getPreferences().edit().putBoolean(key, hidden).apply();
                applyFold(recyclerView, showHide, hidden);
            });
        } else {
            showHide.setVisibility(View.GONE);
        }
        return this;
    }

    private static void applyFold(RecyclerView list, ImageButton button, boolean hidden) {
        list.setVisibility(hidden ? View.GONE : View.VISIBLE);
        button.setRotation(hidden ? 0 : 180);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
