/*
 * onCreate maps list rows to card indexes and fills the list from the stored balances. It then
 * starts a separate balances request for each outdated card; each request's handler stores that
 * card's result and refills the list. transfer records the chosen destination in to_card_index and
 * asks for confirmation. The transfer answer arrives through this class's handleResponse, which
 * needs that field to know which card received the funds. Balance answers and the transfer answer
 * may interleave, since each request runs on its own thread.
 */
package com.dorvezo.android.views;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorvezo.android.BaseActivity;
import com.dorvezo.android.HttpRequests;
import com.dorvezo.android.R;
import com.dorvezo.android.VariableModule;
import com.dorvezo.android.ViewHelper;
import com.lib.logthisannotations.annotation.LogThis;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves the selected card's whole balance to another of the user's cards. The other cards are
 * listed with their balances, fetched first where the stored ones are outdated. On success both
 * cards' stored balances take the server's new amounts and the screen finishes with the FINISH
 * result, which closes Manage too.
 */
public class TransferFunds extends BaseActivity implements HttpRequests.ResponseHandler {
    private ListView cards_list;
    private ArrayAdapter<String> cards_adapter;
    /**
     * The card index of each list row: every card but the selected one, in order.
     */
    private int[] card_indexes;
    /**
     * Set by transfer before the confirmation and read in handleResponse. A later transfer tap
     * overwrites it.
     */
    private int to_card_index;

    @Override
    @LogThis
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.push_in_right2, R.anim.push_in_right1);
        setContentView(R.layout.layout_transfer_funds);
        setupToolBar();

        VariableModule mod = VariableModule.getInstance(this);
        // Holds one row fewer than the card count. With cards 0, 1 and 2 and card 1 selected,
        // card_indexes is {0, 2}, so row 1 means card 2.
        card_indexes = new int[mod.cardnumbers.length - 1];
        for (int index = 0, row = 0; index < mod.cardnumbers.length; index++) {
            if (index != mod.current_card_index)
                card_indexes[row++] = index;
        }
        cards_adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice);
        cards_list = findViewById(R.id.cards_list);
        cards_list.setAdapter(cards_adapter);
        // Stored balances are shown at once, outdated ones included, and are replaced as fresh
        // answers arrive.
        displayCards();

        if (checkInternetConnectivity(true)) {
            for (int index : card_indexes) {
                // Each outdated card gets its own HttpRequests whose handler captures that card's
                // index, so each answer is stored for the right card whatever the arrival order.
                if (mod.isBalanceOutdated(index))
                    new HttpRequests(this, response -> storeCardBalances(response, index)).getBalances(mod.cardnumbers[index]);
            }
        }
    }

    @LogThis
    private void displayCards() {
        VariableModule mod = VariableModule.getInstance(this);
        // Refilling the adapter keeps the row the user has checked.
        cards_adapter.clear();
        for (int index : card_indexes) {
            cards_adapter.add(ViewHelper.prettifyWithBalances(this, mod.cardnumbers[index], mod.gift_balances[index], mod.loyalty_balances[index]));
        }
    }

    @LogThis
    private void storeCardBalances(String response, int card_index) {
        try {
            // Stores the parsed balances for card_index, then redraws every row from
            // VariableModule.
            ViewHelper.parseBalanceResponse(this, response, card_index);
            displayCards();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @LogThis
    public void transfer(View view) {
        int row = cards_list.getCheckedItemPosition();
        if (row == ListView.INVALID_POSITION) {
            displayDialog(R.string.err_select_card);
        } else if (checkInternetConnectivity(true)) {
            VariableModule mod = VariableModule.getInstance(this);
            // The checked row maps back to a card index through card_indexes.
            to_card_index = card_indexes[row];
            // No runOnUiThread is needed because transfer runs from a click on the UI thread. The
            // request is sent only from the positive button.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.are_you_sure_transfer)
                    .setPositiveButton(R.string.transfer_funds, (dialog, which) -> new HttpRequests(this, this)
                            .transferFunds(mod.cardnumber(), mod.cardnumbers[to_card_index]))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> { })
                    .show();
        }
    }

    @Override
    @LogThis
    public void handleResponse(String response) {
        try {
            JSONObject balances = new JSONObject(response);
            VariableModule mod = VariableModule.getInstance(this);
            // The answer holds a from object and a to object. Each is parsed like a balances
            // answer and stored, from for the current card and to for the remembered destination.
            // A missing key throws, and the screen then stays open with no toast.
            ViewHelper.parseBalanceResponse(this, balances.getJSONObject("from").toString(), mod.current_card_index);
            ViewHelper.parseBalanceResponse(this, balances.getJSONObject("to").toString(), to_card_index);
            displayToast(R.string.success_transfer_funds);
            // The result is set before finish so that the caller receives it.
            setResult(RESULT_OK, new Intent().putExtra("FINISH", true));
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
