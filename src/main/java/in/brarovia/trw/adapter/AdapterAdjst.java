/*
 * Binds label and value strings into listcell_adj rows, with the label in orange and the value in
 * grey. Row views are reused through a Holder kept in each view's tag, so findViewById runs only
 * when a row is first inflated.
 */
package in.brarovia.trw.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.brarovia.trw.R;

import java.util.ArrayList;

/**
 * Two-column adapter over the parallel lists names and values; row pos reads index pos from both.
 * The constructor stores the caller's lists, so clear() empties them for the caller too.
 */
public class AdapterAdjst extends BaseAdapter
{

    Intent intent;

    private ArrayList<String> names;
    private Context mContext;
    private ArrayList<String> values;


    public AdapterAdjst(Context c, ArrayList<String> names, ArrayList<String> values)
    {
        mContext = c;
        this.names = names;
        this.values = values;

    }

    @Override
    public int getCount() {
        // Row count follows names only, so values must be at least as long.
        return names.size();
    }



    public void clear() {
        names.clear();
        values.clear();
    }

    @Override
    public Object getItem(int position) {

        // Returns the label string for the row; the value is not part of the item.
        return names.get(position).toString();
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }


    @Override
    public View getView(int pos, View child, ViewGroup parent) {
        Holder mHolder;
        LayoutInflater layoutInflater;
        // Inflation and view lookups run only when the ListView has no recycled row to reuse;
        // otherwise the cached Holder is read back from the tag.
        if(child == null)
        {
            layoutInflater =(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            child = layoutInflater.inflate(R.layout.listcell_adj, null);
            mHolder = new Holder();

            mHolder.txt_id = (TextView)child.findViewById(R.id.txt_id);
            mHolder.txt_fName=(TextView) child.findViewById(R.id.txt_fName);

            child.setTag(mHolder);
        } else {

            mHolder = (Holder) child.getTag();
        }

        // If values is shorter than names, get(pos) throws after the label is set. The exception
        // is printed, and the recycled row keeps its old value text.
        try
        {

            mHolder.txt_id.setTextColor(Color.parseColor("#f29219"));

            mHolder.txt_fName.setTextColor(Color.parseColor("#6e6e6e"));

            mHolder.txt_id.setText(names.get(pos));

            mHolder.txt_fName.setText(values.get(pos));
        }catch(Exception e)
        {
            e.printStackTrace();
        }

        return child;
    }

    public class Holder
    {
        TextView txt_id;

        TextView txt_fName;

    }

}
