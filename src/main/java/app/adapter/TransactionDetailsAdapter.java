/*
 * Shows a transaction's label/value rows from a DetailItem list supplied by the caller, with the
 * last row styled in bold as the total under a divider. A row whose value is "{HARGA}" is a price
 * placeholder. priceView remembers its bound view so setPriceText can update it on screen, and
 * priceOverride keeps the price for later rebinds. After layout, values longer than collapsedLines
 * are clipped with a tap-to-expand toggle. Shorter values can offer copy-to-clipboard when the
 * item's "copy" option is true.
 */
package app.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;

import java.util.ArrayList;

import app.config.DetailItem;

import web.id.isipulsa.appkita.R;

public class TransactionDetailsAdapter extends RecyclerView.Adapter {
    /**
     * Value rows that wrap to more lines than this start out collapsed to this height.
     */
    final int collapsedLines = 4;
    Typeface bold;
    Typeface regular;
    /**
     * Both colours are captured from the first bound holder before any styling runs, so they hold
     * the layout's original colours used to reset non-total rows.
     */
    int defaultTextColor;
    int valueTextColor;
    private final ArrayList items;
    /**
     * Value view of the row currently bound to the price placeholder, or null when none is bound.
     */
    TextView priceView;
    /**
     * When null, the placeholder row shows the raw "{HARGA}" text.
     */
    String priceOverride;

    public TransactionDetailsAdapter(ArrayList itemList, String priceStr) {
        // The caller's list is kept as-is, so changes to it must be followed by the matching
        // notify calls.
        items = itemList;
        priceOverride = priceStr;
    }

    static class DetailViewHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView titleView;
        private final TextView addView;
        private final TextView valueView;

