/*
 * Callbacks that a block list sends to its owner for refresh requests, row binding and taps.
 */
package com.obletec.creradio.data;

import android.view.View;

public interface BlockAdapterListener<T> {
	public void onRefreshRequest();
	public void onViewDidCreate(View view, T item);
	public void blockDidSelect(int id, int position, T item);
}
