/*
 * Feeds ServiceItem rows into an Android list, shows each row's icon together with a chart or
 * arrow image, and narrows the rows by typed text. The constructor passes the caller's list to
 * ArrayAdapter and copies its entries into originalItems. The Filter searches that copy off the UI
 * thread. publishResults then clears and refills the shared list, which getView, getCount and
 * getItem read under mLock. As a result, the caller's list ends up holding only the current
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

public class CustomServiceAdapter extends ArrayAdapter<ServiceItem> implements Filterable{
	
	Context context; 
	int layoutResourceId;   
	/**
	 * Same list object passed to super; ArrayAdapter's clear and add in publishResults change it
	 * in place.
	 */
	List<ServiceItem> data = null;
	/**
	 * Set only by cloneItems during construction; the search pool and the reset source for an
	 * empty query.
	 */
	private ArrayList<ServiceItem> originalItems = new ArrayList<ServiceItem>();
	 
    /**
     * Serialises access to data and originalItems across the filter thread and the UI thread.
     */
    private final Object mLock = new Object();
    public CustomServiceAdapter(Context context, int layoutResourceId, List<ServiceItem> data) {
    	super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        cloneItems(data);
    }
    
    /**
     * Adds references, so both lists point at the same ServiceItem objects.
     */
    protected void cloneItems(List<ServiceItem> data) {
        Iterator<ServiceItem> iterator = data.iterator();
        while (iterator.hasNext()) {
            ServiceItem next =  iterator.next();
            originalItems.add(next);
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ItemHolder holder = null;
     
        ServiceItem item;
        synchronized (mLock) {
            item = data.get(position);
        }
        
        // An icon of 0 selects the title-only basic layout; any other value shows icon, date,
        // description and the graph image.
        if (item.icon!=0){
	        // context must be an Activity or this cast throws ClassCastException.
	        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	        // Builds a new row on each call, replacing any recycled convertView.
	        row = inflater.inflate(layoutResourceId, parent, false);
	        
	        holder = new ItemHolder();
	        holder.imgIcon = (ImageView)row.findViewById(R.id.imgIcon);
	        holder.txtTitle = (TextView)row.findViewById(R.id.txtTitle);
	        holder.txtDate = (TextView)row.findViewById(R.id.txtDate);
	        holder.txtDescription = (TextView)row.findViewById(R.id.txtDescription);
	        holder.graphIcon = (ImageView)row.findViewById(R.id.graph);
	        
	        row.setTag(holder);
	          
	        holder.txtTitle.setText(item.title);
	        holder.txtDate.setText(item.date);
	        holder.txtDescription.setText(item.description);
	        holder.imgIcon.setImageResource(item.icon);
	        // mrtg false shows the arrow drawable, true shows the chart drawable.
	        if (!item.mrtg)
	        	holder.graphIcon.setImageResource(R.drawable.arrow);
	        else
	        	holder.graphIcon.setImageResource(R.drawable.chart);
        
        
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
    public ServiceItem getItem(int position) {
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

			/**
			 * Notify about filtered list to ui
			 * 
			 * @param constraint
			 *            text
			 * @param results
			 *            filtered result
			 */
			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {

				synchronized (mLock) {
					final List<ServiceItem> list = (List<ServiceItem>) results.values;
					notifyDataSetChanged();
					// ArrayAdapter's clear and add work on the list shared with data, leaving
					// exactly the filtered items visible.
					clear();
					for (ServiceItem item : list) {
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
				// A null or empty query returns originalItems itself, so every item from
				// construction comes back.
				if (constraint == null || constraint.length() == 0) {
					synchronized (mLock) {
						results.values = originalItems;
						results.count = originalItems.size();
					}
				} else {
					synchronized (mLock) {
						final String prefixString = constraint.toString().toLowerCase();

						final ArrayList<ServiceItem> newValues = new ArrayList<ServiceItem>();

						final ArrayList<ServiceItem> localItems;
							localItems = new ArrayList<ServiceItem>();
							localItems.addAll(originalItems);

						final int count = localItems.size();

						for (int i = 0; i < count; i++) {
							final ServiceItem value = localItems.get(i);
							// The lowercased title is joined to serviceNumber and the whole string
							// is lowercased again, so serviceNumber case never matters: "Enlace"
							// and "A12" give "enlacea12", and query "A1" becomes "a1", which
							// matches. A null title or serviceNumber throws NullPointerException.
							final String itemName = value.title.toString().toLowerCase().concat(value.serviceNumber).toLowerCase();
							
							if (itemName.contains(prefixString)) {
								newValues.add(value);
							}
						}

						results.values = newValues;
						results.count = newValues.size();
					}
				}
				return results;
			}

			private List<ServiceItem> getFilteredResults(CharSequence constraint) {

				List<ServiceItem> filtered = new ArrayList<ServiceItem>();
				if (constraint == null || constraint.length() == 0 || constraint.equals("")) {
					filtered = data;

				} else {

					for (int i = 0; i < data.size(); i++) {
						if (data.get(i).title.toLowerCase().concat(data.get(i).serviceNumber).toLowerCase().contains(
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


    }
}
