/*
 * Feeds TicketItem rows into an Android list, shows each number prefixed with "#", and narrows the
 * rows by searching ticket numbers. The constructor passes the caller's list to ArrayAdapter and
 * copies its entries into originalItems. performFiltering searches that copy on a worker thread.
 * publishResults runs on the UI thread and clears and refills the shared list. getView, getCount
 * and getItem read the shared list under mLock, so the caller's list holds only the current
 * matches.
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

public class CustomTicketsAbiertosAdapter extends ArrayAdapter<TicketItem> implements Filterable{
	
	Context context; 
	int layoutResourceId;   
	/**
	 * Same list object that super holds; clear and add in publishResults change it in place.
	 */
	List<TicketItem> data = null;
	/**
	 * Filled once from the constructor; all searches run over this snapshot.
	 */
	private ArrayList<TicketItem> originalItems = new ArrayList<TicketItem>();
	 
    /**
     * Coordinates the filter's worker thread with UI-thread reads of data.
     */
    private final Object mLock = new Object();
    public CustomTicketsAbiertosAdapter(Context context, int layoutResourceId, List<TicketItem> data) {
    	super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        cloneItems(data);
    }
    
    
    protected void cloneItems(List<TicketItem> data) {
        Iterator<TicketItem> iterator = data.iterator();
        while (iterator.hasNext()) {
            TicketItem next =  iterator.next();
            originalItems.add(next);
        }
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ItemHolder holder = null;
        
        TicketItem item;
    	synchronized (mLock) {
            item = data.get(position);
        }
    	
        // An icon of 0 switches to the basic layout showing only the title; any other value fills
        // icon, date, description and number.
        if(item.icon!=0){
	        // Requires an Activity context, else ClassCastException.
	        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	        // A fresh row is inflated each call, so any recycled convertView is discarded.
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
	        	// Number 1042 is shown as "#1042".
	        	holder.number.setText("#"+item.number);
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
    public TicketItem getItem(int position) {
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
					ArrayList<TicketItem> localItems = (ArrayList<TicketItem>) results.values;
					notifyDataSetChanged();
					// ArrayAdapter's clear and add act on the list shared with data, so this swaps
					// in the filtered set.
					clear();
					for (TicketItem item : localItems) {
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
				// A null or empty query returns originalItems itself, restoring every item from
				// construction.
				if (constraint == null || constraint.length() == 0) {
					synchronized (mLock) {
						results.values = originalItems;
						results.count = originalItems.size();
					}
				} else {
					synchronized (mLock) {
						String prefixString = constraint.toString().toLowerCase();
						ArrayList<TicketItem> foundItems = new ArrayList<TicketItem>();
						final ArrayList<TicketItem> localItems = new ArrayList<TicketItem>();
						localItems.addAll(originalItems);
						final int count = localItems.size();
						TicketItem item;
						for (int i = 0; i < count; i++) {
							item = localItems.get(i);
							// Only the ticket number is searched: number "1042" with query "04"
							// matches because the check is a substring test. A null number throws
							// NullPointerException.
							final String itemName = item.number.toString().toLowerCase();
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

			private List<TicketItem> getFilteredResults(CharSequence constraint) {
				List<TicketItem> filtered = new ArrayList<TicketItem>();
				if (constraint == null || constraint.length() == 0 || constraint.equals("")) {
					filtered = data;
				} else {
					for (int i = 0; i < data.size(); i++) {
						if (data.get(i).number.contains(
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
