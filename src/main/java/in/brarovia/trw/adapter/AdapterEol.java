/*
 * Binds name, value and unit strings into listcell2 rows, with the name in orange and the value
 * and unit in grey. Row views are reused through a Holder stored in each view's tag. getItem
 * returns null and getItemId returns 0 for every row, so rows cannot be told apart through these
 * calls.
 */
package in.brarovia.trw.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.brarovia.trw.R;

import java.util.ArrayList;

/**
 * Three-column adapter over the parallel lists names, values and units, indexed by row
 * position. The row count follows names, so the other two lists must be at least as long.
 */
public class AdapterEol extends BaseAdapter
{

    private ArrayList<String> names ;
    private ArrayList<String> values ;
    private ArrayList<String> units ;
    private Context mContext;

    public AdapterEol(Context c, ArrayList<String> names, ArrayList<String> values, ArrayList<String> units )
    {
        mContext = c;
        this.names = names ;
        this.values = values;
        this.units = units;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        // Every position yields null, so callers cannot fetch row data through the adapter.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int pos, View child, ViewGroup parent) {
        Holder mHolder;
        LayoutInflater layoutInflater;
        // A row is inflated and its three views are looked up only when no recycled view is
        // supplied. Otherwise the Holder saved in the tag is reused.
        if(child == null)
        {
            layoutInflater =(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            child = layoutInflater.inflate(R.layout.listcell2, null);
            mHolder = new Holder();

            mHolder.txt_id = (TextView)child.findViewById(R.id.txt_id);
            mHolder.txt_fName=(TextView) child.findViewById(R.id.txt_fName);
            mHolder.txt_lName=(TextView) child.findViewById(R.id.txt_lName);

            child.setTag(mHolder);
        } else {

            mHolder = (Holder) child.getTag();
        }

        // Any exception here is printed, and the row keeps whatever text was set before the
        // failure.
        try
        {
            mHolder.txt_id.setText(names.get(pos));

            mHolder.txt_fName.setText(values.get(pos));

            // A value of "NA" or a unit of "-" leaves the third column blank. Otherwise
            // the unit is shown after a space, e.g. "km/h" becomes " km/h".
            if(values.get(pos).equals("NA"))
            {
                mHolder.txt_lName.setText(" ");
            }
            else if(units.get(pos).equals("-"))
            {
                mHolder.txt_lName.setText(" ");
            }
            else
            {
                mHolder.txt_lName.setText(" "+units.get(pos));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Colours are set in their own try block, so they still apply when binding the text above
        // failed.
        try
        {
            mHolder.txt_id.setTextColor(Color.parseColor("#f29219"));
            mHolder.txt_fName.setTextColor(Color.parseColor("#6e6e6e"));
            mHolder.txt_lName.setTextColor(Color.parseColor("#6e6e6e"));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return child;
    }

    /**
     * The lists are the caller's own objects, so clearing them here also empties them for the
     * caller.
     */
    public void clear()
    {
        names.clear();
        values.clear();
        units.clear();
    }

    public class Holder
    {
        TextView txt_id;
        TextView txt_fName;
        TextView txt_lName;
    }
}
