/*
 * Shows a single-line scrolling text card whose content is parsed as HTML, with optional colors
 * from the model applied only outside the dark theme.
 */
package components;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import app.adapter.SectionRenderer;

import web.id.isipulsa.appkita.R;

/**
 * Running text section widget.
 * Shows the marquee-scrolling text banner with optional background/text colors.
 */
public class RunningTextSection {

    public final SectionRenderer screen;
    public final RunningTextModel data;
    public final View view;

    private final MaterialCardView card;
    private final TextView textView;

    public static class RunningTextModel {
        public String text;
        public String backgroundColor;
        public String textColor;
    }

    public RunningTextSection(SectionRenderer screen, RunningTextModel data) {
        this.screen = screen;
        this.data = data;
        view = View.inflate(screen.activity, R.layout.main_content_running_text, null);
        card = view.findViewById(R.id.materialCardView);
        textView = view.findViewById(R.id.text);
    }

    public RunningTextSection bind() {
        // In the dark theme the model's colors are ignored and the layout's own colors stay. The
        // literal transparent clears both the background and the card color; any other value goes
        // to Color.parseColor, which throws IllegalArgumentException on a format it does not know.
        if (!screen.prefs.isDarkTheme()) {
            if (data.backgroundColor != null && !data.backgroundColor.isEmpty()) {
                if (data.backgroundColor.equals("transparent")) {
                    card.setBackgroundColor(Color.TRANSPARENT);
                    card.setCardBackgroundColor(Color.TRANSPARENT);
                } else {
                    card.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor(data.backgroundColor)));
                }
            }
            if (data.textColor != null && !data.textColor.isEmpty()) {
                textView.setTextColor(Color.parseColor(data.textColor));
            }
        }
        // From API 24 the legacy HTML mode is passed explicitly; older releases use the
        // one-argument form.
        textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(data.text, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(data.text));
        // A TextView marquee scrolls only while the view is selected, so this call and the
        // single-line setting make the text run.
        textView.setSelected(true);
        textView.setSingleLine();
        return this;
    }
}
