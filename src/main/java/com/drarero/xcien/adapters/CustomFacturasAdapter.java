/*
 * Feeds FacturaItem rows into an Android list and narrows them by typed text. The constructor
 * passes the caller's list to ArrayAdapter and also copies its entries into originalItems, so a
 * full set survives later clears. The Filter searches that copy on a worker thread in
 * performFiltering. publishResults then runs on the UI thread, empties the shared list and re-adds
 * the matches. getView, getCount and getItem read that shared list back under mLock, so every
 * filter pass changes the caller's list in place.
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

public class CustomFacturasAdapter extends ArrayAdapter<FacturaItem> implements Filterable{
	
	Context context; 
	int layoutResourceId;   
	/**
	 * Same list object that was handed to super, so the clear and add calls in publishResults
	 * change what this field sees.
	 */
	List<FacturaItem> data = null;
	/**
	 * Filled only by cloneItems from the constructor; every non-empty query searches this snapshot
	 * rather than the current data.
	 */
	private ArrayList<FacturaItem> originalItems = new ArrayList<FacturaItem>();
	 
    /**
     * Guards data and originalItems between the filter's worker thread and the UI thread that
     * reads rows.
     */
    private final Object mLock = new Object();
    public CustomFacturasAdapter(Context context, int layoutResourceId, List<FacturaItem> data) {
    	super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        cloneItems(data);
    }
    
    
    /**
     * Copies references, not the items, so editing a field on an item shows up in both lists.
     */
    protected void cloneItems(List<FacturaItem> data) {
        Iterator<FacturaItem> iterator = data.iterator();
        while (iterator.hasNext()) {
            FacturaItem next =  iterator.next();
            originalItems.add(next);
        }
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ItemHolder holder = null;
        
        FacturaItem item;
    	synchronized (mLock) {
            item = data.get(position);
        }
    	
        // An icon of 0 selects the basic layout with only a title; any other value uses
        // layoutResourceId and fills icon, date, description and number.
        if(item.icon!=0){
	        // context must be an Activity, or this cast throws ClassCastException.
	        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	        // A new row is inflated on every call, so any recycled convertView is replaced.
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
    public FacturaItem getItem(int position) {
        synchronized (mLock) {
            return data != null ? data.get(position) : null;
          }
    }
    
    @Override
    public long getItemId(int position) {
        // FacturaItem.getId returns 0, so every position reports the id 0.
        return data.get(position).getId();
    }
    
    @Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				synchronized (mLock) {
					@SuppressWarnings("unchecked")
					ArrayList<FacturaItem> localItems = (ArrayList<FacturaItem>) results.values;
					notifyDataSetChanged();
					// ArrayAdapter's clear and add act on data, the list shared with super, so
					// after this loop data holds exactly the filter's result.
					clear();
					for (FacturaItem item : localItems) {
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
				// A null or empty query returns originalItems itself, which restores every item
				// known at construction.
				if (constraint == null || constraint.length() == 0) {
					synchronized (mLock) {
						results.values = originalItems;
						results.count = originalItems.size();
					}
				} else {
					synchronized (mLock) {
						String prefixString = constraint.toString().toLowerCase();
						ArrayList<FacturaItem> foundItems = new ArrayList<FacturaItem>();
						final ArrayList<FacturaItem> localItems = new ArrayList<FacturaItem>();
						localItems.addAll(originalItems);
						final int count = localItems.size();
						FacturaItem item;
						for (int i = 0; i < count; i++) {
							item = localItems.get(i);
							// Title "luz" and number "15" give "luz15", so "z1" matches across the
							// join. Both are lowercased, as the query is. A null title or number
							// throws NullPointerException.
							final String itemName = item.title.toString().toLowerCase().concat(item.number.toLowerCase());
							// Matches anywhere in the joined text, not only at its start: "15"
							// matches "luz15".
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

			private List<FacturaItem> getFilteredResults(CharSequence constraint) {
				List<FacturaItem> filtered = new ArrayList<FacturaItem>();
				if (constraint == null || constraint.length() == 0 || constraint.equals("")) {
					filtered = data;
				} else {
					for (int i = 0; i < data.size(); i++) {
						if (data.get(i).title.toLowerCase().concat(data.get(i).number.toLowerCase()).contains(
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
