/*
 * Rewrites the watched field after every edit: it strips non-digits, shifts two decimal places and
 * writes the result back, taking care not to react to its own write.
 */
package it.ralsalor.cesenafc.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Reads the typed digits as cents and shows them as an amount with a decimal comma and no
 * symbol or grouping: "1", "12", "1250" become "0,01", "0,12", "12,50". The text stays readable
 * by Double.parseDouble(text.replace(",", ".")).
 */
public class CurrencyTextWatcher implements TextWatcher {

    private final GothamBoldEditText editText;
    /**
     * The last text written here; an event whose text equals it returns at once.
     */
    private String current = "";

    public CurrencyTextWatcher(GothamBoldEditText editText, Context context) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.toString().equals(current)) {
            return;
        }

        // Typing over "1,25" to get "1,256" gives digits "1256", that is 12.56, shown as "12,56";
        // deleting down to "0,0" gives "00", shown as "0,00".
        String digits = s.toString().replaceAll("[^0-9]", "");
        String formatted = "";
        if (!digits.isEmpty()) {
            BigDecimal amount = new BigDecimal(digits).movePointLeft(2);
            // The ITALY symbols give the comma; "0.00" forces at least one integer digit and
            // exactly two decimals.
            formatted = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.ITALY)).format(amount);
        }

        current = formatted;
        // Detached during setText, so writing the text doesn't call this method again.
        editText.removeTextChangedListener(this);
        editText.setText(formatted);
        editText.setSelection(formatted.length());
        editText.addTextChangedListener(this);
    }
}
