/*
 * Drives the forum module's Account tab and its statistics screen through MainActivity, using
 * inherited members such as main, app, server, MODULE, signIn and openSection. Tests change flags
 * in the module's info map and tap refresh to check which rows the Account and Forum cards show.
 * They also click rows, inspect the started intents for the module id and request code, and build
 * the started activities with Robolectric to carry flows through. Rows are found by collecting
 * views with a given id depth-first, so label order follows layout order. forumData swaps in a
 * large guest count so that the statistics show digit grouping.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.sales.deals.coupons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.data.forum.ForumModule;
import app.core.data.forum.StatisticsData;
import app.core.service.ServiceResult.ApiResult;
import app.forum.model.StatisticsRow;

/** The account and statistics screens of the forum module, from MainActivity, against the forum server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForumAccountTest extends ForumListTestBase {

    /** Many guests online, to show the statistics' grouping. */
    @Override
    Path forumData() throws IOException {
        // Replaces the guests entry of the base data text; seven digits show up as 1,234,567 in
        // the statistics.
        return forumData("\"guests\": 9", "\"guests\": 1234567");
    }

    /** Opens the module's Account tab. */
    ForumModule openAccount() {
        // Section 5 is the Account tab. The module object is returned so tests can edit its info
        // map before a refresh.
        openSection(5);
        return app.forumService.getForumModule(MODULE);
    }

    /** The account screen shown, with the menu items it made. */
    ForumAccountFragment account() {
        // Invalidating the options menu and idling lets the menu be rebuilt, so the fragment's
        // searchView and searchMenuItem reflect current settings when they are read.
        main.invalidateOptionsMenu();
        idle();
        return (ForumAccountFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /**
     * Pre-order walk that adds every view with the id, including the root itself, so nested
     * matches are all kept in tree order.
     */
    static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    static List<String> texts(Activity activity, int cardId, int rowId) {
        List<View> rows = new ArrayList<>();
        collect(activity.findViewById(cardId), rowId, rows);
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            // Every collected view must be a TextView, otherwise the cast throws.
            texts.add(((TextView) row).getText().toString());
        }
        return texts;
    }

    static List<String> labels(Activity activity, int cardId) {
        return texts(activity, cardId, R.id.row_label);
    }

    static String header(Activity activity, int cardId) {
        return ((TextView) activity.findViewById(cardId).findViewById(R.id.card_header_title)).getText().toString();
    }

    /** Clicks the row with that label and returns the activity it started. */
    static Intent click(Activity activity, int cardId, String label) {
        List<View> rows = new ArrayList<>();
        // The clicked view is the parent of the matching label. If the label is missing, indexOf
        // returns -1 and get throws, which fails the test.
        collect(activity.findViewById(cardId), R.id.row_label, rows);
        ((View) rows.get(labels(activity, cardId).indexOf(label)).getParent()).performClick();
        idle();
        // Returns null when the click started nothing; reading the intent also consumes it.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void guestAccountScreenRefreshesAndSearches() {
        ForumModule module = openAccount();
        assertEquals("Account", header(main, R.id.card_account));
        assertEquals(Arrays.asList("Sign in", "Sign up"), labels(main, R.id.card_account));
        assertEquals(Arrays.asList("People", "Statistics"), labels(main, R.id.card_forum));

        // Turning off the sign-up and people flags and then refreshing rebuilds the cards without
        // those rows.
        module.info.put("sign_up", false);
        module.info.put("people", false);
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        idle();
        assertEquals(Arrays.asList("Sign in"), labels(main, R.id.card_account));
        assertEquals(Arrays.asList("Statistics"), labels(main, R.id.card_forum));

        // Submitting the query (second argument true) starts the search activity with the query
        // and the module id.
        account().searchView.setQuery("coffee deal", true);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("coffee deal", intent.getStringExtra("ARG_SEARCH_QUERY"));
        // An absent extra reads as 0 and would fail against MODULE.
        assertEquals(MODULE, intent.getLongExtra("ARG_MODULE_ID", 0));
    }

    @Test
    public void signInFormSignsInAndMainActivityRefreshesTheAccount() {
        openAccount();
        click(main, R.id.card_account, "Sign in");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Sign in is started for a result with request code 3.
        assertEquals(3, started.requestCode);
        assertEquals(MODULE, started.intent.getLongExtra("ARG_MODULE_ID", 0));
        // The form is built from the started intent so it receives the module id extra.
        ForumSignInActivity form = Robolectric.buildActivity(ForumSignInActivity.class, started.intent).setup().get();

        form.userNameView.setText("alice");
        form.passwordView.setText("wrong");
        form.signInButton.performClick();
        idle();
        // A wrong password keeps the form open and shows the error message.
        assertFalse(form.isFinishing());
        assertEquals("Wrong user name or password", form.messageView.getText().toString());

        form.passwordView.setText("alice-secret");
        form.signInButton.performClick();
        idle();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        ForumModule module = app.forumService.getForumModule(MODULE);
        // A successful sign-in saves the password in preferences for this module.
        assertEquals("alice-secret", app.preferences.getForumPassword(module));

        // The form's result is delivered to main by hand, which makes the account card refresh to
        // the signed-in state.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("alice", header(main, R.id.card_account));
        assertEquals(Arrays.asList("Conversations", "Profile", "Sign out"), labels(main, R.id.card_account));
    }

    @Test
    public void signOutAfterConfirmClearsCredentialsAndSession() {
        // Signing in before the tab opens lets the card show the signed-in user straight away.
        signIn();
        ForumModule module = app.forumService.getForumModule(MODULE);
        openAccount();
        assertEquals("alice", header(main, R.id.card_account));

        click(main, R.id.card_account, "Sign out");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button confirms the sign-out.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Both stored credentials are cleared and the service session ends.
        assertNull(app.preferences.getForumUserName(module));
        assertNull(app.preferences.getForumPassword(module));
        assertFalse(app.forumService.isLoggedIn());
        assertEquals("Account", header(main, R.id.card_account));
        assertEquals(Arrays.asList("Sign in", "Sign up"), labels(main, R.id.card_account));
    }

    @Test
    public void eachLinkOpensItsScreenForTheModule() {
        signIn();
        ForumModule module = app.forumService.getForumModule(MODULE);
        openAccount();
        // Enabling messages and refreshing adds a Messages row in first place.
        module.info.put("messages", true);
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        idle();
        assertEquals(Arrays.asList("Messages", "Conversations", "Profile", "Sign out"), labels(main, R.id.card_account));

        // Each entry is the card id, the row label and the activity class that row must start.
        Object[][] links = {{R.id.card_account, "Messages", ForumMessageActivity.class}, {R.id.card_account, "Conversations", ForumConversationActivity.class},
                {R.id.card_account, "Profile", ForumProfileActivity.class}, {R.id.card_forum, "People", ForumPeopleActivity.class},
                {R.id.card_forum, "Statistics", ForumStatisticsActivity.class}};
        for (Object[] link : links) {
            Intent intent = click(main, (Integer) link[0], (String) link[1]);
            assertEquals(((Class<?>) link[2]).getName(), intent.getComponent().getClassName());
            assertEquals(MODULE, intent.getLongExtra("ARG_MODULE_ID", 0));
            // Profile also carries the signed-in user's name and id.
            if (link[2] == ForumProfileActivity.class) {
                assertEquals("alice", intent.getStringExtra("ARG_USER_NAME"));
                assertEquals("u1", intent.getStringExtra("ARG_USER_ID"));
            }
        }
    }

    @Test
    public void guestSignUpOpensForResultAndSearchNeedsTheSwitch() {
        ForumModule module = openAccount();
        click(main, R.id.card_account, "Sign up");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Sign up uses request code 7.
        assertEquals(7, started.requestCode);
        assertEquals(ForumSignUpActivity.class.getName(), started.intent.getComponent().getClassName());
        // Guests can search by default.
        assertTrue(account().searchMenuItem.isVisible());

        // The flag changes before the result arrives; even a cancelled result makes the menu
        // rebuild, which hides search.
        module.info.put("guest_search", false);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(account().searchMenuItem.isVisible());
    }

    ForumStatisticsActivity openStatistics() {
        // Opens section 5 directly through openForumModule instead of the navigation list.
        main.openForumModule(MODULE, 5);
        idle();
        Intent intent = click(main, R.id.card_forum, "Statistics");
        // The statistics activity is built from the started intent so it receives the module id.
        ForumStatisticsActivity activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static List<String> values(ForumStatisticsActivity activity) {
        return texts(activity, R.id.card_statistics_stats, R.id.row_value);
    }

    @Test
    public void countersInOrderWithGroupingAndRefreshFailureShowsEmptyAndMessage() {
        ForumStatisticsActivity activity = openStatistics();
        assertEquals(Arrays.asList("Total threads", "Total posts", "Total members", "Active members", "Online", "Guests online"),
                labels(activity, R.id.card_statistics_stats));
        // Values use comma grouping; Online is 1,234,570, three more than the guest count.
        assertEquals(Arrays.asList("51", "64", "2", "2", "1,234,570", "1,234,567"), values(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());

        // With the server stopped, the refresh fails: the empty view shows, the card hides, and a
        // toast carries the connection error text.
        server.stop();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.card_statistics_stats).getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
    }

    static int tint(MenuItem item) {
        // Reads the private mTint field of the icon's constant state by reflection, so this
        // depends on that drawable class keeping a ColorStateList under that name.
        return ((ColorStateList) ReflectionHelpers.getField(item.getIcon().getConstantState(), "mTint")).getDefaultColor();
    }

    @Test
    public void menuIconsAreWhiteOnADarkBarAndGreyOnAWhiteOne() {
        openAccount();
        assertEquals(Color.WHITE, tint(account().searchMenuItem));
        // A white action bar turns the icon tint grey600; the next account() call rebuilds the
        // menu with that tint.
        app.settings.theme.ActionBarBgColor = "#FFFFFF";
        assertEquals(main.getColor(R.color.grey600), tint(account().searchMenuItem));
        // A statistics screen built after the change uses the grey tint on its refresh item too.
        ForumStatisticsActivity activity = openStatistics();
        assertEquals(main.getColor(R.color.grey600), tint(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh)));
    }

    @Test
    public void nullCountersAreLeftOutAndLongValuesCut() {
        ForumStatisticsActivity activity = openStatistics();
        // The statistics fragment is hosted in android.R.id.content.
        ForumStatisticsFragment fragment = (ForumStatisticsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        StatisticsData data = new StatisticsData();
        data.totalPosts = 1234;
        data.guestOnline = 5;
        // onPostExecute is called directly with a ready result, so no load is run.
        fragment.new StatisticsLoadTask().onPostExecute(ApiResult.ok(data));
        // Only the counters that were set become rows, in the usual counter order.
        assertEquals(Arrays.asList("Total posts", "Guests online"), labels(activity, R.id.card_statistics_stats));
        // 1234 is grouped as "1,234".
        assertEquals(Arrays.asList("1,234", "5"), values(activity));

        // Data with no counters set yields no rows, so the empty view shows in place of the card.
        fragment.new StatisticsLoadTask().onPostExecute(ApiResult.ok(new StatisticsData()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.card_statistics_stats).getVisibility());

        // A card built directly from rows that hold only a value tests how long values are cut.
        ForumStatisticsFragment.StatisticsCard card = fragment.new StatisticsCard(activity);
        StatisticsRow longRow = new StatisticsRow();
        longRow.value = "1234567890123456789012345";
        StatisticsRow exactRow = new StatisticsRow();
        exactRow.value = "12345678901234567890";
        card.setStatistics(Arrays.asList(longRow, exactRow));
        fragment.statsCard.replaceCard(card);
        // The limit is 20 characters: the 25-character value becomes its first 19 characters plus
        // "...", while the 20-character value is kept whole.
        assertEquals(Arrays.asList("1234567890123456789...", "12345678901234567890"), values(activity));
        List<View> rows = new ArrayList<>();
        collect(fragment.statsCard, R.id.row_value, rows);
        ((View) rows.get(0).getParent()).performClick();
        // Clicking a cut row shows the full value in a toast.
        assertEquals("1234567890123456789012345", ShadowToast.getTextOfLatestToast());
    }
}
