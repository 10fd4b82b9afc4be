package ae.calvaza.gov.tdrajs.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * Pins every single-finger touch to the X where it began, so content can only be dragged
 * vertically; gestures with more than one finger are swallowed.
 */
public class CustomWebView extends WebView implements View.OnTouchListener {

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUp();
	}

	private float lastTouchX;

	private void setUp() {
		setOnTouchListener(this);
		setHorizontalScrollBarEnabled(false);
	}

	private ScrollChangedCallback scrollChangedCallback;

	public ScrollChangedCallback getOnScrollChangedCallback() {
		return scrollChangedCallback;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (null != getOnScrollChangedCallback())
			getOnScrollChangedCallback().onScrolled(l, t);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the event, so the WebView never receives pinch or other
		// multi-finger gestures.
		if (event.getPointerCount() > 1) {
			// Multi touch detected
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_MOVE:
			// Lock horizontal movement to the position where the touch started
			event.setLocation(lastTouchX, event.getY());
			break;
		}
		// False lets the WebView still handle the event, now carrying the rewritten X.
		return false;
	}

	/**
	 * Important: make sure to remove the reference held by the provided
	 * callback to avoid leaking the context.
	 */
	public void setOnScrollChangedCallback(ScrollChangedCallback scrollChangedCallback) {
		this.scrollChangedCallback = scrollChangedCallback;
	}

	/**
	 * Implement to receive the onScrollChangedCallback in the owner of this
	 * instance
	 */
	public static interface ScrollChangedCallback {

		public void onScrolled(int x, int y);

	}
}
