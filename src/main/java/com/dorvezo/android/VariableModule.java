/*
 * Keeps one lazily created, process-wide instance of the user's cards, profile, address and
 * per-card balances, and writes each change through to default SharedPreferences with apply().
 * getInstance builds the instance on first use and fills it from storage; every store and remove
 * method does the same through makeInstance before changing memory and then writing the matching
 * keys. Per-card arrays are stored as one string joined with ARRAY_DELIMITER, and update times are
 * stored as decimal text. On load, balance and time arrays whose count differs from the stored
 * card numbers are replaced by blanks or zeros. current_card_index selects the card that the
 * instance accessors read.
 */
package com.dorvezo.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.lib.logthisannotations.annotation.LogThis;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Process-wide holder of the signed-in user's cards, profile and balances, mirrored into default
 * SharedPreferences. The per-card arrays (cardnumbers, dorvezo_ids, gift_balances,
 * loyalty_balances, balance_update_times) are parallel, and every change must keep them the same
 * length and order.
 */
public class VariableModule {

    // Public Variables
    public String version_number = "";
    public String[] cardnumbers = {};
    public String[] dorvezo_ids = {};
    public String login_email = "";
    /**
     * Index into every per-card array; the navigation methods keep it between 0 and the last card,
     * and removeCard and storeAddedCard adjust it.
     */
    public int current_card_index = 0;
    public String first_name = "";
    public String last_name = "";
    public String email = "";
    public String cellphone_number = "";
    public String birthdate = "";
    /**
     * Defaults to true in memory, but a load from storage without a stored value yields false.
     */
    public boolean contactable = true;
    public String address_line_1 = "";
    public String address_line_2 = "";
    public String city = "";
    public String zipcode_postalcode = "";
    public String province_state = "";
    public String country = "";
    public String[] gift_balances = {};
    public String[] loyalty_balances = {};
    /**
     * Milliseconds since the epoch per card; 0 means the balance was never fetched, as set by
     * storeLoginInfo and storeAddedCard.
     */
    public long[] balance_update_times = {};

    // Private Variables
    private static final String VERSION_NUMBER = "version_number";
    private static final String CARDNUMBERS = "cardnumbers";
    private static final String DORVEZO_IDS = "dorvezo_ids";
    private static final String LOGIN_EMAIL = "login_email";
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    private static final String EMAIL = "email";
    private static final String CELLPHONE_NUMBER = "cellphone_number";
    private static final String BIRTHDATE = "birthdate";
    private static final String CONTACTABLE = "contactable";
    private static final String ADDRESS_LINE_1 = "address_line_1";
    private static final String ADDRESS_LINE_2 = "address_line_2";
    private static final String CITY = "city";
    private static final String ZIPCODE_POSTALCODE = "zipcode_postalcode";
    private static final String PROVINCE_STATE = "province_state";
    private static final String COUNTRY = "country";
    private static final String GIFT_BALANCES = "gift_balances";
    private static final String LOYALTY_BALANCES = "loyalty_balances";
    private static final String BALANCE_UPDATE_TIMES_AS_LONG = "balance_update_times_as_long";
    /**
     * Separator used both to join every per-card array into one preference string and to split it
     * back.
     */
    private static final String ARRAY_DELIMITER = ";;delimiter;;";

    /**
     * Created by makeInstance, replaced by clearInstance, and never set back to null.
     */
    private static VariableModule _instance = null;

    // PUBLIC FUNCTIONS //

    public String cardnumber() {
        // With no cards loaded the arrays are empty, so this accessor and the three after it throw
        // ArrayIndexOutOfBoundsException.
        return cardnumbers[current_card_index];
    }

    public String dorvezoId() {
        return dorvezo_ids[current_card_index];
    }

    public String giftBalance() {
        return gift_balances[current_card_index];
    }

    public String loyaltyBalance() {
        return loyalty_balances[current_card_index];
    }

