/*
 * Shows a paged list of private conversations for one forum module and reports taps to the hosting
 * activity. Each ConversationLoadTask fetches page + 1 in the background; on success it advances
 * page, appends rows to the shared adapter, and a short page ends paging and removes the loading
 * footer. Scrolling to the last row starts the next task once the previous one has finished.
 * Refresh, and a RESULT_FIRST_USER return from the new-conversation screen, clear the rows and
 * reset page, hasMore and footer so loading restarts at page 0. When the view is rebuilt while a
 * finished task and adapter remain, the adapter is reattached instead of reloading.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sales.deals.coupons.R;

import app.core.common.AsyncLoader;
import app.core.common.AsyncLoader.Status;
import app.core.common.MenuIconTinter;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumModule;
import app.core.service.ServiceResult;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {
	public ConversationAdapter adapter;
	public ApplicationContext appContext;
	/**
	 * -1 means no page is loaded yet, so the first request asks for page 0.
	 */
	public int page = -1;
	/**
	 * A response with fewer rows than this ends paging.
	 */
	public int pageSize = 20;
	public ConversationLoadTask loadTask;
	public boolean hasMore = true;
	/**
	 * The scroll listener will not start an auto-load while this is true; a successful page clears
	 * it.
	 */
	public boolean loading = false;
	public ListView listView;
	public TextView emptyView;
	public View footerView;
	public long moduleId;
	public OnConversationSelectedListener listener;
	public ForumModule forumModule;

	
	/**
	 * The host activity must implement this; onAttach enforces it.
	 */
	public interface OnConversationSelectedListener {
		public void onConversationSelected(Long moduleId, String conversationId);
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
	}	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		View view = getView();
		
		try {
			ActionBar actionbar = ((AppCompatActivity)getActivity()).getSupportActionBar();
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setHomeButtonEnabled(true);

			// Get Params
			moduleId = getArguments().getLong("ARG_MODULE_ID");
			
			// Get Forum Module
			forumModule = appContext.forumService.getForumModule(moduleId);
			
			emptyView = view.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (appContext.settings.isDarkTheme())
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			else
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			
			listView = view.findViewById(R.id.list);
			listView.setVisibility(View.GONE);

			// Add a blank header as tall as the action bar
			View blankView = new View(getActivity());
			// The header is the action bar height plus 2 dp, so the first real row is not drawn
			// under the action bar.
			blankView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, 2)));
			blankView.setMinimumHeight(getActionBarHeight());
			blankView.setClickable(true);
			// The header occupies list position 0, which is why openConversation subtracts 1.
			listView.addHeaderView(blankView);		
			
			// Open the clicked conversation
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					openConversation(position);
				}
			});

			// The auto load
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

					if (hasMore) {
						// This fires when the last visible position is the list's last position,
						// header and footer included. For example, firstVisibleItem 15 and
						// visibleItemCount 6 against totalItemCount 21 (header, 19 rows, footer)
						// gives 21 == 21.
						if ((visibleItemCount > 0) && (totalItemCount > 0) && (firstVisibleItem + visibleItemCount) == totalItemCount && !loading) {

							// Create new task
							if (loadTask != null && loadTask.getStatus() == Status.FINISHED) {
								loadTask = new ConversationLoadTask();
								loadTask.execute();
							}
						}
					}
				}
			});

			// The footer is added only while more pages are expected.
			if (hasMore) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				footerView = inflater.inflate(R.layout.footer_loading, listView, false);

				// Add footer
				listView.addFooterView(footerView, null, false);
			}

			// An existing task means the fragment instance outlived its view; a finished task's
			// adapter is reattached, and a running task will attach it in onPostExecute.
			if (loadTask != null) {

				if (loadTask.getStatus() == Status.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}

			} else {
				// First creation: start loading page 0.
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		this.setMenuVisibility(true);

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	
	}

	public final void showProgressBar() {
		try {
			// Throws if the view is gone; the exception is caught and logged.
			ProgressBar progressBar = getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	public final void fadeOutProgress() {
		try {

			if (getView() != null) {
				ProgressBar progressBar = getView().findViewById(R.id.progress);
				Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				// The bar stays visible during the fade and FadeOutListener hides it when the
				// animation ends.
				animFadeOut.setAnimationListener(new FadeOutListener(progressBar));
				progressBar.startAnimation(animFadeOut);
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setHasOptionsMenu(true);
		appContext = (ApplicationContext) this.getActivity().getApplicationContext();
	}

	/**
	 * Cached in each row's tag so recycled rows skip the view lookups.
	 */
	public class ConversationViewHolder {
		public TextView titleView;
		public TextView authorView;
		public SimpleDraweeView avatarView;
		public TextView contentView;
		public TextView timeView;
	}

	public class ConversationAdapter extends ArrayAdapter<ForumConversation> {
		public ApplicationContext appContext;
		public List<ForumConversation> conversations;
		public int layoutResId;
		public LayoutInflater inflater;

		public ConversationAdapter(Context context, int textViewResourceId, List<ForumConversation> conversations, int resId) {
			super(context, textViewResourceId, conversations);
			this.appContext = (ApplicationContext) context.getApplicationContext();
			// This is the same list given to ArrayAdapter, so rows added through addAll are
			// visible here to getView.
			this.conversations = conversations;
			this.layoutResId = resId;
			inflater = (LayoutInflater) appContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			try {
				ConversationViewHolder holder;
				if (rowView == null) {
					rowView = inflater.inflate(layoutResId, null, false);

					holder = new ConversationViewHolder();
					holder.authorView = rowView.findViewById(R.id.conversationauthor);
					holder.timeView = rowView.findViewById(R.id.conversationtime);
					holder.titleView = rowView.findViewById(R.id.conversationtitle);
					holder.contentView = rowView.findViewById(R.id.shortcontent);
					holder.avatarView = rowView.findViewById(R.id.usericon);
					rowView.setTag(holder);
				} else {
					holder = (ConversationViewHolder) rowView.getTag();
				}

				ForumConversation conversation = conversations.get(position);

				// User info
				String authorName = null;
				String avatarUrl = null;
				if (conversation.userInfo != null) {
					// userInfo is keyed by author; the username arrives as bytes and is decoded
					// with the platform default charset.
					if (conversation.userInfo.containsKey(conversation.author)) {
						HashMap<String, Object> userInfo = conversation.userInfo.get(conversation.author);
						if (userInfo.containsKey("icon_url")) {
							avatarUrl = (String)userInfo.get("icon_url");
						}
						if (userInfo.containsKey("username")) {
							authorName = new String((byte[])userInfo.get("username"));
						}
					}
				}
							
					
				// Check if avatar is null or empty
				if (avatarUrl != null && avatarUrl.length() > 0) {
					Uri uri = Uri.parse(avatarUrl);
					// Passing the old controller lets a recycled row reuse it instead of building
					// a new one.
					DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).setOldController(holder.avatarView.getController()).build();
					holder.avatarView.setController(controller);
				} else {
					if (appContext.settings.isDarkTheme())
						holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
					else
						holder.avatarView.setImageResource(R.drawable.default_avatar_light);
				}

				// Author Text
				String displayText = authorName;
				// Without a decoded username, the raw author value is shown.
				if (displayText == null)
					displayText = conversation.author;
				holder.authorView.setText(displayText);				
		
				// Add Date Text
				if (conversation.date != null) {
					holder.timeView.setVisibility(View.VISIBLE);
					// A date on the current day shows only the time; any other day shows the date.
					if (DateUtils.isSameDay(conversation.date, new Date())) {
						holder.timeView.setText(DateUtils.formatTime(appContext, conversation.date, TimeZone.getDefault()));
					} else {
						holder.timeView.setText(DateUtils.formatDate(appContext, conversation.date, TimeZone.getDefault()));
					}
				} else {
					// A recycled row may still hold an earlier row's time, so the text is cleared.
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");
				}					
				
				// Apply Theme
				if (appContext.settings.isDarkTheme()) {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}	
				
				// Title
				if (conversation.title != null && conversation.title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(conversation.title);
				} else {
					holder.titleView.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return rowView;
		}
	}
	
	public class ConversationLoadTask extends AsyncLoader<Void, Void, ServiceResult.ApiResult<ConversationPage>> {

		@Override
		public void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			showProgressBar();
		}

		@Override
		public ServiceResult.ApiResult<ConversationPage> doInBackground(Void... params) {

			try {

				// Move to the next page
				int nextPage = page + 1;

				return appContext.forumService.getConversations(moduleId, nextPage, pageSize);

			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			// null signals failure to onPostExecute, which then shows the standard error message.
			return null;
		}

		@Override
		public void onProgressUpdate(Void... values) {
			
		}

		@Override
		public void onPostExecute(ServiceResult.ApiResult<ConversationPage> result) {
			
			// If the fragment is no longer attached, its views and getString cannot be used.
			if (!isAdded()) {
				return;
			}

			if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
				// Increase Page Number
				page = page + 1;

				// The first successful page builds the adapter with the card layout for the
				// current theme.
				if (adapter == null) {
					if (appContext.settings.isDarkTheme())
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);				
					else
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
					
					listView.setAdapter(adapter);
				} else {
					adapter.addAll(result.data.conversations);
					// After a refresh the cleared adapter is kept, and it is reattached only if
					// the list has none.
					if (listView.getAdapter() == null)
						listView.setAdapter(adapter);
				}

				// With pageSize 20, a page of 20 rows keeps hasMore true, while 7 rows, or 0, ends
				// paging.
				if (result.data.conversations.size() < pageSize) {
					hasMore = false;
				}

				if (!hasMore) {
					listView.removeFooterView(footerView);
				}
				
				if (adapter != null && adapter.getCount() != 0) {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				
				// Scroll to the first item
				if (page == 0) {
					// On page 0, for example after a refresh, the list returns to the first row
					// below the header.
					listView.setSelectionAfterHeaderView();
				}
				
				loading = false; // Finish loading 
				
				fadeOutProgress();
			} else {
				// Rows of earlier pages stay, so a scroll to the end asks for the page again.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				// Show error message
				String error = "";
				if (result != null && result.message != null && result.message.length() > 0) {
					error = result.message;
				} else {
					error = getString(R.string.standard_error_message);
				}

				Toast toast = Toast.makeText(getActivity(), error, Toast.LENGTH_LONG);
				toast.show();
			}
			
			fadeOutProgress();
		}

	}	
	
	public class FadeOutListener implements Animation.AnimationListener {
		public ProgressBar progressBar;
		
		public FadeOutListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) { 
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) { }

		@Override
		public void onAnimationStart(Animation animation) { }
	}	
	
	public int getActionBarHeight() {
	    TypedValue tv = new TypedValue();
	    int[] abSzAttr = new int[] { R.attr.actionBarSize };
	    // tv.data is 0 for a fresh TypedValue, so the attribute is resolved from the activity
	    // theme alone.
	    TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
	    // -1 is returned when the theme defines no action bar size.
	    int actionBarHeight = a.getDimensionPixelSize(0, -1);
	    a.recycle();
	    return actionBarHeight;
	}	
	
	public final void openConversation(int position) {
		// Subtracting 1 removes the header offset: a tap at position 1 opens adapter item 0.
		ForumConversation conversation = adapter.getItem(position - 1);
		// The chosen conversation is stored in shared app state before the listener is told its
		// id.
		appContext.appState.selectedConversation = conversation;
		listener.onConversationSelected(moduleId, conversation.id);
	}	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Failing the cast stops attachment with a clearer message naming the activity.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
		}
	}	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 8 is the request code used when starting the new-conversation screen from the menu.
		if (requestCode == 8) {
			// NewConversationActivity
			if (resultCode == Activity.RESULT_FIRST_USER) {

				// Clear existing items
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();

					// Let the loading screen show
					listView.setVisibility(View.GONE);
					// Both views are hidden so that only the progress bar shows while reloading.
					emptyView.setVisibility(View.GONE);
				}

				// Reset loaded records, and paging with its footer
				page = -1;
				hasMore = true;
				// The footer was removed when the last page ended paging, so it is added back.
				if (listView.getFooterViewsCount() == 0)
					listView.addFooterView(footerView, null, false);

				// Create new task
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		}
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_new_conversation:
			// Without sign-in, the user is sent to the sign-in screen and no result is awaited.
			if (!forumModule.isSignedIn()) {
				Intent intent = new Intent(appContext, ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(intent);
			} else {	
				Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				getActivity().startActivityForResult(intent, 8);
			}
			break;
		case R.id.menu_refresh:
			// A refresh is ignored while a load task is still running.
			if (loadTask == null || loadTask.getStatus() == Status.FINISHED) {
				// Clear existing items
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();

					// Let the loading screen show
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}

				// Reset loaded records, and paging with its footer
				page = -1;
				hasMore = true;
				if (listView.getFooterViewsCount() == 0)
					listView.addFooterView(footerView, null, false);

				// Create new task
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
		
		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);	
			MenuItem newConvItem = menu.findItem(R.id.menu_new_conversation);
			
			String barColor = appContext.settings.getTheme().ActionBarBgColor;
			// Icons use white when the contrast colour for the action bar background is white,
			// otherwise grey.
			int finalColor = ColorUtils.getContrastColor(barColor);
			if (finalColor == Color.WHITE) {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshItem, R.color.white);	

				newConvItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newConvItem, R.color.white);	
			} else {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);	

				newConvItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newConvItem, R.color.grey600);	
			}
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}	
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Refresh is enabled every time the menu is prepared, even while a load is running.
		menu.findItem(R.id.menu_refresh).setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}	
}
