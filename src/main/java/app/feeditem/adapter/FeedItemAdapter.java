/*
 * Binds articles to rows, choosing a layout per article, taking colours from a theme style, and
 * showing read, starred, playing and download state. Positions map one to one to indexes of the
 * item list, header and placeholders included, so callers that insert or remove rows change that
 * same list. Picture addresses are parsed from each article's HTML once and cached until setItems.
 * While the adapter is inactive, updateItem only notes a change, and the next setActive(true)
 * rebinds every row.
 */
package app.feeditem.adapter;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.exoplayer2.offline.Download;
import com.sales.deals.coupons.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.util.DateUtils;

/**
 * The rows of an article list. Entry 0 is the header (null), later nulls are ad placeholder rows;
 * both span the whole row. An article's view type is the row layout it uses: the thumb layout
 * when its text holds three pictures or more, else the list's layout.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ViewHolder> {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_PLACEHOLDER = -1;

    /**
     * Captures the quoted src value of each img tag; tag and attribute match in any case. A src
     * value without quotes is not matched.
     */
    private static final Pattern IMAGE = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE);

    private final ApplicationContext appContext;
    private List<FeedItem> items;
    private final Hashtable<Long, Feed> feedsById;
    private final Hashtable<Long, Module> modulesById;
    private final int layout;
    private final int layoutThumb;
    private final int spacing;
    private final boolean isGrid;
    private final boolean isList;
    private final String layoutName;
    /** Plain list rows and flat magazines touch, parted by a line; cards and grid cells stand apart. */
    private final boolean flat;
    private final int columns;
    private final int titleColor;
    private final int textColor;
    private final int readColor;
    private final int cardColor;
    /**
     * The cache is keyed by identity, so two articles with equal content get separate entries, and
     * a replaced article object is parsed again.
     */
    private final Map<FeedItem, List<String>> imagesByItem = new IdentityHashMap<>();
    private boolean active = true;
    /**
     * Set when updateItem skips a rebind while inactive; cleared by the full rebind in setActive.
     */
    private boolean changedWhileInactive;

    /**
     * @param spacing  pixels around each cell of a card or grid layout
     * @param isGrid   picture-first cells (GRID, GRID_COMPACT, TILE): the picture always shows
     * @param isList   plain rows on the list's background, parted by a line
     * @param style    the rows' colours (MainActivity.getFeedItemStyle())
     * @param columns  the list's column count plus one
     */
    public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int layout, int layoutThumb, int spacing, boolean isGrid,
                           boolean isList, String layoutName, int style, int columns) {
        this.appContext = appContext;
        this.items = items;
        this.feedsById = feedsById;
        this.modulesById = modulesById;
        this.layout = layout;
        this.layoutThumb = layoutThumb;
        this.spacing = spacing;
        this.isGrid = isGrid;
        this.isList = isList;
        this.layoutName = layoutName == null ? "" : layoutName;
        this.flat = isList || this.layoutName.startsWith("CARD_MAGAZINE_FLAT");
        // Example: a caller passing 3 gets 2 columns. Passing 1 or less still gives 1, so the tile
        // width is never divided by zero.
        this.columns = Math.max(1, columns - 1);
        // Colours come from the given style's attributes. When the style lacks one, black, dark
        // grey, grey or white is used; recycle then releases the array.
        TypedArray a = appContext.obtainStyledAttributes(style, new int[]{R.attr.feedItemTitleColor, R.attr.feedItemTextColor,
                R.attr.feedItemReadColor, R.attr.feedItemCardColor});
        titleColor = a.getColor(0, Color.BLACK);
        textColor = a.getColor(1, Color.DKGRAY);
        readColor = a.getColor(2, Color.GRAY);
        cardColor = a.getColor(3, Color.WHITE);
        a.recycle();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public FeedItem getItem(int position) {
        if (items == null || position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        // The cache is cleared because it is keyed by object identity, and the new list holds
        // other objects.
        imagesByItem.clear();
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> more) {
        // Appends at the end and announces only the new range, so existing rows keep their state.
        // The list must allow adding, since addAll changes it in place.
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    /** Rebinds the article's row; while the list is inactive the rows are rebound when it is active again. */
    public void updateItem(FeedItem item) {
        // The article is found by identity, so the caller must pass the very object in the list;
        // an equal copy is ignored.
        int position = indexOf(item);
        if (position < 0) {
            return;
        }
        if (active) {
            notifyItemChanged(position);
        } else {
            changedWhileInactive = true;
        }
    }

    public void removeItem(FeedItem item) {
        int position = indexOf(item);
        if (position >= 0) {
            // Later rows move up by one index, and notifyItemRemoved tells the list exactly that.
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
        if (active && changedWhileInactive) {
            changedWhileInactive = false;
            // Which positions changed was not recorded, so every row is rebound at once.
            notifyDataSetChanged();
        }
    }

    private int indexOf(FeedItem item) {
        if (items == null || item == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        FeedItem item = getItem(position);
        // The header, placeholders and articles without a database id report NO_ID.
        return item == null || item.getFeedItemId() == null ? RecyclerView.NO_ID : item.getFeedItemId();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        FeedItem item = getItem(position);
        if (item == null) {
            return TYPE_PLACEHOLDER;
        }
        // The view type is a layout resource id, which onCreateViewHolder inflates directly.
        // Example: an article whose text has three img tags uses the thumb layout. With two tags,
        // or with the thumb layout unset (0) or equal to the main one, it uses the main layout.
        if (layoutThumb > 0 && layoutThumb != layout && imagesOf(item).size() >= 3) {
            return layoutThumb;
        }
        return layout;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The header and placeholder types are markers, not resource ids, so each maps to its own
        // layout.
        int res = viewType == TYPE_HEADER ? R.layout.feeditem_header
                : viewType == TYPE_PLACEHOLDER ? R.layout.feeditem_ad_placeholder : viewType;
        View view = inflater.inflate(res, parent, false);
        // Only card and grid cells get the spacing as margins. Flat rows touch each other, and the
        // header and placeholder keep their inflated sizes.
        if (viewType != TYPE_HEADER && viewType != TYPE_PLACEHOLDER && !flat
                && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(spacing, spacing, spacing, spacing);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_HEADER) {
            // room for whatever the activity's app bar shows over the list
            View bar = holder.itemView.getRootView().findViewById(R.id.appBarLayout);
            // A hidden bar, or one not laid out yet (height 0), adds nothing, and the header is
            // then only as tall as the spacing. Example: a 168-pixel bar with 8 pixels of spacing
            // gives a 176-pixel header.
            int barHeight = bar != null && bar.getVisibility() == View.VISIBLE ? bar.getHeight() : 0;
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            lp.height = barHeight + spacing;
            holder.itemView.setLayoutParams(lp);
            return;
        }
        if (type == TYPE_PLACEHOLDER) {
            return;
        }
        FeedItem item = items.get(position);
        // Playing state and play state are copied from the application on every bind, so a row
        // shows a change in playback only after it is rebound.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingItemId);
        item.playState = appContext.playState;

        if (holder.card != null) {
            holder.card.setBackgroundColor(isList ? Color.TRANSPARENT : cardColor);
        }
        if (holder.divider != null) {
            holder.divider.setVisibility(flat ? View.VISIBLE : View.GONE);
        }
        if (holder.title != null) {
            holder.title.setText(item.getTitle());
            // Tile titles keep the colour set in their layout, whether the article is read or not.
            if (!"TILE".equals(layoutName)) {
                holder.title.setTextColor(item.getIsRead() ? readColor : titleColor);
            }
        }
        if (holder.summary != null) {
            String summary = summaryOf(item);
            holder.summary.setText(summary);
            holder.summary.setTextColor(item.getIsRead() ? readColor : textColor);
            holder.summary.setVisibility(TextUtils.isEmpty(summary) ? View.GONE : View.VISIBLE);
        }
        if (holder.feed != null) {
            holder.feed.setText(feedTitleOf(item));
            holder.feed.setTextColor(textColor);
        }
        if (holder.date != null) {
            holder.date.setText(dateOf(item));
            holder.date.setTextColor(textColor);
        }
        if (holder.star != null) {
            holder.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);
        }
        if (holder.media != null) {
            String media = mediaStateOf(item);
            holder.media.setText(media);
            holder.media.setVisibility(TextUtils.isEmpty(media) ? View.GONE : View.VISIBLE);
        }
        // The list comes from the cache, so parsing happens once per article object between
        // setItems calls.
        List<String> images = imagesOf(item);
        if (holder.image != null) {
            // Outside grid layouts, the picture view is hidden when the text has no picture.
            holder.image.setVisibility(isGrid || !images.isEmpty() ? View.VISIBLE : View.GONE);
            if ("TILE".equals(layoutName)) {
                // square tiles: as high as a column is wide
                int width = appContext.getResources().getDisplayMetrics().widthPixels / columns - 2 * spacing;
                ViewGroup.LayoutParams lp = holder.image.getLayoutParams();
                lp.height = Math.max(width, 1);
                holder.image.setLayoutParams(lp);
            }
        }
    }

    /** The picture addresses in the article's text, in order. */
    public List<String> imagesOf(FeedItem item) {
        // An empty list is stored too, so an article without pictures is not parsed again.
        List<String> images = imagesByItem.get(item);
        if (images == null) {
            images = new ArrayList<>();
            if (item.getDescription() != null) {
                Matcher m = IMAGE.matcher(item.getDescription());
                while (m.find()) {
                    images.add(m.group(1));
                }
            }
            imagesByItem.put(item, images);
        }
        return images;
    }

    private static String summaryOf(FeedItem item) {
        if (TextUtils.isEmpty(item.getDescription())) {
            return "";
        }
        // Renders the HTML to plain text, turns each object replacement mark left by an image into
        // a space, then collapses whitespace. Example: "<p>Big <b>sale</b></p><img src=x>" becomes
        // "Big sale".
        return Html.fromHtml(item.getDescription(), Html.FROM_HTML_MODE_COMPACT).toString()
                .replace('\uFFFC', ' ').replaceAll("\\s+", " ").trim();
    }

    private String feedTitleOf(FeedItem item) {
        Feed feed = item.getFeed();
        if (feed == null) {
            return "";
        }
        // Prefers the title from the list's feed table, then the title on the article's own feed,
        // then the owning module's name, and otherwise returns empty text.
        Feed known = feedsById != null && feed.getFeedId() != null ? feedsById.get(feed.getFeedId()) : null;
        if (known != null && known.getTitle() != null) {
            return known.getTitle();
        }
        if (feed.getTitle() != null) {
            return feed.getTitle();
        }
        Module owner = modulesById != null && feed.getModuleId() != null ? modulesById.get(feed.getModuleId()) : null;
        return owner != null && owner.getName() != null ? owner.getName() : "";
    }

    private String dateOf(FeedItem item) {
        // A publication time of zero or less shows no date.
        if (item.getPubDate() <= 0) {
            return "";
        }
        Date date = new Date(item.getPubDate());
        // Articles from today show only the time and older ones only the date, both in the
        // device's time zone.
        return DateUtils.isSameDay(date, new Date())
                ? DateUtils.formatTime(appContext, date, TimeZone.getDefault())
                : DateUtils.formatDate(appContext, date, TimeZone.getDefault());
    }

    /** What the row says of the article's media: playing, download state, played, or its length; null without media. */
    private String mediaStateOf(FeedItem item) {
        if (item.getEnclosureLink() == null) {
            return null;
        }
        // The checks run in order, so a playing article says playing even while its download is in
        // progress.
        if (item.isPlaying) {
            return appContext.getString(R.string.feeditem_playing);
        }
        if (item.DownloadState == Download.STATE_DOWNLOADING || item.DownloadState == Download.STATE_QUEUED) {
            // Queued downloads show a percentage too. A negative value shows as 0, and 42.6 rounds
            // to 43.
            return appContext.getString(R.string.downloading) + " " + Math.round(Math.max(0, item.PercentDownloaded)) + "%";
        }
        if (item.DownloadState == Download.STATE_COMPLETED) {
            return appContext.getString(R.string.feeditem_downloaded);
        }
        if (item.DownloadState == Download.STATE_FAILED) {
            return appContext.getString(R.string.feeditem_download_failed);
        }
        Integer duration = item.getEnclosureDuration();
        Integer position = item.getEnclosureCurrentPosition();
        // With a known duration, played means the stored position equals it exactly. Without one,
        // any position past zero counts as played.
        boolean played = duration != null && duration > 0 ? duration.equals(position) : position != null && position > 0;
        if (played) {
            return appContext.getString(R.string.feeditem_played);
        }
        if (duration != null && duration > 0) {
            // The duration is shown as minutes and seconds: 754 shows as 12:34, and 3600 as 60:00.
            return String.format(Locale.US, "%d:%02d", duration / 60, duration % 60);
        }
        // Media with no state and no duration shows nothing, and the row hides the media view.
        return "";
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final View card;
        final View divider;
        final TextView title;
        final TextView summary;
        final TextView feed;
        final TextView date;
        final TextView media;
        final ImageView star;
        final ImageView image;

        /**
         * Each layout holds only some of these ids. Views a layout lacks stay null, and
         * onBindViewHolder skips them.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.feeditem_card);
            divider = itemView.findViewById(R.id.feeditem_divider);
            title = itemView.findViewById(R.id.feeditem_title);
            summary = itemView.findViewById(R.id.feeditem_summary);
            feed = itemView.findViewById(R.id.feeditem_feed);
            date = itemView.findViewById(R.id.feeditem_date);
            media = itemView.findViewById(R.id.feeditem_media);
            star = itemView.findViewById(R.id.feeditem_star);
            image = itemView.findViewById(R.id.feeditem_image);
        }
    }
}
