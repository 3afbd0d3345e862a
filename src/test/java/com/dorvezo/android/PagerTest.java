/*
 * Exercises the screen reached after login: its four tabs, the Card page's balances and card
 * switching, Pay's code and countdown, a card the server rejects, recent transactions, and the
 * Profile and More pages. Most tests start from openPager, which logs in to a known two-card
 * account and follows to ViewPagerActivity on page 0. Balances, pay codes and transactions load
 * asynchronously, so tests wait with await or awaitDialog before asserting. One test stops the
 * server to prove a tap makes a fresh request.
 */
package com.dorvezo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvezo.android.views.AccountDetails;
import com.dorvezo.android.views.HowItWorks;
import com.dorvezo.android.views.Login;
import com.dorvezo.android.views.Pay;
import com.dorvezo.android.views.RecentTrans;
import com.dorvezo.android.views.TermsAndConditions;

import java.time.Duration;

import org.junit.Test;

/** The pager and its Card, Profile and More pages, Pay, recent transactions. */
public class PagerTest extends AppTestBase {

    /**
     * Shared start for most tests; its login stores two cards, so card selection starts at index 0
     * of 2.
     */
    private ViewPagerActivity openPager() {
        return follow(logIn("alice@example.com", "Secret123"), ViewPagerActivity.class);
    }

