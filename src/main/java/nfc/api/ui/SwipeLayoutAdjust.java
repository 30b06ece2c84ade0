/*
 * Sets up an existing SwipeRefreshLayout for pull-to-refresh, with no scroll tracking. goRun must
 * be called before a pull does anything, because the constructor only stores the layout and
 * context. A refresh starts the event polling and pending request services after 3000 ms and
 * clears the spinner at 6000 ms.
 */
package nfc.api.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;

import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.service.EventPollingService;
import com.melrato.keybutler.ota.service.PendingRequestService;

public class SwipeLayoutAdjust {
	private Context mContext;
	private SwipeRefreshLayout SwipeLayoutList;
	public SwipeLayoutAdjust(SwipeRefreshLayout SwipeLayoutList, Context Context) {
		mContext = Context;
		this.SwipeLayoutList = SwipeLayoutList;
	}

	private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {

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
			}, 3000);
			// The close runs on a fresh handler that is not kept, so it cannot be cancelled. It
			// fires even if enableSwipe(true) was called in between.
			new Handler().postDelayed(timer_CloseSwipeToRefresh, 6000);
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


	public void goRun() {
		SwipeLayoutList.setOnRefreshListener(onSwipeToRefresh);
		SwipeLayoutList.setColorSchemeResources(
				android.R.color.holo_red_light, android.R.color.holo_green_light,
				android.R.color.holo_orange_light);
		SwipeLayoutList.setProgressViewOffset(false, 80, 130);
		SwipeLayoutList.setDistanceToTriggerSync(300);

	}
	/**
	 * Controls only the spinner's refreshing state, not whether the pull gesture is enabled.
	 */
	public void enableSwipe(boolean boo){
		SwipeLayoutList.setRefreshing(boo);
		
	}
	
}
