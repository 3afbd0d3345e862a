/*
 * Fragment that shows the selected card's number and its gift and loyalty balances, with buttons
 * to pay, view recent transactions, refresh balances and step between cards. Card selection and
 * cached balances live in VariableModule. Each resume or card change redraws the number, arrow
 * buttons and dot indicators, then either fetches fresh balances or shows the cached ones. A
 * balance request returns through handleResponse, which parses the reply and redraws from
 * VariableModule. The menu opens the add-card and manage screens.
 */
package com.dorvezo.android.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvezo.android.BaseActivity;
import com.dorvezo.android.HttpRequests;
import com.dorvezo.android.R;
import com.dorvezo.android.VariableModule;
import com.dorvezo.android.ViewHelper;
import com.lib.logthisannotations.annotation.LogThis;

import org.json.JSONException;

public class Card extends Fragment implements View.OnClickListener, HttpRequests.ResponseHandler {
    /**
     * Found once in setup from the inflated layout and reused on each redraw.
     */
    private TextView cardnumber_view, gift_balance, loyalty_balance, last_updated_date_view;
    private ImageButton previous_card, next_card;
    /**
     * Cast from the hosting activity in onResume and used for connectivity checks and as the
     * context of balance requests, so it must be set before onResumeOrCardChange runs.
     */
    private BaseActivity base_activity;

    @Override
    @LogThis
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_card, container, false);
        setup(view);
        return view;
    }

    @Override
    @LogThis
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    @LogThis
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.card_menu, menu);
    }

    @Override
    @LogThis
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.add_card_icon:
                startActivity(new Intent(getContext(), AddCard.class));
                break;
            case R.id.manage_card_icon:
                startActivity(new Intent(getContext(), Manage.class));
                break;
            default:
                break;
        }
        // Both the add and manage items still reach the superclass after starting their screen, so
        // its result is what is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    @LogThis
    public void onResume() {
        super.onResume();
        base_activity = (BaseActivity) getActivity();
        onResumeOrCardChange();
    }

    @LogThis
    private void onResumeOrCardChange() {
        displayCardnumber();
        setupCardSelectors();
        setupIndicators();

        // With no connection the cached balances are shown without attempting a request.
        if (base_activity.checkInternetConnectivity(false))
            refreshBalances(false);
        else
            displayBalances();
    }

    @LogThis
    private void setup(View view) {
        ImageButton pay_button = view.findViewById(R.id.pay_button);
        pay_button.setOnClickListener(this);

        ImageButton recent_trans_button = view.findViewById(R.id.recent_trans_button);
        recent_trans_button.setOnClickListener(this);

        ImageButton gift_balance_refresh = view.findViewById(R.id.gift_button);
        gift_balance_refresh.setOnClickListener(this);

        ImageButton loyalty_balance_refresh = view.findViewById(R.id.loyalty_button);
        loyalty_balance_refresh.setOnClickListener(this);

        previous_card = view.findViewById(R.id.previous_card);
        previous_card.setOnClickListener(this);

        next_card = view.findViewById(R.id.next_card);
        next_card.setOnClickListener(this);

        gift_balance = view.findViewById(R.id.gift_balance);
        loyalty_balance = view.findViewById(R.id.loyalty_balance);
        last_updated_date_view = view.findViewById(R.id.last_updated_date);
        cardnumber_view = view.findViewById(R.id.cardnumber);
    }

    @LogThis
    private void displayBalances() {
        VariableModule mod = VariableModule.getInstance(getActivity());
        // Posting to the UI thread lets this run the same way from the lifecycle methods and from
        // the response callback, since views may only be changed on that thread.
        getActivity().runOnUiThread(() -> {
            last_updated_date_view.setText(String.format(getString(R.string.last_updated),
                    mod.balanceUpdateTime()));
            // Balances are shown as stored, with a "$" prefix added; no number formatting happens
            // here.
            gift_balance.setText("$" + mod.giftBalance());
            loyalty_balance.setText("$" + mod.loyaltyBalance());
        });
    }

    @LogThis
    private void displayCardnumber() {
        String cardnumber = VariableModule.getInstance(getActivity()).cardnumber();
        cardnumber_view.setText(ViewHelper.cardnumberPrettify(cardnumber));
    }

    @Override
    @LogThis
    public void onClick(View view) {
        if (view.getId() == R.id.pay_button)
            startActivity(new Intent(getContext(), Pay.class));
        else if (view.getId() == R.id.gift_button || view.getId() == R.id.loyalty_button)
            refreshBalances(true);
        else if (view.getId() == R.id.recent_trans_button)
            startActivity(new Intent(getContext(), RecentTrans.class));
        else if (view.getId() == R.id.next_card)
            changeSelectedCard(true);
        else if (view.getId() == R.id.previous_card)
            changeSelectedCard(false);

    }

    @LogThis
    private void refreshBalances(boolean user_clicked) {
        VariableModule mod = VariableModule.getInstance(getActivity());
        // A request is sent only when connected and either the stored balances are outdated or a
        // refresh button was pressed; otherwise the stored values are shown, so resuming with
        // fresh balances sends no request.
        if (base_activity.checkInternetConnectivity(true) && (mod.isBalanceOutdated() || user_clicked)) {
            new HttpRequests(base_activity, this).getBalances(mod.cardnumber());
        } else
            displayBalances();
    }

    @LogThis
    private void changeSelectedCard(boolean next) {
        VariableModule mod = VariableModule.getInstance(getActivity());
        if (next)
            mod.selectNextCard();
        else
            mod.selectPreviousCard();
        // A full redraw is needed because the number, arrows, indicators and balances all depend
        // on which card is selected.
        onResumeOrCardChange();
    }

    @LogThis
    private void setupCardSelectors() {
        VariableModule mod = VariableModule.getInstance(getActivity());
        if (mod.isFirstCard())
            previous_card.setVisibility(View.INVISIBLE);
        else
            previous_card.setVisibility(View.VISIBLE);

        if (mod.isLastCard())
            next_card.setVisibility(View.INVISIBLE);
        else
            next_card.setVisibility(View.VISIBLE);
    }

    @LogThis
    private void setupIndicators() {
        VariableModule mod = VariableModule.getInstance(getActivity());

        // The indicator row is looked up in the activity's view hierarchy, not in this fragment's
        // view.
        LinearLayout parent = getActivity().findViewById(R.id.card_selection_indicator);

        //clean the parent, if not instance will be show multiple times
        parent.removeAllViews();
        // A single card gets no indicators; with three cards and the second selected, three
        // circles are added and only the middle one uses the selected image.
        if (mod.cardnumbers.length >= 2) {
            for (String cardnumber : mod.cardnumbers) {
                ImageView circle = new ImageView(getActivity());
                // Matching is by number, so duplicate card numbers would all show as selected.
                if (cardnumber.equals(mod.cardnumber()))
                    circle.setImageResource(R.drawable.indicator_circle_selected);
                else
                    circle.setImageResource(R.drawable.indicator_circle_not_selected);

                // Padding is in pixels: eight on each horizontal side.
                circle.setPadding(8, 0, 8, 0);
                parent.addView(circle);
            }
        }
    }

    @Override
    @LogThis
    public void handleResponse(String response) {
        try {
            // Parsing must succeed before displayBalances, which reads the balances back from
            // VariableModule; a JSONException skips the redraw and only prints the stack trace.
            ViewHelper.parseBalanceResponse(getActivity(), response);
            displayBalances();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
