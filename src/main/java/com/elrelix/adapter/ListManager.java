/*
 * A BaseAdapter that loads content page by page into an AbsListView and puts a footer row after
 * the items. Each load goes through triggerGetMore, which cancels any pending request, asks the
 * subclass's getMore(page) for a Deferred and, when it completes, records hasMore, clears the
 * items on page 0, calls appendContent and redraws the footer and empty view. Items live in the
 * inner Data store, which numbers each ListItem class as a view type and notifies the adapter when
 * it changes. Clicks are shifted past header rows, and a footer click retries or loads the next
 * page. With auto-paging on, rendering near the end starts the next load.
 */
package com.elrelix.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.elrelix.R;
import com.elrelix.adapter.items.FooterView;
import com.elrelix.adapter.items.ListItem;
import com.elrelix.api.async.CancelledException;
import com.elrelix.api.async.Deferred;
import com.elrelix.api.async.DeferredBoth;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.model.Paginable;
import com.elrelix.api.ws.ErrorCode;
import com.elrelix.api.ws.WSResponse;
import com.elrelix.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Subclasses implement appendContent and override getMore(int). The constructor already starts a
 * load, so getMore runs before a subclass constructor body has run.
 */
public abstract class ListManager extends BaseAdapter implements FooterView.Callback {

	private Logger log = new Logger(ListManager.class);

	/**
	 * Item store; appendContent fills it through data.add.
	 */
	public Data data;
	/**
	 * When true, the footer shows only while more pages exist, page_ advances after each appended
	 * result, and getView starts the next load near the end.
	 */
	public boolean autoPaging_ = false;

	private AbsListView list_;
	private int page_;
	private int emptyMessage_;
	/**
	 * Non-null while a load is pending, which is all isLoading checks; its callback compares
	 * against it to spot results that a newer request has replaced.
	 */
	private Deferred getMoreDeferred_;
	/**
	 * Set while appendContent runs, so its many Data.add calls cause one redraw in updateDisplay
	 * rather than one per item.
	 */
	private boolean preventNotifyDataSetChanged_;

	/**
	 * True after a result arrives as an Exception; it keeps the footer clickable for a retry and
	 * hides the empty text.
	 */
	private boolean isError_;
	private FooterView footer_;

	protected boolean hasMore_ = false;