        DetailViewHolder(View view) {
            super(view);
            divider = view.findViewById(R.id.divider);
            titleView = view.findViewById(R.id.text);
            addView = view.findViewById(R.id.add);
            valueView = view.findViewById(R.id.text2);
        }
    }

    @Override
    public DetailViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.transaction_details_list, viewGroup, false);
        return new DetailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((DetailViewHolder) viewHolder, position);
    }

    public void bindItem(DetailViewHolder viewHolder, int position) {
        Context context = viewHolder.itemView.getContext();

        // fonts and default colors are loaded once
        if (bold == null) {
            bold = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_bold));
            regular = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font));
            defaultTextColor = viewHolder.titleView.getCurrentTextColor();
            valueTextColor = viewHolder.valueView.getCurrentTextColor();
        }

        var map = ((DetailItem) items.get(position)).getOptions();
        // Makes sure the "copy" key is present so the check after layout reads false when the item
        // gave no option.
        if (!map.containsKey("copy")) {
            map.put("copy", false);
        }

        // The last row is the total row: with 5 items, position 4 gets the bold styling and
        // divider, and its add view is hidden.
        if (position == getItemCount() - 1) {
            viewHolder.divider.setVisibility(View.VISIBLE);
            viewHolder.addView.setVisibility(View.GONE);
            viewHolder.titleView.setTypeface(bold);
            viewHolder.titleView.setTextColor(MaterialColors.getColor(context, R.attr.colorOnSurface, Color.BLACK));

            viewHolder.valueView.setTypeface(bold);
            viewHolder.valueView.setTextColor(MaterialColors.getColor(context, R.attr.colorOnSurface, Color.BLACK));
            viewHolder.valueView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        } else {
            viewHolder.divider.setVisibility(View.GONE);
            viewHolder.addView.setVisibility(View.VISIBLE);
            viewHolder.titleView.setTypeface(regular);
            viewHolder.titleView.setTextColor(defaultTextColor);

            viewHolder.valueView.setTypeface(regular);
            viewHolder.valueView.setTextColor(valueTextColor);
            viewHolder.valueView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }

        // set title
        viewHolder.titleView.setText(((DetailItem) items.get(position)).getLabel());

        // price placeholder, shown as priceOverride when one is set
        if (((DetailItem) items.get(position)).getValue().equals("{HARGA}")) {
            priceView = viewHolder.valueView;
            // Uses priceOverride when one was set by setPriceText before this row was bound.
            viewHolder.valueView.setText(priceOverride == null ? ((DetailItem) items.get(position)).getValue() : priceOverride);
        } else {
            // a holder recycled away from the placeholder row no longer takes the price
            if (priceView == viewHolder.valueView) priceView = null;
            viewHolder.valueView.setText(((DetailItem) items.get(position)).getValue());
        }

        // long values are collapsed to collapsedLines and expand on tap
        viewHolder.valueView.post(() -> {
            // getLineCount is only valid after layout, which is why this runs in post(). For
            // example, a value wrapping to 6 lines is collapsed to 4 with an expand icon, while
            // one of 4 lines or fewer is shown in full.
            if (viewHolder.valueView.getLineCount() > collapsedLines) {
                viewHolder.valueView.setCompoundDrawablePadding(0);
                viewHolder.valueView.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        null,
                        ContextCompat.getDrawable(context, R.drawable.ic_baseline_expand_more_24)
                );
                viewHolder.valueView.setMaxLines(collapsedLines);
                // While collapsed the text is not selectable, so taps go to the click listener
                // below.
                viewHolder.valueView.setTextIsSelectable(false);
                viewHolder.valueView.setClickable(true);
                viewHolder.valueView.setOnClickListener(v -> {
                    // Each tap toggles between collapsed and expanded. Expanding removes the icon
                    // and makes the text selectable; collapsing restores the icon and the click
                    // handling.
                    if (viewHolder.valueView.getLineCount() > collapsedLines) {
                        if (viewHolder.valueView.getMaxLines() == collapsedLines) {
                            viewHolder.valueView.setCompoundDrawablesWithIntrinsicBounds(
                                    null,
                                    null,
                                    null,
                                    null
                            );
                            viewHolder.valueView.setTextIsSelectable(true);
                            viewHolder.valueView.setClickable(false);
                        } else {
                            viewHolder.valueView.setTextIsSelectable(false);
                            viewHolder.valueView.setClickable(true);
                            viewHolder.valueView.setCompoundDrawablesWithIntrinsicBounds(
                                    null,
                                    null,
                                    null,
                                    ContextCompat.getDrawable(context, R.drawable.ic_baseline_expand_more_24)
                            );
                        }

                        // For example, a 7-line value with maxLines 4 is set to 7 lines, and the
                        // next tap with maxLines 7 sets it back to 4.
                        int maxLines = viewHolder.valueView.getMaxLines() == collapsedLines ? viewHolder.valueView.getLineCount() : collapsedLines;
                        viewHolder.valueView.setMaxLines(maxLines);
                    }
                });
            } else {
                viewHolder.valueView.setCompoundDrawablePadding(16);
                viewHolder.valueView.setTextIsSelectable(true);
                viewHolder.valueView.setClickable(true);
                // Short values get a max-lines limit equal to their own line count, which resets
                // any collapsed limit left on a recycled holder.
                viewHolder.valueView.setMaxLines(viewHolder.valueView.getLineCount());

                if (map.get("copy") != null && (boolean) map.get("copy")) {
                    viewHolder.valueView.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            ContextCompat.getDrawable(context, R.drawable.ic_baseline_content_copy_16),
                            null
                    );
                    viewHolder.valueView.setOnClickListener(v -> {
                        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboardManager != null) {
                            // The value is read from the item at the holder's position at tap
                            // time, with the row's label as the clip label.
                            var clip = ClipData.newPlainText(viewHolder.titleView.getText(), ((DetailItem) items.get(viewHolder.getAdapterPosition())).getValue());
                            clipboardManager.setPrimaryClip(clip);
                            // The {STR} token in the localized message is replaced by the row's
                            // label.
                            Toast.makeText(context, context.getString(R.string.str_copied).replace("{STR}", viewHolder.titleView.getText()), Toast.LENGTH_SHORT).show();
                        }
                    });
                    viewHolder.valueView.setOnLongClickListener(v -> {
                        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboardManager != null) {
                            var clip = ClipData.newPlainText(viewHolder.titleView.getText(), ((DetailItem) items.get(viewHolder.getAdapterPosition())).getValue());
                            clipboardManager.setPrimaryClip(clip);
                            Toast.makeText(context, context.getString(R.string.str_copied).replace("{STR}", viewHolder.titleView.getText()), Toast.LENGTH_SHORT).show();
                        }
                        // Returning false leaves the long press unconsumed, so the view's own
                        // long-press handling still runs after the copy.
                        return false;
                    });
                } else {
                    viewHolder.valueView.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            null,
                            null
                    );
                    // Clears any copy or expand listener left from an earlier item bound to this
                    // holder.
                    viewHolder.valueView.setOnClickListener(null);
                }
            }
        });
    }

    /**
     * Shows the price in the placeholder row if it is bound, and keeps it for later rebinds.
     */
    public void setPriceText(String price) {
        // Stored first so a placeholder row bound later also shows the price; the visible row is
        // updated right away when one is bound.
        priceOverride = price;
        if (priceView != null) {
            priceView.setText(price);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
