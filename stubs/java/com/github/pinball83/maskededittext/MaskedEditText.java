/*
 * Stand-in for the masked-edittext library (com.github.pinball83), which no registry here serves:
 * only the members the app calls. The mask is applied for real: each notMaskedSymbol in the mask
 * takes one typed character, and the other mask characters are put in as the typing reaches them.
 */
package com.github.pinball83.maskededittext;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;

public class MaskedEditText extends EditText {
    private final String mask;
    private final char freeSymbol;
    private boolean formatting;

    MaskedEditText(Context context, String mask, char freeSymbol) {
        super(context);
        this.mask = mask;
        this.freeSymbol = freeSymbol;
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(mask.length()) });
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) return;
                String formatted = format(s.toString());
                if (!formatted.equals(s.toString())) {
                    formatting = true;
                    s.replace(0, s.length(), formatted);
                    formatting = false;
                }
            }
        });
    }

    /** Lays the typed characters of text into the mask, dropping the mask's own characters. */
    String format(String text) {
        StringBuilder typed = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (mask.indexOf(ch) < 0 || ch == freeSymbol) typed.append(ch);
        }
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < mask.length() && next < typed.length(); i++) {
            char m = mask.charAt(i);
            out.append(m == freeSymbol ? typed.charAt(next++) : m);
        }
        return out.toString();
    }

    public static class Builder {
        private final Context context;
        private String mask = "";
        private String notMaskedSymbol = "*";

        public Builder(Context context) {
            this.context = context;
        }

        public Builder mask(String mask) {
            this.mask = mask;
            return this;
        }

        public Builder notMaskedSymbol(String symbol) {
            this.notMaskedSymbol = symbol;
            return this;
        }

        public MaskedEditText build() {
            return new MaskedEditText(context, mask, notMaskedSymbol.charAt(0));
        }
    }
}
