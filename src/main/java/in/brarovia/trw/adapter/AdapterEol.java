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
 * Three-column adapter over the parallel lists id, firstName and lastName, indexed by row
 * position. The row count follows id, so the other two lists must be at least as long.
 */
public class AdapterEol extends BaseAdapter
{

    private ArrayList<String> id ;
    private ArrayList<String> firstName ;
    private ArrayList<String> lastName ;
    private Context mContext;

    public AdapterEol(Context c, ArrayList<String> id, ArrayList<String> fname, ArrayList<String> lname )
    {
        mContext = c;
        this.id = id ;
        firstName= fname;
        lastName= lname;
    }

    @Override
    public int getCount() {
        return id.size();
    }

    @Override
    public Object getItem(int position) {
        // Every row gives a null item and id 0, so callers cannot identify rows through these
        // methods.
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

        try
        {
            mHolder.txt_id.setText(id.get(pos));

            mHolder.txt_fName.setText(firstName.get(pos));

            // A first name of "NA" or a last name of "-" leaves the third column blank. Otherwise
            // the last name is shown after a space, e.g. "km/h" becomes " km/h".
            if(firstName.get(pos).equals("NA"))
            {
                mHolder.txt_lName.setText(" ");
            }
            else if(lastName.get(pos).equals("-"))
            {
                mHolder.txt_lName.setText(" ");
            }
            else
            {
                mHolder.txt_lName.setText(" "+lastName.get(pos));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Kept in its own try, so the colours are still applied when text binding throws.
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
     * Empties the lists passed to the constructor, which are the caller's own lists.
     */
    public void clear()
    {
        id.clear();
        firstName.clear();
        lastName.clear();
    }

    public class Holder
    {
        TextView txt_id;
        TextView txt_fName;
        TextView txt_lName;
    }
}
