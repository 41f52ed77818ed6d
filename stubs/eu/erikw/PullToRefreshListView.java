/*
 * Stand-in for the outside library class eu.erikw.PullToRefreshListView, which no registry
 * serves. Written from the app's caller (FileExplorer's file list): a ListView with a refresh
 * header row. Pulling the list down past its top shows the header with the refreshing text and
 * calls OnRefreshListener.onRefresh(); onRefreshComplete() hides the header again. Item clicks
 * report positions without the header row, so they index the adapter's items.
 */
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener mOnRefreshListener;
	private TextView mHeaderText;
	private boolean mRefreshing = false;
	// A pull counts once the finger has moved this far down from where it went down at the top.
	private final int mPullDistance;
	private float mDownY;
	private boolean mPulling = false;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPullDistance = (int) (60 * context.getResources().getDisplayMetrics().density);
		// The text sits in a holder so the row shrinks to nothing while the text is gone.
		FrameLayout header = new FrameLayout(context);
		mHeaderText = new TextView(context);
		mHeaderText.setGravity(Gravity.CENTER);
		int pad = mPullDistance / 4;
		mHeaderText.setPadding(pad, pad, pad, pad);
		mHeaderText.setVisibility(View.GONE);
		header.addView(mHeaderText);
		addHeaderView(header, null, false);
		setHeaderDividersEnabled(false);
	}

	public void setTextRefreshing(String text) {
		mHeaderText.setText(text);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/** Hides the refresh header once the caller has reloaded the list. */
	public void onRefreshComplete() {
		mRefreshing = false;
		mHeaderText.setVisibility(View.GONE);
	}

	@Override
	public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
		if (listener == null) {
			super.setOnItemClickListener(null);
			return;
		}
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Watched here, ahead of the rows, so a pull that starts on a clickable row still counts.
		boolean pulled = false;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A pull starts only when the list already shows its top.
				mDownY = ev.getY();
				mPulling = !mRefreshing && getFirstVisiblePosition() == 0
						&& (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
				break;
			case MotionEvent.ACTION_UP:
				// In this stub the refresh fires only on release, after a pull of mPullDistance,
				// and the header then appears without animation, unlike the library, whose header
				// follows the finger and switches to release-to-refresh text.
				pulled = mPulling && ev.getY() - mDownY > mPullDistance;
				mPulling = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				mPulling = false;
				break;
		}
		boolean handled = super.dispatchTouchEvent(ev);
		if (pulled) {
			mRefreshing = true;
			// A pull starts at the top, so the header shows in place.
			mHeaderText.setVisibility(View.VISIBLE);
			if (mOnRefreshListener != null) {
				mOnRefreshListener.onRefresh();
			}
		}
		return handled;
	}
}
