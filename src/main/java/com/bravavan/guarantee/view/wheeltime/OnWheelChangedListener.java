/*
 * Callback that receives a wheel with its previous and new values.
 */
package com.bravavan.guarantee.view.wheeltime;

public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
