/*
 * Fills a ListView with rows of name, value and unit taken from three parallel lists, reusing
 * inflated listcell2 rows through a Holder kept as the view tag. The unit column is blanked when
 * the value is "NA" or the unit is "-". Otherwise it shows the unit after a space.
 */
package in.brarovia.trw;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows three parallel lists per row. The count comes from names, so the other two must be at least
 * as long.
 */
public class DisplayAdapter2 extends BaseAdapter {

    private ArrayList<String> names;
    private ArrayList<String> values;
    private ArrayList<String> units;


    private Context mContext;

    public DisplayAdapter2(Context c, ArrayList<String> names, ArrayList<String> values, ArrayList<String> units) {

        mContext = c;

        this.names = names;

        this.values = values;

        this.units = units;

    }

    public int getCount() {

        return names.size();

    }

    public Object getItem(int position) {

        return null;

    }

    public long getItemId(int position) {

        return 0;

    }

    public class Holder {

        TextView txt_fName;

        TextView txt_id;

        TextView txt_lName;

    }
    public void clear() {
        names.clear();
        values.clear();
        // Empties the caller's own lists, since they are held by reference.
        units.clear();
    }

    public View getView(int pos, View child, ViewGroup parent) {

        Holder mHolder;

        LayoutInflater layoutInflater;

        if (child == null) {



            layoutInflater = (LayoutInflater) mContext

                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            child = layoutInflater.inflate(R.layout.listcell2, null);

            mHolder = new Holder();

            mHolder.txt_id = (TextView) child.findViewById(R.id.txt_id);

            mHolder.txt_fName = (TextView) child.findViewById(R.id.txt_fName);

            mHolder.txt_lName = (TextView) child.findViewById(R.id.txt_lName);



            child.setTag(mHolder);



        } else {


            mHolder = (Holder) child.getTag();

        }
        // A short values or units list throws inside this block, and the later cells keep their
        // recycled text.
        try{


            mHolder.txt_id.setText(names.get(pos));

            mHolder.txt_fName.setText(values.get(pos));
            // Every branch writes the unit cell, because a recycled row would otherwise keep the
            // unit of the row it showed before. Example: value "12" with unit "V" shows " V", and
            // value "NA" shows a blank whatever the unit.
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
        }catch (Exception e) {
            e.printStackTrace();
        }
// Colors are set after the bind and outside its try, so they apply even when the bind failed.
try {
    mHolder.txt_id.setTextColor(Color.parseColor("#f29219"));

    mHolder.txt_fName.setTextColor(Color.parseColor("#6e6e6e"));

    mHolder.txt_lName.setTextColor(Color.parseColor("#6e6e6e"));
}catch (Exception e) {
    e.printStackTrace();
}


        return child;

    }

}
