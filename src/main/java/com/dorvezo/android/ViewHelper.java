/*
 * Stateless static helpers for the UI layer. They map server error codes to string resource ids,
 * split a card number into space-separated digit groups, and fill a balance label from a format
 * resource. They also parse a balance JSON reply into gift and loyalty strings and hand them to
 * VariableModule for storage. The two parseBalanceResponse overloads parse identically and differ
 * only in whether a card index is passed on to storage, so any change to the parsing has to be
 * made in both.
 */
package com.dorvezo.android;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ViewHelper {
    /**
     * Matches the code exactly and case-sensitively, so "emailtaken" or a code with surrounding
     * spaces falls through to the generic message. A null code throws NullPointerException,
     * because a switch on a String calls hashCode on it. The result is a resource id, not text, so
     * callers still resolve it through a Context.
     */
    public static int getAPIErrorMessage(String error) {
        int message_id;

        switch (error) {
            case "CannotDeactivateMobileCard":
                message_id = R.string.err_cannot_deactivate_mobile;
                break;
            case "PhoneInvalid":
                message_id = R.string.err_cellphone_number_invalid;
                break;
            case "MissingParameter":
                message_id = R.string.err_missing_parameter;
                break;
            case "Unauthorized":
                message_id = R.string.err_unauthorized;
                break;
            case "NameInvalid":
                message_id = R.string.err_invalid_name;
                break;
            case "BirthdateInvalid":
                message_id = R.string.err_invalid_birthdate;
                break;
            case "EmailTaken":
                message_id = R.string.err_email_taken;
                break;
            case "EmailInvalid":
                message_id = R.string.err_email_invalid;
                break;
            case "PasswordTooShort":
                message_id = R.string.err_password_too_short;
                break;
            case "PasswordNotComplex":
                message_id = R.string.err_password_not_complex;
                break;
            case "CardInvalidForBusiness":
                message_id = R.string.err_card_invalid_for_business;
                break;
            case "CardNotActive":
                message_id = R.string.err_card_not_active;
                break;
            case "CardholderNotFound":
                message_id = R.string.err_cardholder_not_found;
                break;
            case "CardAlreadyActive":
                message_id = R.string.err_card_already_active;
                break;
            case "CardAlreadyRegistered":
                message_id = R.string.err_card_already_registered;
                break;
            case "CardholderNoProfile":
                message_id = R.string.err_cardholder_has_no_profile;
                break;
            case "EmailNotConfirmed":
                message_id = R.string.err_profile_not_confirmed;
                break;
            case "EmailNotRegistered":
                message_id = R.string.err_email_not_registered;
                break;
            case "PasswordInvalid":
                message_id = R.string.err_password_does_not_match;
                break;
            case "CardDuplicate":
                message_id = R.string.err_card_duplicate_detected;
                break;
            case "CardInvalid":
                message_id = R.string.err_card_invalid;
                break;
            case "CardholderInvalid":
                message_id = R.string.err_cardholder_invalid;
                break;
            case "CardRestricted":
                message_id = R.string.err_card_restricted;
                break;
            default:
                // Server gave us an unknown error.  Notify the user that something has gone wrong.
                message_id = R.string.err_invalid_server_response__user_facing;
                break;
        }
        return message_id;
    }

    /**
     * Splits by length. 14 to 17 characters become groups of 6, 4 and the rest; 18 or more become
     * 6, 4, 4 and the rest; anything shorter is returned unchanged. For example "1234567890123456"
     * (16 characters) gives "123456 7890 123456", and a 19-character number gives "123456 7890
     * 1234 56789". Spaces or dashes already in the input count as characters and are not removed.
     */
    public static String cardnumberPrettify(String ugly_cardnumber) {
        String pretty_cardnumber;

        if (14 <= ugly_cardnumber.length() && ugly_cardnumber.length() < 18) {
            String digits_1 = ugly_cardnumber.substring(0, 6);
            String digits_2 = ugly_cardnumber.substring(6, 10);
            String digits_3 = ugly_cardnumber.substring(10);
            pretty_cardnumber = digits_1 + " " + digits_2 + " " + digits_3;
        } else if (ugly_cardnumber.length() >= 18) {
            String digits_1 = ugly_cardnumber.substring(0, 6);
            String digits_2 = ugly_cardnumber.substring(6, 10);
            String digits_3 = ugly_cardnumber.substring(10, 14);
            String digits_4 = ugly_cardnumber.substring(14);
            pretty_cardnumber = digits_1 + " " + digits_2 + " " + digits_3 +  " " + digits_4;
        } else {
            pretty_cardnumber = ugly_cardnumber;
        }

        return pretty_cardnumber;
    }

    /**
     * Passes the last four characters of the card number, then the gift balance, then the loyalty
     * balance as the three format arguments, so the formatter resource must use them in that
     * order. A card number shorter than four characters makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public static String prettifyWithBalances(Context context, String cardnumber, String gift_balance, String loyalty_balance) {
        final String formatter = context.getString(R.string.cardnumber_formatter);
        final String last_four = cardnumber.substring(cardnumber.length() - 4);
        return String.format(formatter, last_four, gift_balance, loyalty_balance);
    }

    /**
     * Both "gift" and "loyalty" must be present as arrays, because optJSONArray returns null
     * otherwise and length() is then called on the result. An empty array means a balance of
     * "0.00". Otherwise the value of the first key yielded by the first element's key iterator is
     * used, so each element is expected to hold a single entry. For example
     * {"gift":[{"amount":"12.50"}],"loyalty":[]} stores gift "12.50" and loyalty "0.00". Malformed
     * text or a non-object first element throws JSONException.
     */
    public static void parseBalanceResponse(Activity activity, String response_text) throws JSONException {
        JSONObject balances_json = new JSONObject(response_text);
        JSONArray gift_balance_json_array = balances_json.optJSONArray("gift");
        JSONArray loyalty_balance_json_array = balances_json.optJSONArray("loyalty");

        String gift_balance;
        if (gift_balance_json_array.length() == 0) {
            gift_balance = "0.00";
        } else {
            JSONObject gift_balance_json = gift_balance_json_array.getJSONObject(0);
            gift_balance = gift_balance_json.getString(gift_balance_json.keys().next());
        }

        String loyalty_balance;
        if (loyalty_balance_json_array.length() == 0) {
            loyalty_balance = "0.00";
        } else {
            JSONObject loyalty_balance_json = loyalty_balance_json_array.getJSONObject(0);
            loyalty_balance = loyalty_balance_json.getString(loyalty_balance_json.keys().next());
        }

        VariableModule.storeBalances(activity, gift_balance, loyalty_balance);
    }

    /**
     * Same parsing and same "0.00" defaults as the overload above; the only difference is that
     * card_index is passed through to VariableModule.storeBalances.
     */
    public static void parseBalanceResponse(Activity activity, String response_text, int card_index) throws JSONException {
        JSONObject balances_json = new JSONObject(response_text);
        JSONArray gift_balance_json_array = balances_json.optJSONArray("gift");
        JSONArray loyalty_balance_json_array = balances_json.optJSONArray("loyalty");

        String gift_balance;
        if (gift_balance_json_array.length() == 0) {
            gift_balance = "0.00";
        } else {
            JSONObject gift_balance_json = gift_balance_json_array.getJSONObject(0);
            gift_balance = gift_balance_json.getString(gift_balance_json.keys().next());
        }

        String loyalty_balance;
        if (loyalty_balance_json_array.length() == 0) {
            loyalty_balance = "0.00";
        } else {
            JSONObject loyalty_balance_json = loyalty_balance_json_array.getJSONObject(0);
            loyalty_balance = loyalty_balance_json.getString(loyalty_balance_json.keys().next());
        }

        VariableModule.storeBalances(activity, gift_balance, loyalty_balance, card_index);
    }
}
