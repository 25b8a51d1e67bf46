/*
 * Turns raw touch events on a view into tap, double-tap, long-press and four-direction swipe
 * callbacks. onTouch hands each event to a GestureDetector, whose inner listener classifies the
 * gesture and calls one of the empty public hooks, which subclasses override.
 */
package com.example.mobilewaitersl;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

	private static final int SWIPE_THRESHOLD = 100;
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;

	private final GestureDetector gestureDetector;

	public OnSwipeTouchListener(Context ctx) {
		gestureDetector = new GestureDetector(ctx, new GestureListener());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Claiming the down event lets the view keep receiving the later events the detector
			// needs for taps and flings.
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			onClick();
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			onDoubleClick();
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			onLongClick();
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 == null) return false;
			float diffY = e2.getY() - e1.getY();
			float diffX = e2.getX() - e1.getX();
			// The larger displacement picks the axis; a drag of 150 right and 40 down at 200 px/s
			// counts as a right swipe.
			if (Math.abs(diffX) > Math.abs(diffY)) {
				if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
					if (diffX > 0) onSwipeRight(); else onSwipeLeft();
					return true;
				}
			} else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
				if (diffY > 0) onSwipeDown(); else onSwipeUp();
				return true;
			}
			return false;
		}
	}

	public void onClick() {
	}

	public void onDoubleClick() {
	}

	public void onLongClick() {
	}

	public void onSwipeUp() {
	}

	public void onSwipeDown() {
	}

	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}
}
