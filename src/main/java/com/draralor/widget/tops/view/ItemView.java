/*
 * A list tile that binds one TopItem to an image, a title and, depending on the store type, a
 * detail line. Child views are looked up lazily on the first call to setTopItem or
 * resizeImageToMargins, so one of those must come before setImageBitmap or setTitle. Music items
 * show a price split out of the item's price text and games show the publisher. Every other type
 * hides the detail line and lets the title take its space.
 */
package com.draralor.widget.tops.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draralor.widget.tops.R;
import com.draralor.widget.tops.model.TopItem;
import com.draralor.widget.tops.util.Constants;
import com.draralor.widget.tops.util.Tools;

public class ItemView extends FrameLayout {
	private ImageView mImageView;
	private TextView mTextView;
	private TextView mDetailTextView;
	private TopItem   mInfo;
	
	/**
	 * False until initView has found the child views; it is never reset, so the lookup runs once
	 * per instance.
	 */
	private boolean   mInited;

	public ItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ItemView(Context context) {
		super(context);
	}

	private void initView() {
		mImageView = (ImageView)findViewById(R.id.item_img);
        mTextView = (TextView)findViewById(R.id.item_text);
        mDetailTextView = (TextView)findViewById(R.id.item_detail);
        
        mInited = true;
	}
	
	public void resizeImageToMargins(int margins) {
		if (!mInited)
			initView();
		
		int padding = Tools.pixelsFromDpi(margins);
		// The same dp value is applied on all four sides, so the image shrinks inside the tile's
		// fixed frame.
		mImageView.setPadding(padding, padding, padding, padding);
	}

    public void setImageBitmap(Bitmap bm, int defaultImage) {
    	
        if (bm == null) {
        	mImageView.setImageResource(defaultImage);
        } else {
        	mImageView.setImageBitmap(bm);
        }
    }

    public void setTitle(String text) {
        mTextView.setText(text);
    }
    
    public void setTopItem(TopItem info) {
    	if (!mInited)
    		initView();
    	
    	mInfo = info;
    	
        setTitle(mInfo.getTitle());
        
        String price = mInfo.getPrice();

        // findViewById returns null when the inflated layout has no item_detail view, and then
        // only the title is set.
        if (mDetailTextView != null) {
        	
        	// Music prices are cut as ConfirmActivity cuts them. For "($ 10.00 + 2.00)", the text
        	// before is "10.00" and after is "2.00", once the ')' is dropped. Without a '+', indexOf
        	// gives -1 and subSequence throws.
        	if (info.getStoreType() == Constants.MUSIC_STORE) {
        		mDetailTextView.setText("Costo descarga:1 cr\u00e9dito si tienes suscripci\u00f3n $"
        				+ price.subSequence(3, price.indexOf("+")-1)
        				+ " (entrega = $" + price.substring(price.indexOf("+")+2).replace(")", "") + ")");
        		
        	} else if (info.getStoreType() == Constants.GAMES_STORE)
        		mDetailTextView.setText(mInfo.getPublisher());
        	else {
        		//hide the Detail place
        		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)mTextView.getLayoutParams();
        		rlp.height = LayoutParams.MATCH_PARENT;
        		mTextView.setLayoutParams(rlp);
        		// The integer resource is read as dp, converted to pixels and set with
        		// COMPLEX_UNIT_PX, so it is not scaled a second time.
        		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tools.pixelsFromDpi(getResources().getInteger(R.integer.fontsize_item_no_description)));
        		mTextView.setLines(3);
        		mTextView.setSingleLine(false);
        		mTextView.setTypeface(null, Typeface.NORMAL);
        		
        		mDetailTextView.setVisibility(View.GONE);
        	}
        }
    }

    public TopItem getTopItemInfo() {
    	return mInfo;
    }
}
