package com.draralor.widget.tops.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Each listener is registered at most once, and every notify method calls listeners in
 * registration order on the caller's thread.
 */
public class Model {
	private List<TopItemModelListener> sListeners;
	
	public Model() {
        sListeners = new ArrayList<TopItemModelListener>(2);
	}
	
	public void addListener(TopItemModelListener aListener) {
		if(!sListeners.contains(aListener)) {
			sListeners.add(aListener);
		}
	}
	
	public void removeListener(TopItemModelListener aListener) {
		sListeners.remove(aListener);
	}
	
	/**
	 * Adding or removing a listener from inside a callback makes this loop throw
	 * ConcurrentModificationException.
	 */
	public void notifyListeners() {
		for(TopItemModelListener listener : sListeners) {
			listener.notifyModelChange();
		}
	}
	
	public void notifyStartLoading() {
        for(TopItemModelListener listener : sListeners) {
            listener.startedLoadingItems();
        }
    }
	
	public void notifyFinishedLoading(boolean loadedOK) {
		for(TopItemModelListener listener : sListeners) {
			listener.finishedLoadingItems(loadedOK);
		}
	}
}
