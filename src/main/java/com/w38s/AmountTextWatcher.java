/*
 * Reformats an amount field as the user types: each edit strips every non-digit, parses what is
 * left as a long, and writes it back grouped with the Indonesian locale's separators. The cursor
 * is then moved to the end.
 */
package com.w38s;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Objects;

class AmountTextWatcher implements TextWatcher {

    private final BalanceActivity activity;
    private final EditText amountInput;

    AmountTextWatcher(BalanceActivity activity, EditText text){
        this.activity = activity;
        this.amountInput = text;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable c) {
        // The listener is detached before setText so the rewrite does not re-enter
        // afterTextChanged. It is attached again at the end.
        amountInput.removeTextChangedListener(this);


        try {
            String originalString = c.toString().replaceAll("[^\\d]", "");

            DecimalFormat dc = (DecimalFormat) NumberFormat.getInstance(new Locale("in","ID"));
            dc.applyPattern("#,##0.###");
            // For example, 1250000 becomes 1.250.000, since the in_ID grouping separator is a dot.
            String formattedString = dc.format(Long.parseLong(originalString));

            amountInput.setText(formattedString);
            amountInput.setSelection(Objects.requireNonNull(amountInput.getText()).length());
        } catch (NumberFormatException nfe) {
            // An emptied field or more digits than a long can hold fails parsing, and the text
            // stays as typed.
            nfe.printStackTrace();
        }

        amountInput.addTextChangedListener(this);
    }
}
