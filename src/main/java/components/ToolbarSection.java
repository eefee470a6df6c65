/*
 * Fills a toolbar view that the caller owns and passes in as data.view, instead of inflating one.
 * bind() sets the background, logo, title and subtitle, then rebuilds the button row. Icon buttons
 * and the labelled chip are inflated on each call and appended in that order, and each opens its
 * url through preferences when tapped. Images load asynchronously with Picasso, from the url with
 * the theme parameter appended. Unlike the other headers, colors here are applied in both themes.
 */
package components;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.chip.Chip;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import app.adapter.SectionRenderer;

import java.util.ArrayList;
import java.util.List;

import web.id.isipulsa.appkita.R;

/**
 * The top menu's own toolbar (top menu V5): background, logo, title and subtitle, and either a
 * row of icon buttons or one labelled button. It fills the screen's toolbar view (data.view).
 */
public class ToolbarSection {

    public final SectionRenderer screen;
    public final Data data;
    public final View view;

    public static class Data {
        /**
         * Must be set before bind(), since the section draws into this view and never creates one.
         */
        public RelativeLayout view;
        public String background = "";
        public String logo = "";
        public Text title = new Text();
        public Text subtitle = new Text();
        /** null when the toolbar has no icon buttons. */
        public List<Button> buttons = new ArrayList<>();
        /** null when the toolbar has no labelled button. */
        public SingleButton singleButton = new SingleButton();

        public static class Text {
            public String text = "";
            public String textColor = "";
        }

        public static class Button {
            public String icon = "";
            public String url = "";
            public boolean showBadge;
            public String backgroundColor = "";
            public String badgeColor = "";
        }

        public static class SingleButton {
            public String label = "";
            public String url = "";
            public String icon = "";
            public String iconPosition = "";
            public Colors colors = new Colors();
        }

        public static class Colors {
            public String background = "";
            public String stroke = "";
            public String text = "";
        }
    }

    public ToolbarSection(SectionRenderer screen, Data data) {
        this.screen = screen;
        this.data = data;
        // Shares the caller's view; nothing is inflated here.
        this.view = data.view;
    }

    public ToolbarSection bind() {
        if (!data.background.isEmpty()) {
            view.setBackgroundColor(Color.parseColor(data.background));
        }

        ImageView logo = view.findViewById(R.id.toolbarLogo);
        if (!data.logo.isEmpty()) {
            logo.setVisibility(View.VISIBLE);
            // Picasso loads asynchronously, so the logo appears once the image arrives. The theme
            // parameter is added to the url first.
            Picasso.get().load(screen.prefs.appendThemeParam(data.logo)).into(logo);
        } else {
            logo.setVisibility(View.GONE);
        }

        setText(view.findViewById(R.id.toolbarTitle), data.title);
        setText(view.findViewById(R.id.toolbarSubtitle), data.subtitle);

        LinearLayout buttons = view.findViewById(R.id.toolbarButtons);
        // Cleared first, so binding the same toolbar again does not duplicate its buttons.
        buttons.removeAllViews();
        if (data.buttons != null) {
            for (Data.Button button : data.buttons) {
                buttons.addView(createIconButton(button));
            }
        }
        // The chip needs a label; an empty label means no labelled button, even when the object
        // exists.
        if (data.singleButton != null && !data.singleButton.label.isEmpty()) {
            buttons.addView(createChip(data.singleButton));
        }
        return this;
    }

    private void setText(TextView textView, Data.Text text) {
        textView.setText(text.text);
        // An empty text hides the view, so a toolbar can show a title without a subtitle.
        textView.setVisibility(text.text.isEmpty() ? View.GONE : View.VISIBLE);
        if (!text.textColor.isEmpty()) {
            textView.setTextColor(Color.parseColor(text.textColor));
        }
    }

    /**
     * Each call inflates a new button with no parent, and bind() appends it to the row.
     */
    private View createIconButton(Data.Button button) {
        View item = View.inflate(screen.activity, R.layout.toolbar_icon_button, null);
        ImageView icon = item.findViewById(R.id.icon);
        ImageView badge = item.findViewById(R.id.badge);
        if (!button.backgroundColor.isEmpty()) {
            // The background color tints the icon's own background, not the whole item.
            icon.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(button.backgroundColor)));
        }
        if (!button.icon.isEmpty()) {
            Picasso.get().load(screen.prefs.appendThemeParam(button.icon)).into(icon);
        }
        // The badge color is applied only when the badge is shown.
        if (button.showBadge) {
            if (!button.badgeColor.isEmpty()) {
                badge.setImageTintList(ColorStateList.valueOf(Color.parseColor(button.badgeColor)));
            }
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
        if (!button.url.isEmpty()) {
            // The listener is on the whole inflated item, not just the icon.
            item.setOnClickListener(v -> screen.prefs.handleUrl(button.url));
        }
        return item;
    }

    private View createChip(Data.SingleButton button) {
        View item = View.inflate(screen.activity, R.layout.toolbar_button, null);
        Chip chip = item.findViewById(R.id.chip);
        // The chip layout has a badge too, but a labelled button never shows it.
        item.findViewById(R.id.badge).setVisibility(View.GONE);
        chip.setText(button.label);
        if (!button.colors.background.isEmpty()) {
            chip.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor(button.colors.background)));
        }
        if (!button.colors.stroke.isEmpty()) {
            chip.setChipStrokeColor(ColorStateList.valueOf(Color.parseColor(button.colors.stroke)));
        }
        if (!button.colors.text.isEmpty()) {
            chip.setTextColor(Color.parseColor(button.colors.text));
        }
        if (!button.icon.isEmpty()) {
            // The image goes into an ImageView that is never added to the layout; it only serves
            // to get a Drawable once Picasso finishes loading.
            final ImageView imageView = new ImageView(screen.activity);
            Picasso.get().load(screen.prefs.appendThemeParam(button.icon)).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    // Only "end" puts the icon after the label, in the close icon slot. Any other
                    // value, including empty, puts it before the label.
                    if (button.iconPosition.equals("end")) {
                        chip.setCloseIcon(imageView.getDrawable());
                        chip.setCloseIconVisible(true);
                    } else {
                        chip.setChipIcon(imageView.getDrawable());
                        chip.setChipIconVisible(true);
                    }
                }

                @Override
                public void onError(Exception e) {
                    // On a failed load both icon slots are hidden, so the chip shows only its
                    // label.
                    chip.setChipIconVisible(false);
                    chip.setCloseIconVisible(false);
                }
            });
        }
        if (!button.url.isEmpty()) {
            // Here the listener is on the chip itself, not on the inflated item.
            chip.setOnClickListener(v -> screen.prefs.handleUrl(button.url));
        }
        return item;
    }
}
