/* Stand-in for the android-wheel widget (kankan.wheel), which no registry here serves: written from its callers. */
package kankan.wheel.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelAdapter;

/**
 * A wheel that shows its adapter's items around the current one.
 * scroll and setCurrentItem may be called off the main thread: the current item
 * changes at once, drawing and listeners run on the main looper.
 */
public class WheelView extends LinearLayout {
	private static final int FRAME_MS = 50;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Object scrollToken = new Object();
	private AbstractWheelAdapter viewAdapter = null;
	/**
	 * One item by default; the library's wheel shows five.
	 */
	private int visibleItems = 1;
	private boolean cyclic = false;
	private volatile int currentItem = 0;
	private int shownItem = 0;
	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();

	public WheelView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Reports the current item wherever the tap lands; the library's wheel reports the
				// item under the tap.
				for (OnWheelClickedListener l : clickingListeners) {
					l.onItemClicked(WheelView.this, currentItem);
				}
			}
		});
	}

	public void setViewAdapter(AbstractWheelAdapter adapter) {
		viewAdapter = adapter;
		show(currentItem);
	}

	public AbstractWheelAdapter getViewAdapter() {
		return viewAdapter;
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		show(currentItem);
	}

	public void setCyclic(boolean isCyclic) {
		cyclic = isCyclic;
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/** A cyclic wheel wraps the index, a non-cyclic one ignores an index out of range. */
	public void setCurrentItem(int index, boolean animated) {
		index = wrap(index);
		if (index < 0 || index >= itemsCount()) {
			return;
		}
		if (animated) {
			scroll(index - currentItem, 400);
			return;
		}
		final int old = currentItem;
		final int item = index;
		currentItem = item;
		runOnMain(new Runnable() {
			public void run() {
				show(item);
				notifyChanged(old, item);
			}
		});
	}

	/** Moves by itemsToScroll items over time ms and ends on the current item plus itemsToScroll. */
	public void scroll(final int itemsToScroll, int time) {
		final int from = currentItem;
		currentItem = position(from + itemsToScroll);
		final int frames = Math.max(1, time / FRAME_MS);
		mainHandler.removeCallbacksAndMessages(scrollToken);
		runOnMain(new Runnable() {
			public void run() {
				for (OnWheelScrollListener l : scrollingListeners) {
					l.onScrollingStarted(WheelView.this);
				}
			}
		});
		long start = SystemClock.uptimeMillis();
		for (int f = 1; f <= frames; f++) {
			final boolean last = (f == frames);
			final int frameItem = position(from + itemsToScroll * f / frames);
			mainHandler.postAtTime(new Runnable() {
				public void run() {
					int old = shownItem;
					show(last ? currentItem : frameItem);
					notifyChanged(old, shownItem);
					if (last) {
						for (OnWheelScrollListener l : scrollingListeners) {
							l.onScrollingFinished(WheelView.this);
						}
					}
				}
			}, scrollToken, start + (long) time * f / frames);
		}
	}

	private int itemsCount() {
		return (viewAdapter == null) ? 0 : viewAdapter.getItemsCount();
	}

	/** A cyclic wheel's index wrapped into its items; a non-cyclic wheel's as it is. */
	private int wrap(int index) {
		int count = itemsCount();
		return (cyclic && count > 0) ? ((index % count) + count) % count : index;
	}

	/** Where a scroll stops: wrapped, or on a non-cyclic wheel held to its ends. */
	private int position(int index) {
		return Math.max(0, Math.min(Math.max(1, itemsCount()) - 1, wrap(index)));
	}

	private void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mainHandler.post(r);
		}
	}

	private void notifyChanged(int oldValue, int newValue) {
		if (oldValue != newValue) {
			for (OnWheelChangedListener l : changingListeners) {
				l.onChanged(this, oldValue, newValue);
			}
		}
	}

	/** Shows the visible items around item. */
	private void show(int item) {
		shownItem = item;
		removeAllViews();
		int count = itemsCount();
		for (int k = -(visibleItems / 2); count > 0 && k <= (visibleItems - 1) / 2; k++) {
			int index = wrap(item + k);
			if (index >= 0 && index < count) {
				addView(viewAdapter.getItem(index, null, this));
			}
		}
	}
}
