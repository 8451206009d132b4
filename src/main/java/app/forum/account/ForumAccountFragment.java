/*
 * Shows a forum module's account screen as two cards: one lists account actions that depend on
 * sign-in state and module features, the other lists forum-wide links. On activity creation the
 * fragment resolves the module from the "ARG_MODULE_ID" argument, hides both cards and starts
 * AccountLoadTask. That task loads module info, signs in with stored credentials if needed, loads
 * the session, and then rebuilds both cards and fades out the progress bar. The same task reruns
 * from the refresh menu item and on activity result code 111. Tapping a row launches an activity
 * with the module id, and signing out clears stored credentials and runs SignOutTask.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.sales.deals.coupons.R;

import app.core.data.forum.ForumModule;
import app.core.common.AsyncLoader;
import app.core.common.MenuIconTinter;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the query and close listeners itself so that setupSearchView can register this
 * fragment directly on the search view.
 */
public class ForumAccountFragment
        extends Fragment
        implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Assigned in onCreate from the host activity's application context; every later lifecycle
     * method, card and task reads settings, preferences and forumService through it.
     */
    public ApplicationContext appContext;
    /**
     * The module object shared by the load task, both cards, the menu and the sign-out dialog. Its
     * sign-in state and feature flags decide which rows and menu items appear, and the sign-out
     * dialog clears its signedInUser.
     */
    public ForumModule userSession;
    /**
     * Passed as the "ARG_MODULE_ID" extra to every activity this fragment launches, and to the
     * service calls that load, sign in and sign out.
     */
    public long moduleId;

    /**
     * Holds the most recent load; the refresh menu item checks its status so it does not start a
     * second load while one is still running.
     */
    public AccountLoadTask loadTask;

    /**
     * Both cards are looked up in the activity's view hierarchy, not in getView(), so the
     * activity's layout must contain these ids by the time onActivityCreated runs.
     */
    public CardViewNative accountCard;
    public CardViewNative forumCard;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why onQueryTextSubmit checks it before
     * collapsing.
     */
    public MenuItem searchMenuItem = null;
    public SearchView searchView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //moduleId
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        // moduleId must be read first because the lookup uses it; Bundle.getLong returns 0 when
        // the argument is absent.
        userSession = appContext.forumService.getForumModule(moduleId);

        // Both cards stay hidden until onPostExecute fills them, so the user never sees an empty
        // or stale card while the first load runs.
        accountCard = getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);
        forumCard = getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        //load async
        loadTask = new AccountLoadTask();
        // Started last, after the session and both card views are in place, because every step of
        // the task reads them.
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 triggers a reload; every other code is ignored here apart from the
        // base call.
        if (requestCode == 111) {
            //load async
            loadTask = new AccountLoadTask();
            loadTask.execute();

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call onCreateOptionsMenu is never invoked for this fragment; the next step
        // stores the application context that later code reads.
        setHasOptionsMenu(true);

        // AppContext
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // menu
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        // Any exception during menu setup is logged, and the menu stays as far as it was
        // configured.
        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);

            searchMenuItem = menu.findItem(R.id.menu_search);
            // Search appears only when the module allows searching or a user is signed in, and
            // only inside MainActivity. Icon tinting happens only in this branch, so when search
            // is hidden the refresh icon keeps its inflated look.
            if ((userSession.canSearch() || userSession.isSignedIn()) && (getActivity() instanceof MainActivity))
            {
                searchMenuItem.setVisible(true);
                // Get SearchView object.
                searchView = (SearchView) searchMenuItem.getActionView();
                // Must run after searchView is taken from the menu item, because setupSearchView
                // configures that field.
                setupSearchView();

                // icon tint depends on the action bar background color
                if (ColorUtils.getContrastColor(appContext.settings.getTheme().ActionBarBgColor) == Color.WHITE) {
                    // When the contrast color for the action bar background is white, meaning a
                    // dark bar, both icons are tinted white. Otherwise they are tinted grey600;
                    // both branches set the same drawables.
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(appContext, refreshMenuItem, R.color.white);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
                } else {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(appContext, refreshMenuItem, R.color.grey600);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);

                }
            }
            else {
                // The item is hidden, but searchView stays unassigned, so no query listener is
                // attached.
                searchMenuItem.setVisible(false);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The theme picks the layout. It is inflated with a null parent, so nothing is attached
        // here and the container's layout params are not applied.
        if (appContext.settings.isDarkTheme()) {
            view = inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            view = inflater.inflate(R.layout.forum_account_light, null);
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A new load starts only when none exists or the previous one has finished; a tap
                // during a running load does nothing.
                if (loadTask == null || loadTask.getStatus() == AsyncLoader.Status.FINISHED)
                {
                    loadTask = new AccountLoadTask();
                    loadTask.execute();
                }
                // Returns the base class result rather than true, so the tap is not marked as
                // consumed here.
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Makes sure the fragment's menu items are shown each time it resumes.
        setMenuVisibility(true);
    }

    /**
     * Has three hooks. onPreExecute shows the progress bar. doInBackground makes sure module info
     * and a session exist. onPostExecute rebuilds both cards from the resulting userSession.
     */
    public class AccountLoadTask extends AsyncLoader<Void, Void, Boolean>
    {

        @Override
        public void onPreExecute() {
            // showProgress catches and logs its own failure, such as a missing view.
            showProgress();

        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Module info is fetched only while it is still null, so later reloads skip that
                // request.
                if (userSession.info == null)
                    appContext.forumService.loadModuleInfo(moduleId);

                // When a user is already attached, no login or session load happens, and a refresh
                // reuses the existing session. Otherwise login runs with the stored credentials,
                // but only when the service is not already logged in, and the session is loaded
                // either way.
                if (userSession.signedInUser == null) {

                    if (!appContext.forumService.isLoggedIn()) {
                        //sign-in stored user.
                        String userName = appContext.preferences.getForumUserName(userSession);
                        String password = appContext.preferences.getForumPassword(userSession);
                        appContext.forumService.login(userName, password);
                    }

                    //load session
                    appContext.forumService.loadSession(moduleId);
                }

            } catch (Exception ex) {
                // Any failure is logged and reported as false. onPostExecute does not read the
                // result and still builds the cards from whatever state userSession has, for
                // example signed-out rows after a failed login.
                ErrorLogger.log(ex);
                return false;
            }

            return true;

        }

        @Override
        public void onPostExecute(Boolean result) {
            // Stops when the fragment is no longer added, because building the cards calls
            // getString and touches views, and both need an attached fragment.
            if (!isAdded())
                return;

            //now we can create account links and add items.
            AccountLinksCard accountCardContent = new AccountLinksCard(appContext);
            // init builds the header and row list through initCardHeader, initCard and
            // initChildren, so the content reflects userSession as it is at this moment.
            accountCardContent.init();
            // The first load attaches the content with setCard; later loads from refresh or an
            // activity result pass the new content to replaceCard instead.
            if (accountCard.getCard() == null)
                accountCard.setCard(accountCardContent);
            else
                accountCard.replaceCard(accountCardContent);
            // Shown only after content is attached, so the card never appears empty.
            accountCard.setVisibility(View.VISIBLE);

            // Follows the same build, attach-or-replace and show sequence as the account card.
            ForumLinksCard forumCardContent = new ForumLinksCard(appContext);
            forumCardContent.init();
            if (forumCard.getCard() == null)
                forumCard.setCard(forumCardContent);
            else
                forumCard.replaceCard(forumCardContent);
            forumCard.setVisibility(View.VISIBLE);

            // Runs after both cards are visible, so the progress bar fades out over filled
            // content.
            hideProgressWithFade();
        }


        /**
         * The task reports no progress, so this hook does nothing.
         */
        @Override
        public void onProgressUpdate(Void... progress) {
        }

    }



    // Account links card
    public class AccountLinksCard extends CardWithList {


        /**
         * Rebuilt on every initChildren call, holding only the links valid for the current sign-in state.
         */
        public List<CardWithList.ListObject> items;

        public AccountLinksCard(Context context) {
            super(context);
        }


        @Override
        public int getChildLayoutId() {
            // Both cards use the same pair of themed row layouts, and setupChildView expects
            // row_label, row_value and icon in either one.
            if (appContext.settings.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * Holds one account row. actionKey decides what a tap does, and subtitle is never set by
         * initChildren, so the value text shows empty.
         */
        public class AccountLinkItem extends CardWithList.DefaultListObject
        {
            public String title;
            public String subtitle;
            public int iconRes;
            public String actionKey;


            /**
             * The click handler is installed during construction, so every row that initChildren
             * creates responds to taps before it is added.
             */
            public AccountLinkItem(Card accountLinksCard) {
                super(accountLinksCard);

                initClickHandler();
            }

            /**
             * The listener checks the actionKey of the tapped object passed in, not of this item.
             * Every item built in initChildren sets a key before it can be tapped.
             */
            public final void initClickHandler()
            {
                //Need to define a listener.
                CardWithList.OnItemClickListener listener=new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject card) {

                        //check key
                        if (((AccountLinkItem) card).actionKey.equals("MESSAGE")) {
                            // Messages, conversations, settings and people each open their
                            // activity with only the module id, started from the application
                            // context.
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                        else if (((AccountLinkItem) card).actionKey.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                        else
                        if (((AccountLinkItem) card).actionKey.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                        else if (((AccountLinkItem) card).actionKey.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                        else if (((AccountLinkItem) card).actionKey.equals("PROFILE")) {
                            // Profile opens only while signed in, using the signed-in user's name
                            // and id. initChildren also lists this link only in that state.
                            if (userSession.isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                // The profile screen is given the signed-in user's name and id so
                                // it opens on that account.
                                intent.putExtra("ARG_USER_NAME", userSession.signedInUser.userName);
                                intent.putExtra("ARG_USER_ID", userSession.signedInUser.userId);
                                appContext.startActivity(intent);
                            }
                        }
                        else if (((AccountLinkItem) card).actionKey.equals("SIGNIN")) {
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Sign-in is started through the host activity with request code 3, so
                            // the host activity receives the result.
                            getActivity().startActivityForResult(intent, 3);
                        }
                        else if (((AccountLinkItem) card).actionKey.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Sign-up is started the same way, with request code 7.
                            getActivity().startActivityForResult(intent, 7);
                        }
                        else if (((AccountLinkItem) card).actionKey.equals("SIGNOUT")) {

                            // Create custom dialog object
                            new MaterialAlertDialogBuilder(getActivity())
                                    // Set Dialog Icon
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    // Set Dialog Message
                                    .setMessage(getString(R.string.sign_out_prompt))

                                    // Positive button
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The in-memory user and both stored credentials are
                                            // cleared before the service sign-out. The next load
                                            // therefore sees signedInUser as null, and any login
                                            // it runs reads the cleared preferences instead of the
                                            // old ones.
                                            userSession.signedInUser = null;
                                            appContext.preferences.setForumUserName(userSession, null);
                                            appContext.preferences.setForumPassword(userSession, null);

                                            //sign out is async
                                            new SignOutTask().execute();

                                            // Refresh activity
                                            if (getActivity() instanceof MainActivity) {
                                                ((MainActivity) getActivity()).refreshModule(true, false, moduleId);
                                            }
                                        }
                                    })

                                    // Negative Button
                                    .setNegativeButton(getString(R.string.no), null).show();


                        }


                    }


                };
                // Each row carries its own listener, registered on the row object itself.
                this.setOnItemClickListener(listener);
            }
        }

        @Override
        public CardHeader initCardHeader() {
            AccountHeaderCard header = new AccountHeaderCard(getContext());
            // The user name becomes the title only when signed in with a non-empty name, and only
            // then is the avatar URL copied. Otherwise the title is the generic account string,
            // avatarUrl stays null and the themed default avatar is drawn.
            if (userSession.isSignedIn() && !TextUtils.isEmpty(userSession.signedInUser.userName)) {
                header.setTitle(userSession.signedInUser.userName);
                header.avatarUrl = userSession.signedInUser.avatarUrl;
            }
            else
            {
                header.setTitle(getString(R.string.account));
            }
            return header;
        }

        /**
         * Uses a custom header layout that has an icon and a title; ForumHeaderCard uses the same
         * layout.
         */
        public class AccountHeaderCard extends CardHeader {

            public String avatarUrl;

            public AccountHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                // The view and both child views may be missing, and each part is filled only when
                // present.
                if (view != null) {
                    SimpleDraweeView ivIcon = view.findViewById(R.id.card_header_ico);
                    if (ivIcon != null) {
                        try {
                            // An empty or null avatarUrl falls back to the bundled default avatar
                            // that matches the theme; otherwise the image is loaded from the
                            // parsed URL. Every branch turns off animation autoplay and passes the
                            // old controller so it can be reused, and a failure only logs.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (appContext.settings.isDarkTheme()) {
                                    ivIcon.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build()).setAutoPlayAnimations(false).setOldController(ivIcon.getController()).build());
                                } else {
                                    ivIcon.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build()).setAutoPlayAnimations(false).setOldController(ivIcon.getController()).build());
                                }
                            } else {
                                ivIcon.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build()).setAutoPlayAnimations(false).setOldController(ivIcon.getController()).build());
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }

                    }

                    TextView title = view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // mTitle holds the value given to setTitle in initCardHeader, and the
                        // color follows the theme.
                        title.setText(mTitle);
                        if (appContext.settings.isDarkTheme()) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }

                    }

                }
            }

        }

        @Override
        public List<CardWithList.ListObject> initChildren() {

            // A fresh list on every call. Signed out gives Sign in, plus Sign up when enabled.
            // Signed in gives Messages and Conversations when enabled, then Profile and Sign out.
            // For example, signed in with messages on and conversations off gives three rows:
            // Messages, Profile, Sign out.
            items = new ArrayList<CardWithList.ListObject>();

            if (!userSession.isSignedIn()) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.title = getString(R.string.sign_in);
                item.actionKey = "SIGNIN";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (!userSession.isSignedIn() && userSession.isSignUpEnabled()) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.title = getString(R.string.sign_up);
                item.actionKey = "SIGNUP";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (userSession.isSignedIn() && userSession.isMessagesEnabled()) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.title = getString(R.string.messages);
                item.actionKey = "MESSAGE";
                item.iconRes = R.drawable.message_text_outline;
                items.add(item);
            }

            if (userSession.isSignedIn() && userSession.isConversationsEnabled()) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.title = getString(R.string.conversations);
                item.actionKey = "CONVERSATION";
                item.iconRes = R.drawable.message_text_outline;
                items.add(item);
            }

            // can only view profile if signed in.
            if (userSession.isSignedIn()) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.title = getString(R.string.profile);
                item.actionKey = "PROFILE";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (userSession.isSignedIn()) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.title = getString(R.string.sign_out);
                item.actionKey = "SIGNOUT";
                item.iconRes = R.drawable.logout_variant;
                items.add(item);
            }
            return items;
        }

        /**
         * Needs no extra setup; the header and rows come from initCardHeader and initChildren.
         */
        @Override
        public void initCard() {

        }

        /**
         * convertView comes from the getChildLayoutId layout. The icon is tinted with the value
         * text's current color so it follows the theme, and a null subtitle leaves the value
         * empty.
         */
        @Override
        public View setupChildView(int position, CardWithList.ListObject card, View convertView, ViewGroup parent) {

            TextView label = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);

            AccountLinkItem item = (AccountLinkItem) card;

            label.setText(item.title);
            value.setText(item.subtitle);

            icon.setImageResource(item.iconRes);
            icon.setColorFilter(value.getCurrentTextColor());

            return convertView;

        }
    }

    // Forum links card
    public class ForumLinksCard extends CardWithList {


        /**
         * Rebuilt on every initChildren call and holds only the links this module enables.
         */
        public List<CardWithList.ListObject> items;

        public ForumLinksCard(Context context) {
            super(context);
        }


        @Override
        public int getChildLayoutId() {
            if (appContext.settings.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * Has the same shape as AccountLinkItem, but its listener handles only the STATISTICS and
         * PEOPLE keys, and a tap on any other key does nothing.
         */
        public class ForumLinkItem extends CardWithList.DefaultListObject
        {
            public String title;
            public String subtitle;
            public int iconRes;
            public String actionKey;


            public ForumLinkItem(Card forumLinksCard) {
                super(forumLinksCard);

                initClickHandler();
            }

            public final void initClickHandler()
            {
                //Need to define a listener.
                CardWithList.OnItemClickListener listener=new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject card) {

                        //check key
                        if (((ForumLinkItem) card).actionKey.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                        else if (((ForumLinkItem) card).actionKey.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                };
                this.setOnItemClickListener(listener);
            }
        }

        @Override
        public CardHeader initCardHeader() {
            // The title is always the fixed forum string, and avatarUrl is left unset.
            ForumHeaderCard header = new ForumHeaderCard(getContext());
            header.setTitle(getString(R.string.forum));
            return header;
        }

        public class ForumHeaderCard extends CardHeader {

            public String avatarUrl;

            public ForumHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView ivIcon = view.findViewById(R.id.card_header_ico);
                    if (ivIcon != null) {
                        // initCardHeader never sets avatarUrl on this header, so the icon is hidden unless some
                        // other caller assigns it.
                        if (TextUtils.isEmpty(avatarUrl)) {
                            ivIcon.setVisibility(View.GONE);
                        } else {
                            try {
                                // A failure to build or load the image is logged, and the icon
                                // keeps its previous state.
                                ivIcon.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build()).setAutoPlayAnimations(false).setOldController(ivIcon.getController()).build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    TextView title = view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        title.setText(mTitle);
                        if (appContext.settings.isDarkTheme()) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }

                    }

                }
            }
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {

            items = new ArrayList<CardWithList.ListObject>();

            // People comes before Statistics, and each row depends on its module flag. With both
            // flags off the list is empty, but onPostExecute still shows the card with just its
            // header.
            if (userSession.isPeopleEnabled()) {
                ForumLinkItem item = new ForumLinkItem(this);
                item.title = getString(R.string.people);
                item.actionKey = "PEOPLE";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (userSession.isStatisticsEnabled()) {
                ForumLinkItem item = new ForumLinkItem(this);
                item.title = getString(R.string.statistics);
                item.actionKey = "STATISTICS";
                item.iconRes = R.drawable.label_variant_outline;
                items.add(item);
            }

            return items;
        }

        @Override
        public void initCard() {

        }

        /**
         * Binds a row the same way as the account card, with the icon tinted to the value text
         * color.
         */
        @Override
        public View setupChildView(int position, CardWithList.ListObject card, View convertView, ViewGroup parent) {

            TextView label = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);

            ForumLinkItem item = (ForumLinkItem) card;

            label.setText(item.title);
            value.setText(item.subtitle);

            icon.setImageResource(item.iconRes);
            icon.setColorFilter(value.getCurrentTextColor());

            return convertView;

        }

    }


    /**
     * Called only from onCreateOptionsMenu after searchView is assigned. It sets text alignment
     * and direction, starts the view collapsed, sets the hint and the host activity's searchable
     * info, and registers this fragment as listener. Any exception is logged and leaves the view
     * partly configured.
     */
    public final void setupSearchView() {
        try {

            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            // getSystemService can return null; the view then gets no searchable info, but the
            // listeners are still registered below.
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);

            }
            //event handlers
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    //triggered once the submit button is pressed
    @Override
    public boolean onQueryTextSubmit(String query) {

        //collapse and launch search activity.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);

        //moduleId
        intent.putExtra("ARG_MODULE_ID", moduleId);
        // The search activity gets the module id and the query exactly as typed.
        intent.putExtra("ARG_SEARCH_QUERY", query);

        appContext.startActivity(intent);

        // Collapses the expanded search view after launching. Returning true tells SearchView the
        // submit was handled, so it skips its own default action.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            searchMenuItem.collapseActionView();

        return true;

    }

    @Override
    public boolean onQueryTextChange(String query) {

        // Returning false lets SearchView do its default on each text change, such as showing
        // suggestions.
        return false;
    }

    @Override
    public boolean onClose() {

        // Returning false keeps the default close behavior of clearing the text and collapsing the
        // view.
        return false;
    }


    /**
     * Called from onPreExecute. If the view or progress bar is missing, the exception is caught
     * and logged.
     */
    public final void showProgress() {
        try {
            ProgressBar progress = getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void hideProgressWithFade() {
        try {
            // Checks for a view first. The animation alone does not change visibility, so
            // ProgressFadeListener hides the bar when the fade ends.
            if (getView() != null) {
                ProgressBar progress = getView().findViewById(R.id.progress);
                Animation fadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeAnimation.setAnimationListener(new ProgressFadeListener(progress));
                progress.startAnimation(fadeAnimation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    /**
     * Without it the progress bar would show again after the fade, because a view animation does
     * not change the view's visibility.
     */
    public class ProgressFadeListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressFadeListener(ProgressBar progressBar) {
            super();
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

    }

    /**
     * Asks the service to sign the module out, keeps the service's answer in result, and then
     * clears every session the service holds.
     */
    public class SignOutTask extends AsyncLoader<Void, Void, Void> {

        public boolean result;

        @Override
        public void onPreExecute() {


        }

        @Override
        public Void doInBackground(Void... params) {
            result = appContext.forumService.signOut(moduleId);

            // Runs after signOut whatever signOut returned.
            appContext.forumService.clearSessions();
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            try {
                // Beyond the attach check this step does nothing, so no view changes once sign-out
                // finishes.
                if (!isAdded())
                    return;

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }
    }

}
