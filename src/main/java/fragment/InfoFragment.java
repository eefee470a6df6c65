/*
 * Holds send-money info values pushed in through setters and draws them into the info layout once
 * both the values and the view exist. The setters only store; update marks the data as loaded and,
 * if the view is already inflated, fills every text view from the stored values. onCreateView
 * inflates once and calls update again when data came first, so data and view may arrive in either
 * order. Money goes through the shared ConfigManager, which needs the activity.
 */
package fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import java.util.Iterator;

import org.json.JSONObject;

import app.config.ConfigManager;

import web.id.isipulsa.appkita.R;

/**
 * The send-money info tab: limits, fees, banks, operational time and terms, as the send tab's
 * load reported them through SMTabListener. Values set before the view exists are shown when it
 * is created.
 */
public class InfoFragment extends Fragment {
    /**
     * Used only to get the ConfigManager; it is null from the no-argument constructor until
     * onAttach sets it.
     */
    Activity activity;
    private View root;
    private JSONObject banks, operationalTime, tos;
    /**
     * Plain numbers handed to formatCurrency; fee is also added to each bank's own fee in the bank
     * list.
     */
    private long min, max, fee;
    private String amountLimit, accountLimit;
    /**
     * Set by the first update; it lets onCreateView redraw data that arrived before the view did.
     */
    private boolean loaded;

    /**
     * The activity given here is replaced by the host activity in onAttach.
     */
    public InfoFragment(Activity activity) {
        this.activity = activity;
    }

    /** The system recreates the fragment (rotation, process restore) with this one; onAttach gives it its activity. */
    public InfoFragment() {
        this(null);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = requireActivity();
    }

    public void setBanks(JSONObject banks) {
        this.banks = banks;
    }

    public void setMin(long min) {
        this.min = min;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public void setFee(long fee) {
        this.fee = fee;
    }

    public void setAmountLimit(String amountLimit) {
        this.amountLimit = amountLimit;
    }

    public void setAccountLimit(String accountLimit) {
        this.accountLimit = accountLimit;
    }

    public void setOperationalTime(JSONObject operationalTime) {
        this.operationalTime = operationalTime;
    }

    public void setTos(JSONObject tos) {
        this.tos = tos;
    }

    /** Shows the values set so far; does nothing more until the view exists. */
    public void update() {
        loaded = true;
        // Before inflation only the flag is kept; onCreateView calls back here.
        if (root == null) return;
        ConfigManager config = ConfigManager.getInstance(activity);

        ((TextView) root.findViewById(R.id.minMax)).setText(getString(R.string.sm_info_min_max)
                .replace("{MIN}", config.formatCurrency(min))
                .replace("{MAX}", config.formatCurrency(max)));
        ((TextView) root.findViewById(R.id.fee)).setText(config.formatCurrency(fee));
        ((TextView) root.findViewById(R.id.amountLimit)).setText(amountLimit);
        ((TextView) root.findViewById(R.id.accountLimit)).setText(accountLimit);

        // Each operational time key gives one "key: value" line, in the object's key order, with
        // newlines only between lines; a null object leaves the view empty.
        StringBuilder hours = new StringBuilder();
        if (operationalTime != null) {
            Iterator<String> keys = operationalTime.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (hours.length() > 0) hours.append("\n");
                hours.append(key).append(": ").append(operationalTime.optString(key));
            }
        }
        ((TextView) root.findViewById(R.id.operationalTime)).setText(hours.toString());

        // Each bank with the fee the user pays for it (its own fee plus the base fee).
        StringBuilder bankList = new StringBuilder();
        if (banks != null) {
            Iterator<String> keys = banks.keys();
            while (keys.hasNext()) {
                JSONObject bank = banks.optJSONObject(keys.next());
                // Entries that are not objects are skipped without leaving a blank line.
                if (bank == null) continue;
                if (bankList.length() > 0) bankList.append("\n");
                // With a bank fee of 2500 and a base fee of 6500, the line shows
                // formatCurrency(9000).
                bankList.append(bank.optString("name")).append(" - ")
                        .append(config.formatCurrency(bank.optLong("fee") + fee));
                // Any status other than exactly OPERATIONAL, a missing one included, adds the
                // closed note.
                if (!"OPERATIONAL".equals(bank.optString("status"))) {
                    bankList.append(" (").append(getString(R.string.sm_info_bank_closed)).append(")");
                }
            }
        }
        ((TextView) root.findViewById(R.id.banks)).setText(bankList.toString());

        // Without tos the title and text keep whatever the layout already holds.
        if (tos != null) {
            ((TextView) root.findViewById(R.id.tosTitle)).setText(tos.optString("title"));
            ((TextView) root.findViewById(R.id.tos)).setText(HtmlCompat.fromHtml(tos.optString("content"), HtmlCompat.FROM_HTML_MODE_LEGACY));
        }

        // The spinner stays until the first update that finds a view, and then the content is
        // shown.
        root.findViewById(R.id.progressBar).setVisibility(View.GONE);
        root.findViewById(R.id.content).setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls reuse the first inflated view, so the text already set is kept instead of a
        // fresh empty layout.
        if (root != null) return root;
        root = inflater.inflate(R.layout.sm_fragment_info, container, false);
        if (loaded) update();
        return root;
    }
}
