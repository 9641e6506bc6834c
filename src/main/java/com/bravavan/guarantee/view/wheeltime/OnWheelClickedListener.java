/*
 * Callback that receives a wheel and the index of its clicked item.
 */
package com.bravavan.guarantee.view.wheeltime;

public interface OnWheelClickedListener {

	void onItemClicked(WheelView wheel, int itemIndex);

}
