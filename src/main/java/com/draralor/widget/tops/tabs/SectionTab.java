/*
 * Base fragment for each tab: it fetches items from the subclass's StoreHandler in onCreate,
 * inflates ten fixed item views plus a more button, and fills the views by index. Subclasses must
 * set mTabId and mHandler in their constructors, because onCreate and onCreateView read both. As a
 * model listener it refetches items on change and switches a status text between loading, empty
 * and error messages. It posts those view updates to the UI thread and passes load start and end
 * to the hosting activity with the store id.
 */
package com.draralor.widget.tops.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.draralor.widget.tops.R;
import com.draralor.widget.tops.activity.TelcelTopsApp;
import com.draralor.widget.tops.io.handler.StoreHandler;
import com.draralor.widget.tops.model.TopItem;
import com.draralor.widget.tops.model.TopItemModelListener;
import com.draralor.widget.tops.util.Constants;
import com.draralor.widget.tops.view.ItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a section of the app.
 */
public abstract class SectionTab extends SherlockFragment implements View.OnClickListener, TopItemModelListener {

	private View mMoreButton;
	protected TextView mNoItemsTextView;
	protected LinearLayout mContentLayout;
	protected SectionTabId mTabId;
	protected List<TopItem> mData;
	/**
	 * Slot i shows mData.get(i). The capacity of 10 matches the ten ids added in onCreateView.
	 */
	protected List<ItemView> mItems = new ArrayList<ItemView>(10); 
	protected StoreHandler mHandler;

	public SectionTab() {
		super();
	}
	
	@Override
	public abstract void onClick(View v);

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Items are loaded once here; later changes arrive through notifyModelChange.
		mData = mHandler.getAllItems(getActivity()); 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.tab_section, container, false);
		
        mContentLayout = (LinearLayout) v.findViewById(R.id.tab_sectionContainer);        
        
        // The item layout is inflated without a parent and inserted at index 0, ahead of any other
        // children of the container.
        View itemsLyt = inflater.inflate(R.layout.tab_content, null);
        mContentLayout.addView(itemsLyt, 0);
        
        // Each view's position in mItems is the index of the item it shows in reloadData, so this
        // order must follow ids 1 to 10.
        mItems.add((ItemView)mContentLayout.findViewById(R.id.item_id_1));
        mItems.add((ItemView)mContentLayout.findViewById(R.id.item_id_2));
        mItems.add((ItemView)mContentLayout.findViewById(R.id.item_id_3));
        mItems.add((ItemView)mContentLayout.findViewById(R.id.item_id_4));
        mItems.add((ItemView)mContentLayout.findViewById(R.id.item_id_5));
        mItems.add((ItemView)mContentLayout.findViewById(R.id.item_id_6));
        mItems.add((ItemView)mContentLayout.findViewById(R.id.item_id_7));
        mItems.add((ItemView)mContentLayout.findViewById(R.id.item_id_8));
        mItems.add((ItemView)mContentLayout.findViewById(R.id.item_id_9));
        mItems.add((ItemView)mContentLayout.findViewById(R.id.item_id_10));
        
        
        // More button
		mMoreButton = v.findViewById(R.id.tab_moreButton);
		mMoreButton.setOnClickListener(this);
        TextView text = (TextView)mMoreButton.findViewById(R.id.tab_moreButton_title);
        // The label and icon come from the tab id enum, so mTabId must be set before the view is
        // created.
        text.setText(mTabId.getNameRes());
		ImageView icon = (ImageView)mMoreButton.findViewById(R.id.tab_moreButton_ic);
		icon.setImageResource(mTabId.getIcon());

		mNoItemsTextView = (TextView)v.findViewById(R.id.tab_noItems);
		// The status text is set before the items are filled; a download already running then
		// replaces it with the loading message below.
		setTopMessage();		
		reloadData();
		
		// Only the apps store resizes item images, with margin 5.
		if(mHandler.getStoreId() == Constants.APPS_STORE) {
			for (ItemView itemView : mItems) {
				itemView.resizeImageToMargins(5);
			}
		}
		
		if(mHandler.isDownloadingContent()) {
			showLoadingMessage();
		}
		
		return v;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onCreateView appends ten views each time it runs, so without clearing, a recreated view
		// would add ten more and keep the old ones.
		mItems.clear();
		mContentLayout = null;
		mMoreButton = null;
	}

	protected abstract int getDefaultIcon();

	protected void reloadData() {
		// Slots past the end of mData throw from get(i) and are hidden in the catch. With 7 items,
		// for example, slots 7 to 9 are hidden; a null mData hides every slot.
		for (int i=0; i<mItems.size(); ++i) {
			ItemView itemView = mItems.get(i);
			
			try {
				TopItem item = mData.get(i);

				itemView.setTopItem(item);
				itemView.setImageBitmap(item.getBitmap(), getDefaultIcon());
				itemView.setVisibility(View.VISIBLE);
				
			} catch (Exception e) {
				// Tablets keep a hidden slot's space (INVISIBLE), while phones collapse it (GONE).
				if(getResources().getBoolean(R.bool.is_tablet)) {
					itemView.setVisibility(View.INVISIBLE);
				} else {
					itemView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	public void notifyModelChange() {
		// Data is fetched on the calling thread. Only the view update is posted to the UI thread.
		// As in the callbacks below, a tab without an activity is skipped.
		TelcelTopsApp activity = ((TelcelTopsApp)getActivity());
		if(activity != null) {
			mData = mHandler.getAllItems(activity); 
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					reloadData();				
				}
			});		
		}
	}

	@Override
	public void startedLoadingItems() {
		TelcelTopsApp activity = ((TelcelTopsApp)getActivity());
		if(activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// This is checked again inside the posted task, because the download may have
					// ended before the task runs.
					if(mHandler.isDownloadingContent()) {
						showLoadingMessage();
					}
				}
			});
			// The activity is notified on the caller's thread, outside the posted task, with this
			// tab's store id.
			activity.startedLoadingItems(mHandler.getStoreId());
		}
	}
	
	@Override
	public void finishedLoadingItems(boolean success) {
		TelcelTopsApp activity = ((TelcelTopsApp)getActivity());
		if(activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// After loading, the status text is hidden if items exist, or set to the
					// no-items or error text otherwise.
					setTopMessage();
				}
			});
			activity.finishedLoadingItems(mHandler.getStoreId());
		}
	}

	private void showLoadingMessage() {
		mNoItemsTextView.setVisibility(View.VISIBLE);
		// Updating text is shown once the store has loaded before; the initial text is shown
		// otherwise.
		if(mHandler.hasStoreLoaded()) {
			mNoItemsTextView.setText(R.string.app_updating);
		} else {
			mNoItemsTextView.setText(R.string.app_initial);
		}
	}

	private void setTopMessage() {
		
		// A null list and an empty list are treated alike; only then does the store-loaded flag
		// choose the text.
		if(mData != null && !mData.isEmpty()) {
			mNoItemsTextView.setVisibility(View.GONE);
		} else {
			mNoItemsTextView.setVisibility(View.VISIBLE);
			if(mHandler.hasStoreLoaded()) {
				mNoItemsTextView.setText(R.string.app_noItems);
			} else {
				mNoItemsTextView.setText(R.string.app_busyOrError);
			}
		}
	}
	
	
	
}
