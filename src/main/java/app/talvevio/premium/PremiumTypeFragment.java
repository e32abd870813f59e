/*
 * Dialog that lists monthly, annual and lifetime purchase options with prices taken from the
 * hosting PremiumActivity; it must be attached to that activity, because every field read and
 * every click casts getActivity() to it. A price label is hidden when its price is empty. The
 * annual and lifetime labels show the old price struck through next to a discount price when the
 * activity's discount flag is set and a discount price exists. Taps are forwarded to the
 * activity's purchase methods.
 */
package app.talvevio.premium;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.talvevio.R;

public class PremiumTypeFragment extends AppCompatDialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating with a null parent means layout params from the dialog container are not
        // applied to the root view.
        View view = inflater.inflate(R.layout.fragment_premium_type, null);
        boolean showAnnualDiscount = ((PremiumActivity)getActivity()).ANNUAL_DISCOUNT;
        boolean showLifetimeDiscount = ((PremiumActivity)getActivity()).LIFETIME_DISCOUNT;

        TextView monthlyPriceTv = view.findViewById(R.id.monthlySubPrice);
        String monthlyPrice = ((PremiumActivity)getActivity()).mMonthlySubPrice;
        // The monthly price is checked for null, but the annual and lifetime prices and discounts
        // below must be non-null strings, since isEmpty is called on them directly.
        if (monthlyPrice != null && !monthlyPrice.isEmpty()) {
            monthlyPriceTv.setText(String.format(getString(R.string.per_month), monthlyPrice));
        } else {
            monthlyPriceTv.setText("");
            monthlyPriceTv.setVisibility(View.GONE);
        }

        TextView annualPriceTv = view.findViewById(R.id.annualSubPrice);
        String annualPrice = ((PremiumActivity)getActivity()).mAnnualSubPrice;
        String annualPriceDiscount = ((PremiumActivity)getActivity()).mAnnualSubPriceDiscount;
        if (!annualPrice.isEmpty()) {
            if (!annualPriceDiscount.isEmpty() && showAnnualDiscount) {
                // The regular price is passed as the old, struck-through price and the discount
                // price as the new one.
                annualPriceTv.setText(getTextWithStrikeThrough(getString(R.string.per_year_with_old_price), annualPrice, annualPriceDiscount));
            } else {
                annualPriceTv.setText(String.format(getString(R.string.per_year), annualPrice));
            }
        } else {
            annualPriceTv.setText("");
            annualPriceTv.setVisibility(View.GONE);
        }

        TextView lifetimePriceTv = view.findViewById(R.id.lifetimePrice);
        String lifetimePrice = ((PremiumActivity)getActivity()).mLifetimePrice;
        String priceDiscount = ((PremiumActivity)getActivity()).mLifetimePriceDiscount;
        if (!lifetimePrice.isEmpty()) {
            if (!priceDiscount.isEmpty() && showLifetimeDiscount) {
                lifetimePriceTv.setText(getTextWithStrikeThrough(getString(R.string.one_time_with_old_price), lifetimePrice, priceDiscount));
            } else {
                lifetimePriceTv.setText(String.format(getString(R.string.one_time), lifetimePrice));
            }
        } else {
            lifetimePriceTv.setText("");
            lifetimePriceTv.setVisibility(View.GONE);
        }
        // Each listener fetches the activity at tap time instead of keeping a reference from
        // creation.
        view.findViewById(R.id.monthlySubscription)
                .setOnClickListener(v -> ((PremiumActivity)getActivity()).makeMonthlySubscription());
        view.findViewById(R.id.annualSubscription)
                .setOnClickListener(v -> ((PremiumActivity) getActivity()).makeAnnualSubscription());
        view.findViewById(R.id.lifetimePurchase)
                .setOnClickListener(v -> ((PremiumActivity) getActivity()).makeLifeTimePurchase());
        return view;
    }

    /**
     * Formats the template with oldPrice as the first argument and newPrice as the second, then
     * strikes the first occurrence of oldPrice; with a template "%1$s %2$s" and prices "10" and
     * "7", the text is "10 7" and characters 0 to 2 are struck. If the same text appears earlier
     * in the template, that earlier occurrence is the one struck.
     */
    private SpannableStringBuilder getTextWithStrikeThrough(String template, String oldPrice, String newPrice) {
        String text = String.format(template, oldPrice, newPrice);
        int oldPriceStart = text.indexOf(oldPrice);
        SpannableStringBuilder spanTxt = new SpannableStringBuilder(text);
        spanTxt.setSpan(new StrikethroughSpan(), oldPriceStart, oldPriceStart + oldPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanTxt;
    }
}
