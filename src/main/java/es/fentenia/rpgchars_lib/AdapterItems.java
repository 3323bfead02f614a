/*
 * Holds an ordered list of names for a one-line ListView, each wrapped in an Item stamped with the
 * id given at construction. add, set, init and delete edit the list and each call
 * notifyDataSetChanged. Only line1 is displayed, and line2 is null for each item these methods
 * create.
 */
package es.fentenia.rpgchars_lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterItems extends BaseAdapter {
    
    private Context mContext = null;
    private ArrayList<Item> mItems  = null;
    private int mId = 0;

    public AdapterItems(Context context, int id) {
        super();
        mContext = context;
        mItems = new ArrayList<Item>();
        mId = id;
    }

    public int getCount() { return mItems.size(); }

    public Object getItem(int position) { return mItems.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    public int add(String name) { 
        // Returns the index the new item takes, which is the count before adding.
        int pos = getCount();
        mItems.add(new Item(mId, name, null));
        notifyDataSetChanged();
        return pos;
    }

    public void set(int position, String name) { 
        // An out-of-range position appends instead of replacing, so set never throws on a bad
        // index.
        if (position < 0 || position >= mItems.size())
            mItems.add(new Item(mId, name, null));
        else
            mItems.set(position, new Item(mId, name, null));
        notifyDataSetChanged();
    }

    public void init(String[] names) {
        // Replaces the whole list; a null array leaves it empty.
        mItems.clear();
        if (names != null)
            for (String name: names)
                mItems.add(new Item(mId, name, null));
        notifyDataSetChanged();
    }

    public void delete(int position) {
        // A position outside the list is ignored.
        if (position < 0 || position >= mItems.size()) return;
        mItems.remove(position);
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) 
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled view already holds its text view in the tag, so only new rows are
            // inflated and looked up.
            v = mInflater.inflate(android.R.layout.simple_list_item_1, null);
            holder = new ViewHolder();
            holder.line1 = v.findViewById(android.R.id.text1);
            v.setTag(holder);
        }
        else {
            holder = (ViewHolder)v.getTag();
        }
        Item item = mItems.get(position);
        holder.line1.setText(item.line1);
        return v;
    }
        

    /*** Holders */
    private class ViewHolder {
        protected TextView line1;
    }


    /*********************************************************
     * Item Class
     *********************************************************/
    public class Item {
        /**
         * Copies the adapter's mId, so every item in one adapter carries the same id.
         */
        protected int lId;
        protected String line1;
        protected String line2;
        public Item(int id, String l1, String l2) {
            lId = id; line1 = l1; line2 = l2; }
    }
}