    public String balanceUpdateTime() {
        long time = balance_update_times[current_card_index];
        // A time of 0 (never updated) gives an empty string instead of a clock time near the
        // epoch.
        if (time == 0) {
            return "";
        } else {
            // A 12-hour clock with an AM/PM marker in the default locale and time zone, e.g.
            // "03:07 PM".
            SimpleDateFormat time_format = new SimpleDateFormat("hh:mm a");
            return time_format.format(new Date(time));
        }
    }

    public boolean isFirstCard() {
        return current_card_index == 0;
    }

    public boolean isLastCard() {
        // With one card, index 0 is both first and last.
        return current_card_index == cardnumbers.length - 1;
    }

    public void selectNextCard() {
        // Clamped, so calling this on the last card leaves the selection unchanged.
        if (current_card_index < cardnumbers.length - 1) {
            current_card_index += 1;
        }
    }

    public void selectPreviousCard() {
        if (current_card_index > 0) {
            current_card_index -= 1;
        }
    }

    public boolean isSingleCard() {
        // Exactly one card; zero cards give false.
        return cardnumbers.length == 1;
    }

    public boolean isPrimaryCard() {
        return current_card_index == 0;
    }

    public boolean isBalanceOutdated(int index) {
        long current_time = new Date().getTime();
        // 1000 * 180 ms is three minutes: a balance fetched at t and checked at t + 200000 is
        // outdated, and a time of 0 always is.
        return current_time - this.balance_update_times[index] > 1000 * 180;
    }

    public boolean isBalanceOutdated() {
        long current_time = new Date().getTime();
        return current_time - this.balance_update_times[current_card_index] > 1000 * 180;
    }

    public boolean isBalanceZero() {
        // Both balances must be exactly the text "0.00"; "0", "0.0" or an empty balance does not
        // count as zero.
        return ("0.00".equals(loyalty_balances[current_card_index]) && ("0.00".equals(gift_balances[current_card_index])));
    }

    // STATIC METHODS //

    @LogThis
    public static VariableModule getInstance(Activity activity) {
        // Storage is read only on the first call; later calls return the cached instance even if
        // preferences changed since then.
        makeInstance(activity);
        return _instance;
    }

    @LogThis
    private static void makeInstance(Activity activity) {
        if (_instance == null) {
            _instance = new VariableModule();
            // _instance must be assigned before loading, since the load and its helpers write into
            // it.
            loadVarsFromStorage(activity);
        }
    }

    @LogThis
    private static void clearInstance() {
        if (_instance != null) {
            // Replaced only when one exists; the fresh object starts with every field at its
            // default and is not reloaded from storage.
            _instance = new VariableModule();
        }
    }

    @LogThis
    private static void loadVarsFromStorage(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        _instance.version_number = preferences.getString(VERSION_NUMBER, "");
        // Without stored card numbers only the version is loaded and every other field keeps its
        // default.
        if (!preferences.getString(CARDNUMBERS, "").isEmpty()) {
            _instance.login_email = preferences.getString(LOGIN_EMAIL, "");
            // No -1 limit here, so trailing empty card numbers are dropped.
            _instance.cardnumbers = preferences.getString(CARDNUMBERS, "").split(ARRAY_DELIMITER);
            // A limit of -1 keeps trailing empty entries, such as a last card without a Dorvezo ID.
            _instance.dorvezo_ids = preferences.getString(DORVEZO_IDS, "").split(ARRAY_DELIMITER, -1);
            _instance.first_name = preferences.getString(FIRST_NAME, "");
            _instance.last_name = preferences.getString(LAST_NAME, "");
            _instance.email = preferences.getString(EMAIL, "");
            _instance.birthdate = preferences.getString(BIRTHDATE, "");
            _instance.cellphone_number = preferences.getString(CELLPHONE_NUMBER, "");
            _instance.contactable = preferences.getBoolean(CONTACTABLE, false);
            _instance.address_line_1 = preferences.getString(ADDRESS_LINE_1, "");
            _instance.address_line_2 = preferences.getString(ADDRESS_LINE_2, "");
            _instance.city = preferences.getString(CITY, "");
            _instance.zipcode_postalcode = preferences.getString(ZIPCODE_POSTALCODE, "");
            _instance.province_state = preferences.getString(PROVINCE_STATE, "");
            _instance.country = preferences.getString(COUNTRY, "");
            // Card numbers are loaded before these three calls because the helpers size and check
            // their results against cardnumbers.length.
            _instance.gift_balances = preferencesValueToStringArray(preferences.getString(GIFT_BALANCES, ""));
            _instance.loyalty_balances = preferencesValueToStringArray(preferences.getString(LOYALTY_BALANCES, ""));
            _instance.balance_update_times = preferencesValueToLongArray(preferences.getString(BALANCE_UPDATE_TIMES_AS_LONG, ""));
        }
    }

