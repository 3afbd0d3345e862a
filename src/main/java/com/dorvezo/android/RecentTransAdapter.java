/*
 * Binds an array of transaction rows to list row views, showing each row's type icon, title,
 * date/time and signed, coloured amount. getView reuses or inflates a row, stores that row's views
 * in fields, then builds a two-decimal amount string and picks icon, colour and title by
 * transaction type. The view fields and the amount field hold the row currently being bound.
 * grabImageAndTextViews must run before showListItemsByType, and showListItemsByType sets amount
 * before it calls showListItem, which reads those fields rather than taking them as parameters.
 */
package com.dorvezo.android;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lib.logthisannotations.annotation.LogThis;

import java.math.BigDecimal;
import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

public class RecentTransAdapter extends BaseAdapter {

    private Context context;
    /**
     * Each row is read as [0] numeric amount, [1] transaction type, [2] date/time text; getView
     * indexes every row up to position 2.
     */
    private String[][] data;
    /**
     * These view fields are overwritten on every getView call, so they only hold the views of the
     * row being bound at that moment.
     */
    TextView lbl_amount, lbl_description;
    ImageView image_icon;
    private TextView lbl_datetime;
    /**
     * Formatted amount of the row being bound, set by showListItemsByType so that showListItem can
     * read it without a parameter.
     */
    private String amount;


    public RecentTransAdapter(String[][] data, Context context) {
        this.data = data;
        this.context = context;
    }

    @LogThis
    @Override
    public int getCount() {
        // One list row per element of data; a null array throws here.
        return data.length;
    }

    @LogThis
    @Override
    public Object getItem(int position) {
        // No row object is exposed: every position returns null.
        return null;
    }

    @LogThis
    @Override
    public long getItemId(int position) {
        // Every position reports the same id, 0.
        return 0;
    }

    @LogThis
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The returned view is the one this row binds to and returns, whether recycled or newly
        // inflated.
        convertView = inflateRow(convertView);
        String desc = data[position][1];
        grabImageAndTextViews(convertView);
        // The raw type string is shown first; most types replace it with a string resource in
        // showListItem, Gift-Sent and ReloadCard keep it, and unknown types blank it.
        lbl_description.setText(desc);
        lbl_datetime.setText(data[position][2]);
        // The amount column is padded to two decimals, e.g. "12.5" becomes "12.50".
        String currencyNumberString = buildCurrencyNumberString(data[position][0]);