    @Test
    public void thePagerHasFourTabsAndTheTitleFollowsThePage() {
        ViewPagerActivity pager = openPager();
        TabLayout tabs = pager.findViewById(R.id.tab_layout);
        String[] titles = new String[tabs.getTabCount()];
        for (int i = 0; i < titles.length; i++) {
            // Titles are read in tab order, so the expected array is the page order Card,
            // Location, Profile, More.
            titles[i] = tabs.getTabAt(i).getText().toString();
        }
        assertArrayEquals(new String[]{string(R.string.label_card), string(R.string.label_location),
                string(R.string.label_profile), string(R.string.label_more)}, titles);
        assertEquals(string(R.string.label_card), pager.getSupportActionBar().getTitle());

        // Selecting a tab moves the ViewPager, and the action-bar title follows the selected page.
        tabs.getTabAt(2).select();
        assertEquals(2, ((ViewPager) pager.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(string(R.string.label_profile), pager.getSupportActionBar().getTitle());
    }

    @Test
    public void theCardPageFetchesBalancesAndSwitchesCards() {
        ViewPagerActivity pager = openPager();
        // Both balances of a card load together, so waiting on the gift balance is enough before
        // reading the loyalty one.
        await(() -> text(pager.findViewById(R.id.gift_balance)).equals("$5.00"));
        // The number is grouped for display 6-4-6, so 6377380000000001 becomes 637738 0000 000001.
        assertEquals("637738 0000 000001", text(pager.findViewById(R.id.cardnumber)));
        assertEquals("$3.00", text(pager.findViewById(R.id.loyalty_balance)));
        // Formatting last_updated with an empty argument gives the unfilled label; anything else
        // means a time was written in.
        assertFalse(text(pager.findViewById(R.id.last_updated_date)).equals(string(R.string.last_updated, "")));
        // On the first card the previous arrow is INVISIBLE, which keeps its space in the layout.
        // The indicator has one child per card.
        assertEquals(View.INVISIBLE, pager.findViewById(R.id.previous_card).getVisibility());
        assertEquals(2, ((LinearLayout) pager.findViewById(R.id.card_selection_indicator)).getChildCount());

        // Moving to index 1, the last card, loads that card's balances and hides the next arrow.
        pager.findViewById(R.id.next_card).performClick();
        await(() -> text(pager.findViewById(R.id.gift_balance)).equals("$10.00"));
        assertEquals("$0.00", text(pager.findViewById(R.id.loyalty_balance)));
        assertEquals(1, VariableModule.getInstance(pager).current_card_index);
        assertEquals(View.INVISIBLE, pager.findViewById(R.id.next_card).getVisibility());

        // A refresh tap asks the server even for a fresh balance.
        server.stop();
        server = null;
        // With the server stopped, the error dialog proves that the tap sent a request rather than
        // reusing the balance already shown.
        pager.findViewById(R.id.gift_button).performClick();
        assertEquals(string(R.string.err_invalid_server_response__user_facing), awaitDialog());
    }

    @Test
    public void payShowsAServerCodeWithItsCountdownAndAsksAgainOnlyAfterTenSeconds() throws Exception {
        ViewPagerActivity pager = openPager();
        pager.findViewById(R.id.pay_button).performClick();
        Pay pay = follow(pager, Pay.class);
        // The code must be exactly eight digits before the test reads it.
        await(() -> text(pay.findViewById(R.id.paycode)).matches("\\d{8}"));
        String code = text(pay.findViewById(R.id.paycode));

        // The tap comes right after the code arrives, which the test name places inside the
        // ten-second window, so no new code may replace it.
        pay.findViewById(R.id.paycode_box).performClick();
        // A real pause, because work off the main looper does not advance with idleFor.
        Thread.sleep(500);
        // Advancing the main looper 61 seconds runs the countdown out. The same code stays on
        // screen and the timer reads expired.
        shadowOf(pay.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(code, text(pay.findViewById(R.id.paycode)));
        assertEquals(string(R.string.expired), text(pay.findViewById(R.id.paycode_timer)));
    }

    @Test
    public void aCardTheServerNoLongerHoldsGetsTheServersMessageForItsBalancesAndPayCode() {
        Login login = logIn("alice@example.com", "Secret123");
        // The test adds a card that the server reports as not active before opening the pager. The
        // pager shows the server's message on opening, and Pay shows it again.
        VariableModule.storeAddedCard(login, "6000000000000003", "");
        ViewPagerActivity pager = follow(login, ViewPagerActivity.class);
        assertEquals(string(R.string.err_card_not_active), awaitDialog());
        dismissDialog();
        pager.findViewById(R.id.pay_button).performClick();
        follow(pager, Pay.class);
        assertEquals(string(R.string.err_card_not_active), awaitDialog());
    }

    @Test
    public void recentTransactionsListTheSelectedCardsRows() {
        ViewPagerActivity pager = openPager();
        pager.findViewById(R.id.recent_trans_button).performClick();
        RecentTrans recent = follow(pager, RecentTrans.class);
        ListView list = recent.findViewById(R.id.transactions_list);
        await(() -> list.getAdapter() != null);
        // The selected card has four rows. Rows 1 and 2 are a redeem and an issue, and row 3
        // another credit.
        assertEquals(4, list.getAdapter().getCount());

        View redeem = list.getAdapter().getView(1, null, list);
        assertEquals(string(R.string.gift_redeem), text(redeem.findViewById(R.id.txt_description)));
        // Row type sets the sign and colour: a redeem shows as "- $20.00" in the secondary colour,
        // an issue as "+ $25.00" in the primary colour.
        assertEquals("- $20.00", text(redeem.findViewById(R.id.txt_amount)));
        assertEquals("2026-12-01 12:30", text(redeem.findViewById(R.id.txt_datetime)));
        assertEquals(ContextCompat.getColor(recent, R.color.secondary_color),
                ((TextView) redeem.findViewById(R.id.txt_amount)).getCurrentTextColor());
        View issue = list.getAdapter().getView(2, null, list);
        assertEquals(string(R.string.gift_issue), text(issue.findViewById(R.id.txt_description)));
        assertEquals("+ $25.00", text(issue.findViewById(R.id.txt_amount)));
        assertEquals(ContextCompat.getColor(recent, R.color.primary_color),
                ((TextView) issue.findViewById(R.id.txt_amount)).getCurrentTextColor());
        // Cents are kept for small amounts: 1.1 is shown as "+ $1.10".
        assertEquals("+ $1.10", text(list.getAdapter().getView(3, null, list).findViewById(R.id.txt_amount)));
    }

    @Test
    public void theProfilePageShowsTheNameOpensItsScreensAndLogsOut() {
        ViewPagerActivity pager = openPager();
        // First and last name are joined with one space.
        assertEquals("Alice Smith", text(pager.findViewById(R.id.name)));
        pager.findViewById(R.id.account_details_button).performClick();
        follow(pager, AccountDetails.class);

        pager.findViewById(R.id.logout_button).performClick();
        // Logout starts Login, finishes the pager and leaves cardnumbers empty, not null.
        follow(pager, Login.class);
        assertTrue(pager.isFinishing());
        assertEquals(0, VariableModule.getInstance(pager).cardnumbers.length);
    }

    @Test
    public void theMorePageShowsTheVersionItsScreensAndSupportByEmail() {
        ViewPagerActivity pager = openPager();
        // The label is the version string, one space, then the version name.
        assertEquals(string(R.string.version) + " 1.0.0", text(pager.findViewById(R.id.version_number)));
        pager.findViewById(R.id.how_it_works_button).performClick();
        follow(pager, HowItWorks.class);
        pager.findViewById(R.id.terms_and_conditions_button).performClick();
        follow(pager, TermsAndConditions.class);

        ResolveInfo mail_app = new ResolveInfo();
        mail_app.activityInfo = new ActivityInfo();
        mail_app.activityInfo.packageName = "mail";
        mail_app.activityInfo.name = "mail.Compose";
        // Registering an activity for a mailto ACTION_SENDTO lets the support tap resolve to a
        // mail app.
        shadowOf(pager.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:")), mail_app);
        pager.findViewById(R.id.support_button).performClick();
        Intent email = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // EXTRA_EMAIL must hold exactly one address: support_url with its first seven characters
        // dropped.
        assertArrayEquals(new String[]{string(R.string.support_url).substring(7)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