    @LogThis
    public static void wipeStoredUserData(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();
        // clear() runs before storeVersion's separate edit, so the wipe removes every key and then
        // only the version is written back.
        editor.clear();
        editor.apply();
        storeVersion(activity);

        // And reset our _instance in memory
        clearInstance();
    }

    @LogThis
    public static void storeBalances(Activity activity, String gift_balance, String loyalty_balance) {
        makeInstance(activity);

        // Balance update time
        long balance_update_time = new Date().getTime();

        // Balance store in memory
        int index = _instance.current_card_index;
        // The arrays are updated in place, so current_card_index must be within the card arrays'
        // length.
        _instance.gift_balances[index] = gift_balance;
        _instance.loyalty_balances[index] = loyalty_balance;
        _instance.balance_update_times[index] = balance_update_time;

        // Balances store on storage
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(GIFT_BALANCES, TextUtils.join(ARRAY_DELIMITER, _instance.gift_balances));
        editor.putString(LOYALTY_BALANCES, TextUtils.join(ARRAY_DELIMITER, _instance.loyalty_balances));
        // Arrays.toString gives e.g. "[1700, 0]"; splitting on the brackets leaves "1700, 0" at
        // index 1, which is split on ", " and rejoined with ARRAY_DELIMITER so that
        // preferencesValueToLongArray can parse it.
        editor.putString(BALANCE_UPDATE_TIMES_AS_LONG, TextUtils.join(ARRAY_DELIMITER, Arrays.toString(_instance.balance_update_times).split("[\\[\\]]")[1].split(", ")));
        editor.apply();
    }

    @LogThis
    public static void storeBalances(Activity activity, String gift_balance, String loyalty_balance, int index) {
        makeInstance(activity);

        // Balance update time
        long balance_update_time = new Date().getTime();

        // Balance store in memory
        _instance.gift_balances[index] = gift_balance;
        // The explicit index must be a valid card position; the current selection is neither used
        // nor changed.
        _instance.loyalty_balances[index] = loyalty_balance;
        _instance.balance_update_times[index] = balance_update_time;

        // Balances store on storage
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(GIFT_BALANCES, TextUtils.join(ARRAY_DELIMITER, _instance.gift_balances));
        editor.putString(LOYALTY_BALANCES, TextUtils.join(ARRAY_DELIMITER, _instance.loyalty_balances));
        editor.putString(BALANCE_UPDATE_TIMES_AS_LONG, TextUtils.join(ARRAY_DELIMITER, Arrays.toString(_instance.balance_update_times).split("[\\[\\]]")[1].split(", ")));
        editor.apply();
    }

    @LogThis
    public static void storeProfile(Activity activity, String first_name, String last_name, String email, String cellphone_number, String birthdate, Boolean contactable) {
        makeInstance(activity);

        // Profile store in memory
        _instance.first_name = first_name;
        _instance.last_name = last_name;
        _instance.email = email;
        _instance.cellphone_number = cellphone_number;
        _instance.birthdate = birthdate;
        // A null Boolean throws NullPointerException when it is unboxed here, before anything is
        // written.
        _instance.contactable = contactable;

        // Profile store on storage
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(FIRST_NAME, first_name);
        editor.putString(LAST_NAME, last_name);
        editor.putString(EMAIL, email);
        editor.putString(CELLPHONE_NUMBER, cellphone_number);
        editor.putString(BIRTHDATE, birthdate);
        // Only profile keys are written; address, cards and balances in storage are left alone.
        editor.putBoolean(CONTACTABLE, contactable);
        editor.apply();
    }

