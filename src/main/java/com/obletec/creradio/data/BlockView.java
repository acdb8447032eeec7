/*
 * A FrameLayout that inflates an item layout into itself, holds one list item and its position,
 * and reports taps to a BlockAdapterListener. Subclasses fill initViews to find child views once
 * and setupView to draw the item; the base versions do nothing.
 */
package com.obletec.creradio.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlockView<T> extends FrameLayout{
	protected int 					listId;
	protected int 					itemLayoutId;
	protected int 					blockContainerId;
	protected T						item;
	protected int					position;
	protected ViewGroup				blockLayout;
	protected BlockAdapterListener<T>		listener;
	
	/**
	 * init is not called here, so nothing is inflated and taps are not reported until init is
	 * called.
	 */
	public BlockView(Context context) {
		super(context);
	}

	public BlockView(Context context, int listId, int itemId, int containerId) {
		super(context);
		init(listId, itemId, containerId);
	}

	public void init(int listId, int itemId, int containerId) {
		this.listId = listId;
		itemLayoutId = itemId;
		blockContainerId = containerId;
		
		// The layout's root becomes a child of this view, so the findViewById calls below and in
		// initViews can reach its views.
		LayoutInflater.from(getContext()).inflate(itemLayoutId, this);

		blockLayout = (ViewGroup)findViewById(blockContainerId);
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// item and position are read at tap time, so a reused view reports its latest
				// binding.
				if(listener != null)
					listener.blockDidSelect(BlockView.this.listId, position, item);
			}
		});

		initViews();
	}

	protected void initViews() {
	}
	
	public void setData(int position, T  item) {
		this.item = item;
		this.position = position;
		// With a null item, setupView is skipped and the views keep whatever they last showed.
		if (item != null) {
			setupView();
		}
	}

	public void setupView() {
	}
	
	public void updateView() {
	}
	
	public T getItem() {
		return item;
	}

	public void setItem(T item) {
		this.item = item;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getListId() {
		return listId;
	}

	public void setListId(int id) {
		this.listId = id;
	}

	public int getItemLayoutId() {
		return itemLayoutId;
	}

	public void setItemLayoutId(int itemLayoutId) {
		this.itemLayoutId = itemLayoutId;
	}

	public int getBlockContainerId() {
		return blockContainerId;
	}

	public void setBlockContainerId(int blockContainerId) {
		this.blockContainerId = blockContainerId;
	}

	public BlockAdapterListener<T> getListener() {
		return listener;
	}

	public void setListener(BlockAdapterListener<T> listener) {
		this.listener = listener;
	}


}
