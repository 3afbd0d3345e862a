/*
 * On create the screen checks connectivity without a dialog. When connected it requests the
 * transactions of the card VariableModule reports as current; otherwise it shows the connection
 * error and closes once that is dismissed. The answer reaches handleResponse on the UI thread,
 * where the JSON array becomes rows for the list view. A malformed answer is only printed, leaving
 * the list empty.
 */
package com.dorvezo.android.views;

import android.os.Bundle;
import android.widget.ListView;

import com.dorvezo.android.BaseActivity;
import com.dorvezo.android.HttpRequests;
import com.dorvezo.android.R;
import com.dorvezo.android.RecentTransAdapter;
import com.dorvezo.android.VariableModule;
import com.lib.logthisannotations.annotation.LogThis;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the selected card's recent transactions, fetched from the server, through
 * RecentTransAdapter.
 */
public class RecentTrans extends BaseActivity implements HttpRequests.ResponseHandler {

    @Override
    @LogThis
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.push_in_right2, R.anim.push_in_right1);
        setContentView(R.layout.layout_recent_trans);
        setupToolBar();

        // Passing false suppresses the base dialog, so only the closing dialog below appears.
        if (checkInternetConnectivity(false))
            new HttpRequests(this, this).getTransactions(VariableModule.getInstance(this).cardnumber());
        else
            displayDialogAndFinish(R.string.err_connect_internet);
    }

    @Override
    @LogThis
    public void handleResponse(String response) {
        try {
            // Each row is [0] amount, [1] transaction type, [2] date-time text, as the adapter reads
            // them.
            JSONArray transactions = new JSONArray(response);
            // Sized from the array, so an empty array gives an empty list rather than an error.
            String[][] data = new String[transactions.length()][];
            for (int i = 0; i < transactions.length(); i++) {
                JSONObject transaction = transactions.getJSONObject(i);
                // getString throws on a missing key, so one bad row drops the whole list through
                // the catch below.
                data[i] = new String[]{transaction.getString("amount"), transaction.getString("type"), transaction.getString("datetime")};
            }
            ListView transactions_list = findViewById(R.id.transactions_list);
            transactions_list.setAdapter(new RecentTransAdapter(data, this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