    @LogThis
    public static void storeAddress(Activity activity, String address_line_1, String address_line_2, String city, String zipcode_postalcode, String province_state, String country) {
        makeInstance(activity);

        // Address store in memory
        _instance.address_line_1 = address_line_1;
        _instance.address_line_2 = address_line_2;
        _instance.city = city;
        _instance.zipcode_postalcode = zipcode_postalcode;
        _instance.province_state = province_state;
        _instance.country = country;

        // Address store on storage
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ADDRESS_LINE_1, address_line_1);
        editor.putString(ADDRESS_LINE_2, address_line_2);
        editor.putString(CITY, city);
        editor.putString(ZIPCODE_POSTALCODE, zipcode_postalcode);
        editor.putString(PROVINCE_STATE, province_state);
        editor.putString(COUNTRY, country);
        editor.apply();
    }

    @LogThis
    public static void storeLoginInfo(Activity activity, String[] cardnumbers, String[] dorvezo_ids, String login_email) {
        makeInstance(activity);

        // Login info store in memory
        _instance.cardnumbers = cardnumbers;
        // The caller's arrays are held directly, so later changes to them show through here;
        // dorvezo_ids is expected to match cardnumbers in length.
        _instance.dorvezo_ids = dorvezo_ids;
        _instance.login_email = login_email;

        // Create empty stored balance attributes
        _instance.gift_balances = new String[cardnumbers.length];
        Arrays.fill(_instance.gift_balances, "");
        _instance.loyalty_balances = new String[cardnumbers.length];
        Arrays.fill(_instance.loyalty_balances, "");
        _instance.balance_update_times = new long[cardnumbers.length];


        // Login info store on storage
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CARDNUMBERS, TextUtils.join(ARRAY_DELIMITER, cardnumbers));
        editor.putString(DORVEZO_IDS, TextUtils.join(ARRAY_DELIMITER, dorvezo_ids));
        editor.putString(LOGIN_EMAIL, login_email);
        editor.apply();
    }

    @LogThis
    public static void storeAddedCard(Activity activity, String new_cardnumber, String new_dorvezo_id) {
        makeInstance(activity);

        // Store new card in memory
        _instance.current_card_index = _instance.cardnumbers.length;
        _instance.cardnumbers = ArrayUtils.add(_instance.cardnumbers, new_cardnumber);
        _instance.dorvezo_ids = ArrayUtils.add(_instance.dorvezo_ids, new_dorvezo_id);

        // Balances for new card in memory
        _instance.balance_update_times = ArrayUtils.add(_instance.balance_update_times, 0);
        _instance.gift_balances = ArrayUtils.add(_instance.gift_balances, "");
        _instance.loyalty_balances = ArrayUtils.add(_instance.loyalty_balances, "");

        // New card stored on storage
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CARDNUMBERS, TextUtils.join(ARRAY_DELIMITER, _instance.cardnumbers));
        editor.putString(DORVEZO_IDS, TextUtils.join(ARRAY_DELIMITER, _instance.dorvezo_ids));
        editor.putString(BALANCE_UPDATE_TIMES_AS_LONG, TextUtils.join(ARRAY_DELIMITER, Arrays.toString(_instance.balance_update_times).split("[\\[\\]]")[1].split(", ")));
        editor.putString(GIFT_BALANCES, TextUtils.join(ARRAY_DELIMITER, _instance.gift_balances));
        editor.putString(LOYALTY_BALANCES, TextUtils.join(ARRAY_DELIMITER, _instance.loyalty_balances));
        editor.apply();
    }

    @LogThis
    public static void removeCard(Activity activity, String cardnumber) {
        makeInstance(activity);
        // The first match wins; a card number not present gives -1, and ArrayUtils.remove with -1
        // throws IndexOutOfBoundsException.
        int index = ArrayUtils.indexOf(_instance.cardnumbers, cardnumber);
        if (_instance.current_card_index == index) {
            // Removing the selected card moves the selection to the first card; e.g. cards A, B, C
            // with C selected and B removed leaves index 1, still pointing to C.
            _instance.current_card_index = 0;
        } else if (_instance.current_card_index > index) {
            // Keep the same card selected after the shift
            _instance.current_card_index -= 1;
        }

        // Remove existing card in memory
        _instance.cardnumbers = ArrayUtils.remove(_instance.cardnumbers, index);
        // Every parallel array loses the same index so that entries stay aligned.
        _instance.dorvezo_ids = ArrayUtils.remove(_instance.dorvezo_ids, index);
        _instance.balance_update_times = ArrayUtils.remove(_instance.balance_update_times, index);
        _instance.gift_balances = ArrayUtils.remove(_instance.gift_balances, index);
        _instance.loyalty_balances = ArrayUtils.remove(_instance.loyalty_balances, index);

        // And apply to storage
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CARDNUMBERS, TextUtils.join(ARRAY_DELIMITER, _instance.cardnumbers));
        editor.putString(DORVEZO_IDS, TextUtils.join(ARRAY_DELIMITER, _instance.dorvezo_ids));
        // Joined from the boxed values, as the printed form of an empty array has no element.
        editor.putString(BALANCE_UPDATE_TIMES_AS_LONG, TextUtils.join(ARRAY_DELIMITER, ArrayUtils.toObject(_instance.balance_update_times)));
        editor.putString(GIFT_BALANCES, TextUtils.join(ARRAY_DELIMITER, _instance.gift_balances));
        editor.putString(LOYALTY_BALANCES, TextUtils.join(ARRAY_DELIMITER, _instance.loyalty_balances));
        editor.apply();
    }

    @LogThis
    public static void storeVersion(Activity activity) {
        makeInstance(activity);
        // The stored version is always the literal "1".
        String version = "1";
        _instance.version_number = version;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(VERSION_NUMBER, version);
        editor.apply();
    }

    @LogThis
    public static void debugSharedPreferences(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Each ", " becomes a line break, so entries show one per line, but a value that itself
        // contains ", " is split across lines too.
        String print_out = preferences.getAll().toString().replace(", ", "\n").replace("=", " = ");
        Log.d("debugSharedPreferences", print_out);
    }

