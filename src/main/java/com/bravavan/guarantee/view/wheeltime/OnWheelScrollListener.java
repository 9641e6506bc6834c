/*
 * Pair of callbacks for the start and the end of scrolling on a wheel.
 */
package com.bravavan.guarantee.view.wheeltime;

public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
