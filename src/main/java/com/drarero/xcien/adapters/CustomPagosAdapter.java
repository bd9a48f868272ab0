/*
 * Feeds PagoItem rows into an Android list and narrows them by a title search. The constructor
 * passes the caller's list to ArrayAdapter and keeps a separate copy in originalItems.
 * performFiltering searches that copy on a worker thread. publishResults runs on the UI thread and
 * clears and refills the shared list through ArrayAdapter. getView, getCount and getItem then read
 * the refilled list under mLock, so the caller's list itself holds only the current matches.
 */
package com.drarero.xcien.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarero.xcienportal.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CustomPagosAdapter extends ArrayAdapter<PagoItem> implements Filterable{
	
	Context context; 
	int layoutResourceId;   
	/**
	 * Same list object that super holds; clear and add in publishResults mutate it.
	 */
	List<PagoItem> data = null;
	/**
	 * Snapshot made once at construction, used as the pool for every search and for the reset on
	 * an empty query.
	 */
	private ArrayList<PagoItem> originalItems = new ArrayList<PagoItem>();
	 
    /**
     * Shared by the filter's worker-thread code and the UI-thread readers of data.
     */
    private final Object mLock = new Object();
    public CustomPagosAdapter(Context context, int layoutResourceId, List<PagoItem> data) {
    	super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        cloneItems(data);
    }
    
    
    protected void cloneItems(List<PagoItem> data) {
        Iterator<PagoItem> iterator = data.iterator();
        while (iterator.hasNext()) {
            PagoItem next =  iterator.next();
            originalItems.add(next);
        }
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ItemHolder holder = null;
        
        PagoItem item;
    	synchronized (mLock) {
            item = data.get(position);
        }
    	
        // An icon of 0 switches to the title-only basic layout; any other value shows icon, date,
        // description and number.
        if(item.icon!=0){
	        // Requires context to be an Activity, else ClassCastException.
	        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	        // Inflates a fresh row each time, ignoring any recycled convertView.
	        row = inflater.inflate(layoutResourceId, parent, false);
	        
	        holder = new ItemHolder();
	        holder.imgIcon = (ImageView)row.findViewById(R.id.imgIcon);
	        holder.txtTitle = (TextView)row.findViewById(R.id.txtTitle);
	        holder.txtDate = (TextView)row.findViewById(R.id.txtDate);
	        holder.txtDescription = (TextView)row.findViewById(R.id.txtDescription);
	        holder.graphIcon = (ImageView)row.findViewById(R.id.graph);
	        holder.number = (TextView)row.findViewById(R.id.number);
	        
	        row.setTag(holder);
	        
	        
	        	holder.txtTitle.setText(item.title);
	        	holder.txtDate.setText(item.date);
	        	holder.txtDescription.setText(item.description);
	        	holder.imgIcon.setImageResource(item.icon);
	        	holder.number.setText(item.number);
        } else {
             LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(R.layout.listview_item_basic_row, parent, false);
            holder = new ItemHolder();
            holder.txtTitle = (TextView)row.findViewById(R.id.txtTitle);
             holder.txtTitle.setText(item.title);

        }
        return row;
    }
    
    @Override
    public int getCount() {
        synchronized (mLock) {
        	return data != null ? data.size() : 0;
          }
    }
    
    @Override
    public PagoItem getItem(int position) {
        synchronized (mLock) {
            return data != null ? data.get(position) : null;
          }
    }
    
    @Override
    public long getItemId(int position) {
        return data.get(position).getId();
    }
    
    @Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				synchronized (mLock) {
					@SuppressWarnings("unchecked")
					ArrayList<PagoItem> localItems = (ArrayList<PagoItem>) results.values;
					notifyDataSetChanged();
					// clear and add are ArrayAdapter operations on the list shared with data, so
					// this replaces the visible rows with the result list.
					clear();
					for (PagoItem item : localItems) {
						add(item);
					}
				}
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// data is cleared and refilled by publishResults on the UI thread under the same lock.
				synchronized (mLock) {
					getFilteredResults(constraint);
				}
				FilterResults results = new FilterResults();
				// An empty or null query hands back originalItems itself, bringing back all items
				// from construction.
				if (constraint == null || constraint.length() == 0) {
					synchronized (mLock) {
						results.values = originalItems;
						results.count = originalItems.size();
					}
				} else {
					synchronized (mLock) {
						String prefixString = constraint.toString().toLowerCase();
						ArrayList<PagoItem> foundItems = new ArrayList<PagoItem>();
						final ArrayList<PagoItem> localItems = new ArrayList<PagoItem>();
						localItems.addAll(originalItems);
						final int count = localItems.size();
						PagoItem item;
						for (int i = 0; i < count; i++) {
							item = localItems.get(i);
							// Only the title is searched, lowercased like the query: title "Pago
							// Luz" and query "LUZ" give "pago luz" containing "luz", so it
							// matches. A null title throws NullPointerException.
							final String itemName = item.title.toString().toLowerCase();
							if (itemName.contains(prefixString)) {
								foundItems.add(item);
							}
						}
						results.values = foundItems;
						results.count = foundItems.size();
					}
				}
				return results;
			}

			private List<PagoItem> getFilteredResults(CharSequence constraint) {
				List<PagoItem> filtered = new ArrayList<PagoItem>();
				if (constraint == null || constraint.length() == 0 || constraint.equals("")) {
					filtered = data;
				} else {
					for (int i = 0; i < data.size(); i++) {
						if (data.get(i).title.toLowerCase().contains(
								constraint.toString().toLowerCase())) {
							filtered.add(data.get(i));
						}
					}
				}
				return filtered;
			}
			
		};
	}
    
    
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
    
    static class ItemHolder
    {
        ImageView imgIcon;
        ImageView graphIcon;
        TextView txtTitle;
        TextView txtDate;
        TextView txtDescription;
        TextView number;

    }
    
    
}