// PRIVATE STATIC METHODS //

    @LogThis
    private static String[] preferencesValueToStringArray(String preferences_value) {
        // An absent value gives one empty balance per card, so the accessors can index it.
        if (StringUtils.isEmpty(preferences_value)) {
            String[] result = new String[_instance.cardnumbers.length];
            Arrays.fill(result, "");
            return result;
        } else {
            // A limit of -1 keeps trailing empty balances, so the count still matches the cards.
            String[] result = preferences_value.split(ARRAY_DELIMITER, -1);
            // A count mismatch discards every stored balance rather than keeping the entries that
            // match.
            if (result.length != _instance.cardnumbers.length) {
                String[] new_result = new String[_instance.cardnumbers.length];
                Arrays.fill(new_result, "");
                return new_result;
            }
            return result;
        }
    }

    @LogThis
    private static long[] preferencesValueToLongArray(String preferences_value) {
        if (StringUtils.isEmpty(preferences_value)) {
            // An absent or mismatched value yields all zeros, which the accessors treat as never
            // updated.
            return new long[_instance.cardnumbers.length];
        } else {
            // Split without -1, so trailing empty entries are dropped before the count check.
            String[] result_as_string = preferences_value.split(ARRAY_DELIMITER);
            if (result_as_string.length != _instance.cardnumbers.length) {
                return new long[_instance.cardnumbers.length];
            } else {
                long[] result_as_long = new long[result_as_string.length];
                for (int i = 0; i < result_as_string.length; i++) {
                    // A non-numeric entry makes Long.parseLong throw NumberFormatException, which
                    // escapes from the load.
                    result_as_long[i] = Long.parseLong(result_as_string[i]);
                }
                return result_as_long;
            }
        }
    }

}
