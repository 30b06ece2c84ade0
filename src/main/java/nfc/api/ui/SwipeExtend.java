/*
 * Adds pull-to-refresh to an existing SwipeRefreshLayout that wraps a ListView. The constructor
 * stores both, starts with the layout disabled and not refreshing, and wires the refresh and
 * scroll listeners only when IsShow is true. The scroll listener enables the layout only while the
 * first list item is visible, so a pull in mid-list scrolls the list instead. A refresh starts two
 * background services after one second, and a shared static handler clears the spinner two seconds
 * after that.
 */
package nfc.api.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;
import android.widget.ListView;

import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.service.EventPollingService;
import com.melrato.keybutler.ota.service.PendingRequestService;

public class SwipeExtend extends SwipeRefreshLayout {
	private ListView lv ;
    private SwipeRefreshLayout SwipeLayoutList;
    private Context mContext;
    /**
     * Static, so every instance posts and cancels on the same handler. The no-argument constructor
     * binds it to the looper of the thread that first loads this class.
     */
    public static Handler IconHandler = new Handler();
    
	public SwipeExtend(SwipeRefreshLayout SwipeLayoutList, ListView lv , Context Context, boolean IsShow) {
		super(Context);
		mContext = Context;
		this.SwipeLayoutList = SwipeLayoutList;
		this.lv = lv;
		SwipeLayoutList.setEnabled(false);
		SwipeLayoutList.setRefreshing(false);
		if(IsShow == true)
		{
			goRun();
			RunScroll();
		}
	}

	/**
	 * Each pull shows the spinner, posts the service starts 1000 ms out and schedules the close
	 * 3000 ms out. The spinner therefore shows for about 3 s whatever the services do.
	 */
	private OnRefreshListener onSwipeToRefresh = new OnRefreshListener() {

		@Override
		public void onRefresh() {
			SwipeLayoutList.setRefreshing(true);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(mContext, EventPollingService.class);
					mContext.startService(intent);
					
					Intent intent_PendingRequestService = new Intent(mContext, PendingRequestService.class);
					intent_PendingRequestService.putExtra("GENERATION", Generation.YOUNG);
					mContext.startService(intent_PendingRequestService);
				}
			}, 1000);
			IconHandler.postDelayed(timer_CloseSwipeToRefresh, 3000);
		}
	};

	private Runnable timer_CloseSwipeToRefresh = new Runnable() {
		@Override
		public void run() {
			if (SwipeLayoutList != null) {
				SwipeLayoutList.setRefreshing(false);
			}
		}
	};

	@Override
	public boolean canChildScrollUp() {
		// Below API 14 the answer comes from the children. For example, first visible position 0
		// with the first child's top at 4 px and padding top 8 px gives true, because part of that
		// child is still hidden above.
		if (Build.VERSION.SDK_INT < 14) {
			if (lv instanceof AbsListView) {
				final AbsListView absListView = (AbsListView) lv;
				return absListView.getChildCount() > 0
						&& (absListView.getFirstVisiblePosition() > 0 || absListView
								.getChildAt(0).getTop() < absListView
								.getPaddingTop());
			} else {
				return lv.getScrollY() > 0;
			}
		} else {
			// Direction -1 asks ViewCompat whether the list can scroll further up.
			return ViewCompat.canScrollVertically(lv, -1);
		}
	}

	private boolean listIsAtTop() {
		return lv.getChildCount() == 0 || lv.getChildAt(0).getTop() == 0;
	}

	public void goRun() {
		SwipeLayoutList.setOnRefreshListener(onSwipeToRefresh);
		SwipeLayoutList.setColorSchemeResources(
				android.R.color.holo_red_light, android.R.color.holo_green_light,
				android.R.color.holo_orange_light);
		SwipeLayoutList.setProgressViewOffset(false, 80, 130);
		SwipeLayoutList.setDistanceToTriggerSync(300);

	}

	private void RunScroll() {
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Keeps a gesture that starts while the list can still scroll up from turning into
				// a refresh.
				if(canChildScrollUp())
				{
					SwipeLayoutList.setEnabled(false);
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Pull-to-refresh is only allowed while the first item is visible
				if(firstVisibleItem==0)
				{
					// At the top, a pending spinner close is cancelled only when no refresh is
					// running, and goRun reapplies the listener and styling on every such scroll callback.
					if (!SwipeLayoutList.isRefreshing())
						IconHandler.removeCallbacks(timer_CloseSwipeToRefresh);
					SwipeLayoutList.setEnabled(true);
					goRun(); 
				}
				else
					SwipeLayoutList.setEnabled(false);
			}
		});
	}
}
