/*
 * Callbacks a Model fires: loading started, loading finished with a success flag, and data
 * changed.
 */
package com.draralor.widget.tops.model;

public interface TopItemModelListener {
	public void finishedLoadingItems(boolean loadedOK);
	public void startedLoadingItems();
	public void notifyModelChange();
}
