package com.sanityaudio.premium;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One price option of the premium dialog: the price with its currency, the price per month (or
 * "pay only once") and, for a subscription with a free trial, the trial mark. Tapping it buys.
 */
public class PriceView extends LinearLayout {
    private final TextView priceText;
    private final TextView monthlyPriceText;
    private final TextView freeTrialText;
    private String price = "";
    private String currency = "";

    public PriceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        priceText = addText();
        monthlyPriceText = addText();
        freeTrialText = addText();
        freeTrialText.setText(R.string.free_trial);
        freeTrialText.setVisibility(GONE);
    }

    private TextView addText() {
        TextView text = new TextView(getContext());
        addView(text);
        return text;
    }

    public void setPrice(String price) {
        this.price = price;
        priceText.setText(price + " " + currency);
    }

    public void setCurrency(String currency) {
        this.currency = currency;
        priceText.setText(price + " " + currency);
    }

    public void setMonthlyPrice(String monthlyPrice) {
        monthlyPriceText.setText(monthlyPrice);
    }

    public void setFreeTrial(boolean freeTrial) {
        freeTrialText.setVisibility(freeTrial ? VISIBLE : GONE);
    }
}
