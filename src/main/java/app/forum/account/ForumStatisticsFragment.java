/*
 * Shows the statistics of one forum module as a single list card, or an empty view when there is
 * nothing to show. When the host activity is created, the fragment reads the module id from its
 * arguments, hides the card and the empty view, and starts a StatisticsLoadTask. The refresh menu
 * item and activity results with request code 111 start the task again. The task shows the
 * progress bar, fetches module info if it is missing and then the statistics in the background. It
 * turns each non-null count into a formatted StatisticsRow, installs a StatisticsCard built from
 * those rows, and fades the progress bar out.
 */
package app.forum.account;

import android.content.Context;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sales.deals.coupons.R;

import app.core.common.AsyncLoader;
import app.core.common.MenuIconTinter;
import app.forum.model.StatisticsRow;
import app.core.data.forum.ForumModule;
import app.core.data.forum.StatisticsData;
import app.core.service.ServiceResult.ApiResult;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ForumStatisticsFragment extends Fragment {

	/**
	 * Set in onCreate, which runs before onCreateView and onActivityCreated; both of those
	 * dereference it.
	 */
	public ApplicationContext appContext;
    /**
     * Holds the most recently started load; the refresh handler checks its status to decide
     * whether a new load may start.
     */
    public StatisticsLoadTask statisticsTask;
    public long moduleId;
    /**
     * Looked up once per activity creation; doInBackground checks its info field to decide whether
     * module info must be loaded first.
     */
    public ForumModule forumModule;
    /**
     * Holds no card until the first successful load, then the card from the latest successful
     * load.
     */
    public CardViewNative statsCard;
    public TextView emptyView;

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // The fragment needs an arguments bundle; Bundle.getLong returns 0 when the key is absent.
        this.moduleId = this.getArguments().getLong("ARG_MODULE_ID");
        this.forumModule = appContext.forumService.getForumModule(moduleId);

        // Both views are found through the activity, not getView(), and start hidden so nothing
        // shows until a load completes.
        this.statsCard = getActivity().findViewById(R.id.card_statistics_stats);
        this.statsCard.setVisibility(View.GONE);

        //find empty view
        this.emptyView = getActivity().findViewById(R.id.empty);
        this.emptyView.setVisibility(View.GONE);

        this.statisticsTask = new StatisticsLoadTask();
        // onPreExecute reaches the progress bar through getView(), which exists here because
        // onCreateView has already run.
        this.statisticsTask.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Reloads for this request code whatever the resultCode is, and without the running-task
        // check the refresh menu uses, so two loads can overlap; each successful one replaces the
        // card when it finishes.
        if (requestCode == 111) {
            this.statisticsTask = new StatisticsLoadTask();
            this.statisticsTask.execute();
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu and onOptionsItemSelected are not invoked for this
		// fragment.
		setHasOptionsMenu(true);
		// The cast requires the application object to be an ApplicationContext.
		this.appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);

        // Any failure while tinting is only logged; the inflated menu stays in place either way.
        try {
            MenuItem menuItem = menu.findItem(R.id.menu_refresh);

            // Color
            int menuColor = ColorUtils.getContrastColor(appContext.settings.getTheme().ActionBarBgColor);
            // Both branches set the same icon. Only the tint changes: white icons on a dark action
            // bar.
            if (menuColor == Color.WHITE) {
                menuItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, menuItem, R.color.white);
            } else {
                menuItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, menuItem, R.color.grey600);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		if (this.appContext.settings.isDarkTheme()) {
			// Passing a null parent means the container's layout params are not applied to the
			// inflated root.
			return inflater.inflate(R.layout.forum_statistics_dark, null);
		} else {
			return inflater.inflate(R.layout.forum_statistics_light, null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case (R.id.menu_refresh):
                // Taps on refresh while a load is still running are ignored; a load can start only
                // when none exists or the last one has finished.
                if (this.statisticsTask == null || this.statisticsTask.getStatus() == AsyncLoader.Status.FINISHED) {
                    this.statisticsTask = new StatisticsLoadTask();
                    this.statisticsTask.execute();
                }
				break;
		}

		// The refresh case falls through to the superclass, so its return value is what the caller
		// gets.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Makes this fragment's menu items visible again whenever it resumes.
		setMenuVisibility(true);
	}

	public class StatisticsLoadTask extends AsyncLoader<Void, Void, ApiResult<StatisticsData>> {

		public StatisticsLoadTask() {
		}

		@Override
		public void onPreExecute() {
			ForumStatisticsFragment.this.showLoading();
		}

		@Override
		public ApiResult<StatisticsData> doInBackground(Void... params) {
            try {
                // Module info is fetched first only when it is missing; the statistics request
                // follows in both cases.
                if (forumModule.info == null) {
                    appContext.forumService.loadModuleInfo(moduleId);
                }

                return appContext.forumService.getStatistics(moduleId);
            } catch (Exception e) {
                ErrorLogger.log(e);
                return null;
            }
		}

		@Override
		public void onPostExecute(ApiResult<StatisticsData> result) {
            // A detached fragment skips all view work, including the progress fade, because
            // getString and the views need an attached fragment.
            if (!isAdded()) {
                return;
            }

            if (result != null && result.success && result.data != null) {
                // Uses the default locale's grouping, so 1234567 becomes "1,234,567" in a locale
                // that groups with commas.
                DecimalFormat formatter = new DecimalFormat();
                List<StatisticsRow> rows = new ArrayList<StatisticsRow>();

                // Each metric becomes a row only when the server sent it. Rows keep a fixed order
                // (threads, posts, members, active, online, guests), and a missing metric simply
                // leaves no row.
                if (result.data.totalThreads != null) {
                    StatisticsRow row = new StatisticsRow();
                    row.label = getString(R.string.total_threads);
                    row.value = formatter.format(result.data.totalThreads);
                    rows.add(row);
                }

                if (result.data.totalPosts != null) {
                    StatisticsRow row = new StatisticsRow();
                    row.label = getString(R.string.total_posts);
                    row.value = formatter.format(result.data.totalPosts);
                    rows.add(row);
                }

                if (result.data.totalMembers != null) {
                    StatisticsRow row = new StatisticsRow();
                    row.label = getString(R.string.total_members);
                    row.value = formatter.format(result.data.totalMembers);
                    rows.add(row);
                }

                if (result.data.activeMembers != null) {
                    StatisticsRow row = new StatisticsRow();
                    row.label = getString(R.string.active_members);
                    row.value = formatter.format(result.data.activeMembers);
                    rows.add(row);
                }

                if (result.data.totalOnline != null) {
                    StatisticsRow row = new StatisticsRow();
                    row.label = getString(R.string.total_online);
                    row.value = formatter.format(result.data.totalOnline);
                    rows.add(row);
                }

                if (result.data.guestOnline != null) {
                    StatisticsRow row = new StatisticsRow();
                    row.label = getString(R.string.guest_online);
                    row.value = formatter.format(result.data.guestOnline);
                    rows.add(row);
                }

                // When all six metrics are null, the success path still ends with the empty view.
                if (rows.size() > 0) {
                    StatisticsCard card = new StatisticsCard(appContext);
                    card.setStatistics(rows);

                    // setCard is used for the first card the view receives; later successes swap
                    // the card out with replaceCard.
                    if (statsCard.getCard() == null) {
                        statsCard.setCard(card);
                    } else {
                        statsCard.replaceCard(card);
                    }

                    statsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);

                } else {
                    statsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

            } else {
                // Failure path: a null result, success false, or no data.
                statsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                // msg
                if (result != null && result.message != null && result.message.length() > 0) {
                    Toast toast = Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG);
                    toast.show();
                }
            }

            // Reached on every path that passes the isAdded check, whether the load succeeded or
            // failed.
            ForumStatisticsFragment.this.fadeOutProgressBar();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * A list card of statistic rows. setStatistics must supply the rows before init runs, because
	 * initChildren iterates them.
	 */
	public class StatisticsCard extends CardWithList {
        public List<StatisticsRow> rows;
        public List<CardWithList.ListObject> items;

        public StatisticsCard(Context context) {
            super(context);
        }

        public void setStatistics(List<StatisticsRow> rows) {
            this.rows = rows;
            // The rows are assigned before init so that initChildren finds them when it builds the
            // list items.
            super.init();
        }

        @Override
        public void initCard() {
        }

        @Override
        public CardHeader initCardHeader() {
            //Add a header
            StatisticsHeaderCard header = new StatisticsHeaderCard(this.getContext());
            header.setTitle(getString(R.string.statistics));

            return header;
        }

        @Override
        public View setupChildView(int position, CardWithList.ListObject object, View convertView, ViewGroup parent) {
            // convertView is expected to come from the layout returned by getChildLayoutId, which
            // must contain these three ids.
            TextView label = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView imgIcon = convertView.findViewById(R.id.icon);

            StatisticsRowItem statsObject = (StatisticsRowItem) object;
            label.setText(statsObject.label);

            // Values longer than 20 characters are cut short: a 25-character value shows its first
            // 19 characters plus "...", 22 characters in all. Tapping the row shows the full value
            // in a toast.
            if (statsObject.value.length() > 20) {
                value.setText(statsObject.value.substring(0, 19) + "...");
            } else {
                value.setText(statsObject.value);
            }

            imgIcon.setImageResource(statsObject.iconRes);
            // Tints the icon with the row's text color so that it follows the dark or light item
            // layout.
            imgIcon.setColorFilter(value.getCurrentTextColor());

            return convertView;
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.settings.isDarkTheme()) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // The item list is rebuilt from rows on each call, and every row gets the same icon.
            items = new ArrayList<>();
            for (StatisticsRow row : rows) {
                // Each item is bound to this card as its parent, which the list uses for click
                // dispatch.
                StatisticsRowItem item = new StatisticsRowItem(StatisticsCard.this); //parent card
                item.label = row.label;
                item.value = row.value;
                item.iconRes = R.drawable.label_variant_outline;
                items.add(item);
            }

            return items;
        }


        /**
         * Card header with a title and an optional remote icon; a null or empty iconUrl hides the
         * icon view.
         */
        public class StatisticsHeaderCard extends CardHeader {

            public String iconUrl;

            public StatisticsHeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }


            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view!=null) {

                    //Retrieve elements
                    SimpleDraweeView headerIcon = view.findViewById(R.id.card_header_ico);

                    if (headerIcon != null) {
                        if (TextUtils.isEmpty(iconUrl)) {
                            headerIcon.setVisibility(View.GONE);
                        } else {
                            try {
                                // Passing the old controller lets Fresco reuse it. Load errors
                                // raised while building the request are logged, and the title is
                                // still set.
                                headerIcon.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(headerIcon.getController()).build());
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                    }

                    TextView titleView = view.findViewById(R.id.card_header_title);
                    if (titleView != null) {
                        // mTitle is the value given to setTitle in initCardHeader.
                        titleView.setText(mTitle);
                        if (appContext.settings.isDarkTheme()) {
                            titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        //Extend/Overwrite the StatisticsRowItem item to have click listener
        public class StatisticsRowItem extends CardWithList.DefaultListObject {

            public String label;
            public String value;
            public int iconRes;

            /**
             * Registers the click listener at construction, so every row item responds to taps.
             */
            public StatisticsRowItem(Card parentCard) {
                super(parentCard);
                initClickListener();
            }

            public final void initClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject object) {
                        //Retrieve element
                        StatisticsRowItem element = (StatisticsRowItem) object;
                        // Shows the complete value, including values that are truncated in the
                        // row.
                        Toast.makeText(appContext, element.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    /**
     * If the fragment has no view yet, getView() is null and the resulting exception is logged
     * rather than thrown.
     */
    public final void showLoading() {
        try {
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void fadeOutProgressBar() {
        try {
            // The check keeps the fade from running after the fragment's view has been destroyed.
            if (getView() != null) {
                final ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                // A view animation does not change visibility on its own, so the listener hides
                // the bar when the fade ends; otherwise the bar would appear again.
                fadeOutAnimation.setAnimationListener(new ProgressFadeListener(progressBar));
                progressBar.startAnimation(fadeOutAnimation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Holds the bar being faded so that it can be set to GONE once the animation ends.
     */
    public class ProgressFadeListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressFadeListener(ProgressBar progressBar) {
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
}
