/*
 * Keeps a list of TopItemModelListener callbacks and passes loading-start, loading-finished and
 * model-changed events to each of them in registration order.
 */
package com.draralor.widget.tops.model;

import java.util.ArrayList;
import java.util.List;

public class Model {
	private List<TopItemModelListener> mListeners;
	
	public Model() {
        mListeners = new ArrayList<TopItemModelListener>(2);
	}
	
	public void addListener(TopItemModelListener aListener) {
		// Duplicates are ignored by equals(), so a listener registered twice is still called once
		// per event.
		if(!mListeners.contains(aListener)) {
			mListeners.add(aListener);
		}
	}
	
	public void removeListener(TopItemModelListener aListener) {
		mListeners.remove(aListener);
	}
	
	public void notifyListeners() {
		// Iterates the live list, so a listener that adds or removes listeners inside its callback
		// causes a ConcurrentModificationException.
		for(TopItemModelListener listener : mListeners) {
			listener.notifyModelChange();
		}
	}
	
	public void notifyStartLoading() {
        for(TopItemModelListener listener : mListeners) {
            listener.startedLoadingItems();
        }
    }
	
	public void notifyFinishedLoading(boolean loadedOK) {
		for(TopItemModelListener listener : mListeners) {
			listener.finishedLoadingItems(loadedOK);
		}
	}
}
