/*
 * Covers the card screens against the server. Each test logs in, drives screens through clicks or
 * direct calls to their public handlers, and waits on the main looper for answers. Each next
 * screen is built from the intent the previous one recorded, so the flow between pager, Manage,
 * TransferFunds and AddCard follows the app's own intents. The tests rest on the server's data:
 * the user starts with two cards, the first holding 5.00 gift and 3.00 loyalty and the second
 * 10.00 gift. They also rest on what VariableModule keeps in storage across restartApp.
 */
package com.dorvezo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dorvezo.android.views.AddCard;
import com.dorvezo.android.views.Manage;
import com.dorvezo.android.views.TransferFunds;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Add a card, the rules of Manage, remove a card, transfer funds. */
public class CardsTest extends AppTestBase {

    @Test
    public void addCardRegistersTheCardThenStoresAndSelectsIt() {
        ViewPagerActivity pager = follow(logIn("alice@example.com", "Secret123"), ViewPagerActivity.class);
        shadowOf(pager).clickMenuItem(R.id.add_card_icon);
        AddCard add = follow(pager, AddCard.class);

        // A card the server already holds on an account is refused before any ID is needed.
        type(add, R.id.cardnumber, "6000000000000005");
        add.submit(null);
        assertEquals(string(R.string.err_card_already_registered), awaitDialog());
        dismissDialog();
        // This card number makes the Dorvezo ID field appear, so the ID becomes required.
        type(add, R.id.cardnumber, "6125710000000004");
        assertEquals(View.VISIBLE, add.findViewById(R.id.dorvezo_id).getVisibility());
        // An ID the server does not pair with this card is refused.
        type(add, R.id.dorvezo_id, "DZ 1001");
        add.submit(null);
        assertEquals(string(R.string.err_cardholder_invalid), awaitDialog());
        dismissDialog();

        // The double space is accepted: the ID is formatted into DZ-2002, which is what the module
        // then holds.
        type(add, R.id.dorvezo_id, "DZ  2002");
        add.submit(null);
        // On success the new card becomes the selected one, a toast shows and the pager is
        // started.
        await(add::isFinishing);
        VariableModule mod = VariableModule.getInstance(add);
        assertEquals("6125710000000004", mod.cardnumber());
        assertEquals("DZ-2002", mod.dorvezoId());
        assertEquals(string(R.string.success_add_card), ShadowToast.getTextOfLatestToast());
        assertEquals(ViewPagerActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void manageEnablesTransferForABalanceOnAnotherCardAndRemovalForAnEmptyNonPrimaryCard() {
        logIn("alice@example.com", "Secret123");
        // The first card's number 6377380000000001 is shown grouped as 637738 0000 000001. Holding
        // funds, it allows transfer but not removal.
        Manage primary = Robolectric.buildActivity(Manage.class).setup().get();
        assertEquals("637738 0000 000001", text(primary.findViewById(R.id.manage_card_text)));
        assertFalse(primary.findViewById(R.id.remove_card_button).isEnabled());
        assertTrue(primary.findViewById(R.id.transfer_funds_button).isEnabled());

        // Zeroing the stored balances of card index 1 makes that card empty, which allows removal
        // and rules out transfer once it is selected.
        VariableModule.storeBalances(primary, "0.00", "0.00", 1);
        VariableModule.getInstance(primary).selectNextCard();
        Manage second = Robolectric.buildActivity(Manage.class).setup().get();
        assertTrue(second.findViewById(R.id.remove_card_button).isEnabled());
        assertFalse(second.findViewById(R.id.transfer_funds_button).isEnabled());
    }

    @Test
    public void aTransferMovesTheWholeBalanceAndThenTheEmptyCardCanBeRemoved() throws Exception {
        ViewPagerActivity pager = follow(logIn("alice@example.com", "Secret123"), ViewPagerActivity.class);
        // Moving to the second card fetches its balances; the wait ends once 10.00 is shown.
        pager.findViewById(R.id.next_card).performClick();
        await(() -> text(pager.findViewById(R.id.gift_balance)).equals("$10.00"));
        shadowOf(pager).clickMenuItem(R.id.manage_card_icon);
        ActivityController<Manage> manage = Robolectric.buildActivity(Manage.class, shadowOf(pager).getNextStartedActivity()).setup();
        manage.get().findViewById(R.id.transfer_funds_button).performClick();
        Intent transfer_intent = shadowOf(manage.get()).getNextStartedActivity();
        TransferFunds transfer = Robolectric.buildActivity(TransferFunds.class, transfer_intent).setup().get();

        ListView cards = transfer.findViewById(R.id.cards_list);
        // The only row is the first card. The wait lasts until its balances, 5.00 gift and 3.00
        // loyalty, are shown.
        await(() -> cards.getAdapter().getItem(0).equals(ViewHelper.prettifyWithBalances(transfer, "6377380000000001", "5.00", "3.00")));
        // With no row checked, transfer only shows the select card message.
        transfer.transfer(null);
        assertEquals(string(R.string.err_select_card), awaitDialog());
        dismissDialog();
        cards.setItemChecked(0, true);
        transfer.transfer(null);
        awaitDialog();
        // Confirming the dialog sends the transfer request.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await(transfer::isFinishing);

        VariableModule mod = VariableModule.getInstance(transfer);
        // The whole gift balance moved: 5.00 + 10.00 gives 15.00 on the first card, which keeps
        // its 3.00 loyalty while the second card's loyalty reads 0.00.
        assertArrayEquals(new String[]{"15.00", "0.00"}, mod.gift_balances);
        assertArrayEquals(new String[]{"3.00", "0.00"}, mod.loyalty_balances);
        assertEquals(string(R.string.success_transfer_funds), ShadowToast.getTextOfLatestToast());
        // Delivering the transfer's result to Manage makes it start the pager, which shows the
        // second card at 0.00.
        shadowOf(manage.get()).receiveResult(transfer_intent, Activity.RESULT_OK, shadowOf(transfer).getResultIntent());
        ViewPagerActivity back = follow(manage.get(), ViewPagerActivity.class);
        assertEquals("$0.00", text(back.findViewById(R.id.gift_balance)));
        back.findViewById(R.id.previous_card).performClick();
        assertEquals("$15.00", text(back.findViewById(R.id.gift_balance)));

        // The app starts anew from the stored cards, the last of which has no Dorvezo ID.
        restartApp();
        back.findViewById(R.id.next_card).performClick();
        Manage again = Robolectric.buildActivity(Manage.class).setup().get();
        assertTrue(again.findViewById(R.id.remove_card_button).isEnabled());
        again.removeCard(null);
        awaitDialog();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Removal ends with one card left, and the remaining ID list shows which card was dropped.
        await(() -> VariableModule.getInstance(again).cardnumbers.length == 1);
        assertArrayEquals(new String[]{"DZ-1001"}, VariableModule.getInstance(again).dorvezo_ids);
        assertEquals(string(R.string.success_remove_card), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removingACardTheServerNoLongerHoldsDropsItAndOtherErrorsKeepIt() {
        Activity login = logIn("alice@example.com", "Secret123");
        // The server holds 6000000000000003 on no account: it answers CardNotActive.
        VariableModule.storeAddedCard(login, "6000000000000003", "");
        Manage manage = Robolectric.buildActivity(Manage.class).setup().get();
        // The server answers CardNotActive, yet the card is dropped locally, leaving two of the
        // three cards.
        manage.removeCard(null);
        awaitDialog();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> VariableModule.getInstance(login).cardnumbers.length == 2);

        // With the server stopped the request gets no answer, so the generic message appears and
        // both cards stay.
        server.stop();
        server = null;
        VariableModule.getInstance(login).selectNextCard();
        Manage second = Robolectric.buildActivity(Manage.class).setup().get();
        second.removeCard(null);
        awaitDialog();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // This wait finds the error dialog that follows the confirmation, not the confirmation
        // itself.
        assertEquals(string(R.string.err_invalid_server_response__user_facing), awaitDialog());
        assertEquals(2, VariableModule.getInstance(login).cardnumbers.length);
    }
}