	/**
	 * footer_ must exist before init(), because triggerGetMore refreshes it. The first load
	 * therefore starts before this adapter is attached to the list.
	 */
	public ListManager(AbsListView list, int emptyMessage) {
		emptyMessage_ = emptyMessage;
		list_ = list;
		data = new Data();
		footer_ = new FooterView(list_.getContext());
		footer_.setCallback(this);
		init();

		list_.setAdapter(this);
		list_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				triggerCLick(view, i, false);
			}
		});
		list_.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
				return triggerCLick(view, i, true);
			}
		});
	}

	/**
	 * The footer sits right after the items, so with 5 items it is at position 5; -1 means hidden
	 * and matches no position.
	 */
	private int footerPos() {
		return showFooter()? data.size() : -1;
	}

	private int getHeaderViewsCount() {
		if (list_ instanceof ListView) {
			return ((ListView)list_).getHeaderViewsCount();
		} else if (list_ instanceof StaggeredGridView) {
			return ((StaggeredGridView)list_).getHeaderViewsCount();
		}
		return 0;
	}

	private Deferred init() {
		page_ = 0;
		isError_ = false;
		return triggerGetMore();
	}

	private void setTextToEmptyView(AbsListView list, int res) {
		setTextToEmptyView(list, res > 0 ? list.getContext().getString(res) : null);
	}

	/**
	 * In auto-paging mode the footer shows only while there are more pages; otherwise it shows
	 * once there is at least one item.
	 */
	private boolean showFooter() {
		return isAutoPaging()? hasMore() : data.size() > 0;
	}

	/**
	 * i counts header rows, so with 1 header, i = 3 gives idx 2. Since footerPos() equals
	 * data.size(), a footer click with nothing to load or retry falls through and returns false.
	 */
	private boolean triggerCLick(View view, int i, boolean longClick) {
		int idx = i - getHeaderViewsCount();
		if (idx < 0) return false;

		if (!longClick && idx == footerPos() && (hasMore() || isError_)) {
			triggerGetMore();
		} else if (idx < data.size() && idx >= 0) {
			ListItem item = data.get(idx);
			if (item == null) return false;
			if (longClick) return item.onLongClick();
			item.onClick(view, i);
			return true;
		}

		return false;
	}

	/**
	 * Passing 0 maps to a null text, so no empty message is set after an error.
	 */
	private void updateDisplay() {
		footer_.refresh(false, isAutoPaging(), getPage(), hasMore());
		notifyDataSetChanged();
		setTextToEmptyView(list_, isError_? 0 : getEmptyMessage());
	}

	@Override
	public boolean areAllItemsEnabled(){
		return false;
	}

	public int autoPagingAtPosition() {
		return 0;
	}

	public boolean clearIfEmpty() {
		return true;
	}

	@Override
	public int getCount() {
		// With 4 items and the footer shown this returns 5.
		return data.size() + (showFooter()? 1 : 0);
	}

	public int getEmptyMessage() {
		return emptyMessage_;
	}

	@Override
	public Object getItem(int i) {
		if (i == footerPos()) return null;
		return data.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * The footer uses type 0. Item classes use 1 and up in order of first add, and must stay below
	 * getViewTypeCount(), so at most 9 item classes fit.
	 */
	@Override
	public int getItemViewType(int i) {
		if (i == footerPos()) return 0;
		return data.viewTypes.get(data.get(i).getClass());
	}

	// Subclasses return the request loading the given page
	protected Deferred getMore(int page) {
		return null;
	}

	protected Deferred getMore() {
		return getMore(page_);
	}

	public int getPage() {
		return page_;
	}

	/**
	 * Example: with getCount() 20 and autoPagingAtPosition() 0, the load starts only at position
	 * 19. i > 2 keeps very short lists from triggering it.
	 */
	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		if (isAutoPaging() && i > 2) {
			if (i > getCount() - 2 - autoPagingAtPosition()
					&& hasMore()
					&& !isLoading()) {
				log.debug("refresh at position : " + i + " |\u00a0getCount() = " + getCount());
				triggerGetMore();
			}
		}

		if (i == footerPos()) {
			return footer_;
		}
		return data.get(i).render(view, viewgroup.getContext());
	}

	@Override
	public int getViewTypeCount() {
		return 10;
	}

	public boolean hasMore() {
		return hasMore_;
	}

	public boolean isAutoPaging() {
		return autoPaging_;
	}

	/**
	 * The footer is clickable only when there is something to load or retry and no load is
	 * pending.
	 */
	@Override
	public boolean isEnabled(int i) {
		if (i == footerPos()) {
			return (hasMore() || isError_) && !isLoading();
		}
		return data.get(i).isEnabled();
	}

	public boolean isLoading() {
		return getMoreDeferred_ != null;
	}

	/**
	 * nextPage and previousPage come from the footer; both reload through setPage, which scrolls
	 * to the top on success.
	 */
	@Override
	public void nextPage() {
		setPage(getPage() + 1);
	}

	@Override
	public void notifyDataSetChanged() {
		if (!preventNotifyDataSetChanged_) super.notifyDataSetChanged();
	}

	@Override
	public void openPageChooser() {
	}

	@Override
	public void previousPage() {
		setPage(getPage() - 1);
	}

	public Deferred refresh() {
		return refresh(true);
	}

	public void scrollToTop() {
		list_.setSelection(0);
	}

	/**
	 * Only Paginable results change hasMore_; any other result keeps the previous value.
	 */
	protected void setHasMore(Object data) {
		if (data instanceof Paginable) {
			hasMore_ = ((Paginable)data).hasMore();
		}
	}

	/**
	 * Called with notifications suppressed and with the current page_. On page 0 the items have
	 * already been cleared.
	 */
	protected abstract void appendContent(Object data, int page);

	public Deferred setPage(int page) {
		page_ = page;
		return triggerGetMore().addCallback(new DeferredCallback() {
			@Override
			public Object onSuccess(Object result) throws Exception {
				scrollToTop();
				return super.onSuccess(result);
			}
		});
	}

	/**
	 * Inner class, so its notifyDataSetChanged calls go to the owning adapter and respect
	 * preventNotifyDataSetChanged_.
	 */
	public class Data {
		public HashMap<Class<?>, Integer> viewTypes = new HashMap<Class<?>, Integer>();
		private ArrayList<ListItem> data_ = new ArrayList<ListItem>();

		private Data() {
		}

		private ListItem get(int i) {
			return data_.get(i);
		}

		private int size() {
			return data_.size();
		}

		public void add(ListItem item) {
			data_.add(item);

			// The type is the map size plus one, so the first class gets 1 and the second 2,
			// keeping 0 for the footer.
			if (!viewTypes.containsKey(item.getClass())) {
				viewTypes.put(item.getClass(), viewTypes.size() + 1);
			}

			notifyDataSetChanged();
		}

		public void add(ListItem item, int idx) {
			// An index past the end becomes size(), so the item goes last. Example: size 3, idx 5
			// inserts at 3; on an empty list it inserts at 0.
			idx = idx > size()? size() : idx;
			data_.add(idx, item);

			if (!viewTypes.containsKey(item.getClass())) {
				viewTypes.put(item.getClass(), viewTypes.size() + 1);
			}

			notifyDataSetChanged();
		}

		/**
		 * viewTypes is kept, so a class keeps its type number across reloads.
		 */
		public void clear() {
			data_.clear();
			notifyDataSetChanged();
		}

		public boolean isEmpty() {
			return size() < 1;
		}

		public void remove(int i) {
			remove(i, true);
		}

		/**
		 * An out-of-range index is ignored.
		 */
		private void remove(int idx, boolean notify) {
			if (idx >= 0 && idx < data_.size()) {
				data_.remove(idx);
				if (notify) notifyDataSetChanged();
			}
		}

		/**
		 * idx must be within 0..size()-1, or ArrayList.set throws.
		 */
		public void replace(ListItem item, int idx) {
			data_.set(idx, item);

			if (!viewTypes.containsKey(item.getClass())) {
				viewTypes.put(item.getClass(), viewTypes.size() + 1);
			}

			notifyDataSetChanged();
		}
	}

	/**
	 * Resets to page 0 and reloads; with scroll, the list jumps to the top once the load succeeds.
	 */
	public Deferred refresh(boolean scroll) {
		Deferred deferred = init();
		if (scroll) deferred.addCallback(new DeferredCallback() {
			@Override
			public Object onSuccess(Object result) throws Exception {
				scrollToTop();
				return super.onSuccess(result);
			}
		});

		return deferred;
	}

	protected Deferred triggerGetMore() {
		if (getMoreDeferred_ != null) {
			getMoreDeferred_.cancel();
		}

		getMoreDeferred_ = getMore();
		isError_ = false;

		footer_.refresh(true, isAutoPaging(), getPage(), hasMore());

		// A subclass without a request still completes at once, with null data, so the display is
		// refreshed the same way.
		if (getMoreDeferred_ == null) {
			getMoreDeferred_ = Deferred.success(null);
		}

		// Captured so the callback can tell whether it still belongs to the latest request.
		final Deferred currentDeferred = getMoreDeferred_;
		return getMoreDeferred_.addCallback(new DeferredBoth() {

			@Override
			public Object onBoth(Object data) {
				setHasMore(data);

				// A newer request has replaced this one.
				if (currentDeferred != getMoreDeferred_) {
					return data;
				}

				getMoreDeferred_ = null;
				if (data instanceof Exception) {
					isError_ = true;

					if (!(data instanceof CancelledException)) {
						log.error("Error getting more items", (Exception)data);
					}
				}

				// A NO_CONTENT response clears the list or goes to appendContent. Other WSResponse
				// codes append nothing and do not advance the page.
				if (data instanceof WSResponse) {
					if (((WSResponse)data).code == ErrorCode.NO_CONTENT) {
						if (clearIfEmpty()) ListManager.this.data.clear();
						else appendContent(data, page_);
					}
				} else {
					// Every other result, including null and exceptions, goes through this branch.
					preventNotifyDataSetChanged_ = true;
					if (page_ == 0) ListManager.this.data.clear();
					appendContent(data, page_);
					preventNotifyDataSetChanged_ = false;

					// Auto-paging advances the page after each appended result that is not a
					// failure, so the next getMore() asks for the following page.
					if (isAutoPaging() && !isError_) page_++;
				}
				updateDisplay();
				return data;
			}
		});
	}

	/**
	 * Sets the text on the list's empty view, or else on the parent's android.R.id.empty view, and
	 * only when the text is non-empty. The loading indicator follows isLoading().
	 */
	private void setTextToEmptyView(AbsListView list, String text) {
		View empty = list.getEmptyView();
		View progress = null;
		if (empty != null && !TextUtils.isEmpty(text)) {
			TextView t = (TextView)empty.findViewById(R.id.fa_tv_empty_text);
			if (t != null) {
				t.setVisibility(View.VISIBLE);
				t.setText(text);
			} else {
			
				// When the empty view has no fa_tv_empty_text, its second child is used as the
				// text view.
				t = (TextView)((ViewGroup)empty).getChildAt(1);
				if (t != null) {
					t.setVisibility(View.VISIBLE);
					t.setText(text);
				}
			}

			progress = empty.findViewById(R.id.list_loading);
		} else if (list.getParent() != null) {
			empty = ((View) list.getParent()).findViewById(android.R.id.empty);
			progress = ((View) list.getParent()).findViewById(R.id.list_loading);
			
			if (empty != null && !TextUtils.isEmpty(text)) {
				empty.findViewById(R.id.fa_tv_empty_text).setVisibility(View.VISIBLE);
				((TextView) empty.findViewById(R.id.fa_tv_empty_text)).setText(text);
			}
		}
		if (progress != null)
			progress.setVisibility(isLoading() ? View.VISIBLE : View.GONE);
	}
}
