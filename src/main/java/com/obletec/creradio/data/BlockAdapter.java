/*
 * Feeds a list into an AdapterView and wraps each row in a BlockView from createBlock, which
 * subclasses override to supply their own row type. The context, the id and both layout ids must
 * be set before the first getView, since createBlock passes them to the BlockView constructor.
 */
package com.obletec.creradio.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class BlockAdapter<T> extends BaseAdapter {
	protected int							_id;
	protected int							_itemLayoutId;
	protected int							_blockContainerId;
	protected List<T>						_items;
	protected BlockAdapterListener<T>		_listener;
	protected Context						_context;
	
	public void setId(int id) {
		_id = id;
	}

	public int getId() {
		return _id;
	}

	public void setItemLayoutId(int itemLayoutId) {
		_itemLayoutId = itemLayoutId;
	}

	public void setBlockContainerId(int blockContainerId) {
		_blockContainerId = blockContainerId;
	}

	public void setListener(BlockAdapterListener<T> listener) {
		_listener = listener;
	}

	public void setItems(List<T> items) {
		_items = items;
	}

	@Override
	public int getCount() {
		return _items == null ? 0 : _items.size();
	}

	@Override
	public T getItem(int position) throws IndexOutOfBoundsException {
		return _items == null ? null : _items.get(position);
	}

	@Override
	public long getItemId(int position) throws IndexOutOfBoundsException {
		// An out-of-range position gives 0, e.g. position 3 in a list of 3 items.
		return position < getCount() && position >= 0 ? position : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}


	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
        	convertView = createBlock();
        }
        // The cast holds because every row comes from createBlock and there is only one row type.
        BlockView<T> rowView = (BlockView<T>)convertView;
        
    	T item = getItem(position);
    	rowView.setData(position, item);
    	rowView.setListener(_listener);

    	// Runs on every bind, reused rows included, not only when a view is first created.
    	if (_listener != null) {
    		_listener.onViewDidCreate(rowView, item);
    	}

    	return convertView;
	}

	protected BlockView<T> createBlock(){
		return new BlockView<T>(_context, _id, _itemLayoutId, _blockContainerId);
	}
	
	public Context getContext() {
		return _context;
	}

	public void setContext(Context context) {
		_context = context;
	}
}