        showListItemsByType(data[position][1], parent, lbl_description, lbl_amount, image_icon, currencyNumberString);
        return convertView;
    }

    @LogThis
    private View inflateRow(View convertView) {
        if (convertView == null) {
            // Inflated without a parent, using the application context rather than the parent's.
            convertView = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.row_card_transactions, null);
        }
        return convertView;
    }

    @LogThis
    private void grabImageAndTextViews(View rowView) {
        lbl_datetime = rowView.findViewById(R.id.txt_datetime);
        lbl_description = rowView.findViewById(R.id.txt_description);
        lbl_amount = rowView.findViewById(R.id.txt_amount);
        image_icon = rowView.findViewById(R.id.image_icon);
    }

    @LogThis
    private String buildCurrencyNumberString(String val) {
        // A non-numeric amount string makes the BigDecimal constructor throw
        // NumberFormatException, which stops the row from binding.
        BigDecimal amount = new BigDecimal(val);
        double currencyAmount = amount.doubleValue();
        String sFormatNum;
        // Pad a trailing zero when the amount has at most one decimal digit. The cents are taken
        // from the exact decimal, as 1.1 * 100 in double is not a whole number.
        double cents = amount.movePointRight(2).doubleValue();
        // A whole multiple of 10 cents means Double.toString printed one decimal digit; e.g. "12"
        // gives cents 1200, "12.5" gives 1250, "-3.4" gives -340, and all three match.
        if (cents % -10 == 0 ||
                cents % 10 == 0 ||
                cents % 100 == 0 ||
                cents % -100 == 0) {
            // Appending the int 0 adds one character: 12.0 prints "12.0" and becomes "12.00", and
            // 12.5 becomes "12.50".
            sFormatNum = Double.toString(currencyAmount) + 0;

        } else {

            // Two decimal digits are already printed, e.g. "12.34" gives cents 1234 and stays
            // "12.34".
            sFormatNum = Double.toString(currencyAmount);

        }
        return sFormatNum;
    }

    @LogThis
    private void showListItemsByType(String transactionType, ViewGroup parent, TextView lbl_description, TextView lbl_amount, ImageView image_icon, String currencyNumberString) {
        amount = currencyNumberString;
        // This local context, taken from the list's parent, is used for the colours below;
        // showListItem uses the adapter's own context field.
        Context context = parent.getContext();

        switch (transactionType) {
            case "PromoGift":
                showListItem(R.drawable.glyphicons_70_gift, R.string.promo_gift);
                break;
            // Gift-Sent keeps the raw type as description and shows the amount with no sign
            // prefix, in the secondary colour.
            case "Gift-Sent":
                image_icon.setImageResource(R.drawable.glyphicons_70_gift);
                lbl_description.setTextColor(ContextCompat.getColor(context, R.color.secondary_color));
                lbl_amount.setTextColor(ContextCompat.getColor(context, R.color.secondary_color));
                lbl_amount.setText(MessageFormat.format("${0}", currencyNumberString));
                break;
            case "GiftIssue":
                showListItem(R.drawable.glyphicons_70_gift, R.string.gift_issue);
                break;
            case "LoyaltyIssue":
                showListItem(R.drawable.glyphicons_50_star, R.string.loyalty_issue);
                break;
            case "PromoLoyaltyIssue":
                showListItem(R.drawable.glyphicons_66_tag, R.string.promo_issue);
                break;
            case "GiftFund":
                showListItem(R.drawable.glyphicons_70_gift, R.string.gift_fund);
                break;
            case "LoyaltyFund":
                showListItem(R.drawable.glyphicons_50_star, R.string.loyalty_fund);
                break;
            case "TransferFund":
                showListItem(R.drawable.glyphicons_458_transfer, R.string.transfer_fund);
                break;
            case "PromoTransferFund":
                showListItem(R.drawable.glyphicons_66_tag, R.string.promo_transfer_fund);
                break;
            case "PromoLoyaltyFund":
                showListItem(R.drawable.glyphicons_66_tag, R.string.promo_fund);
                break;
            case "GiftRefund":
                showListItem(R.drawable.glyphicons_70_gift, R.string.gift_refund);
                break;
            case "LoyaltyRefund":
                showListItem(R.drawable.glyphicons_50_star, R.string.loyalty_refund);
                break;
            case "GiftRedeem":
                showListItem(R.drawable.glyphicons_70_gift, R.string.gift_redeem);
                break;
            case "TransferRedeem":
                showListItem(R.drawable.glyphicons_458_transfer, R.string.transfer_redeem);
                break;
            case "PromoTransferRedeem":
                showListItem(R.drawable.glyphicons_66_tag, R.string.promo_transfer_redeem);
                break;
            case "LoyaltyRedeem":
                showListItem(R.drawable.glyphicons_50_star, R.string.loyalty_redeem);
                break;
            case "PromoLoyaltyRedeem":
                showListItem(R.drawable.glyphicons_50_star, R.string.promo_loyalty_redeem);
                break;
            case "LoyaltyClear":
                showListItem(R.drawable.glyphicons_50_star, R.string.loyalty_funds_cleared);
                break;
            case "PromoExpire":
                showListItem(R.drawable.glyphicons_66_tag, R.string.promo_expired);
                break;
            case "ReloadCard":
                // Reload keeps the raw type as description and is drawn as an addition.
                image_icon.setImageResource(R.drawable.glyphicons_458_transfer);
                lbl_description.setTextColor(ContextCompat.getColor(context, R.color.primary_color));
                lbl_amount.setTextColor(ContextCompat.getColor(context, R.color.primary_color));
                lbl_amount.setText(MessageFormat.format("+ ${0}", currencyNumberString));
                break;
            // Unknown types show a blank description, the plain amount in the secondary colour and
            // the row's placeholder icon.
            default:
                image_icon.setImageResource(R.drawable.placeholder_transaction);
                lbl_description.setTextColor(ContextCompat.getColor(context, R.color.secondary_color));
                lbl_description.setText("");
                lbl_amount.setTextColor(ContextCompat.getColor(context, R.color.secondary_color));
                lbl_amount.setText(MessageFormat.format("${0}", currencyNumberString));
        }
    }

    @LogThis
    private void showListItem(int iconId, int listItemTitleMsgStringId) {
        image_icon.setImageResource(iconId);
        // A leading minus sign selects the debit style: "-5.00" is shown as "- $5.00" in the
        // secondary colour.
        if (StringUtils.startsWith(amount, "-")) {
            lbl_amount.setText(MessageFormat.format("- ${0}", amount.substring(1)));
            lbl_description.setTextColor(ContextCompat.getColor(context, R.color.secondary_color));
            lbl_amount.setTextColor(ContextCompat.getColor(context, R.color.secondary_color));
        } else {
            lbl_description.setTextColor(ContextCompat.getColor(context, R.color.primary_color));
            lbl_amount.setTextColor(ContextCompat.getColor(context, R.color.primary_color));
            // Any other amount, including zero, is drawn as a credit: "5.00" becomes "+ $5.00" in
            // the primary colour.
            lbl_amount.setText(MessageFormat.format("+ ${0}", amount));
        }
        // The title resource replaces the raw type text set in getView.
        lbl_description.setText(listItemTitleMsgStringId);
    }
}
