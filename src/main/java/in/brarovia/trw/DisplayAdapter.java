/*
 * Feeds a ListView with two-text rows taken from the names and values lists at the same index.
 * getView inflates listcell only when no recycled row is given. It keeps the row's two TextViews
 * in a Holder stored as the row's tag, so recycled rows skip the lookups.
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

public class DisplayAdapter extends BaseAdapter {

    private ArrayList<String> names;
    private ArrayList<String> values;


    private Context mContext;

    public DisplayAdapter(Context c, ArrayList<String> names,
                          ArrayList<String> values) {

        mContext = c;

        // The lists are kept by reference, so clear() also empties the caller's lists, and clear()
        // does not notify the list view.
        this.names = names;

        this.values = values;



    }

    /**
     * The count comes from names alone. values must be at least as long, or the bind below throws
     * and the row keeps whatever text it had.
     */
    public int getCount() {

        return names.size();

    }
    public class Holder {

        TextView txt_fName;

        TextView txt_id;

    }
    public void clear() {
        names.clear();
        values.clear();
    }

    public Object getItem(int position) {

        // getItem and getItemId carry no data, so row clicks must work from the position.
        return null;

    }

    public long getItemId(int position) {

        return 0;

    }

    public View getView(int pos, View child, ViewGroup parent) {

        Holder mHolder;

        LayoutInflater layoutInflater;

        if (child == null) {



            layoutInflater = (LayoutInflater) mContext

                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            child = layoutInflater.inflate(R.layout.listcell, null);

            mHolder = new Holder();

            mHolder.txt_id = (TextView) child.findViewById(R.id.txt_id);

            mHolder.txt_fName = (TextView) child.findViewById(R.id.txt_fName);



            child.setTag(mHolder);



        }

        else {
            mHolder = (Holder) child.getTag();
        }
                try{

            mHolder.txt_id.setText(names.get(pos));

            mHolder.txt_fName.setText(values.get(pos));

        }catch (Exception e) {
                e.printStackTrace();
            }
        // Colors are set outside the try, so they apply even when the bind failed.
        mHolder.txt_id.setTextColor(Color.parseColor("#f29219"));

        mHolder.txt_fName.setTextColor(Color.parseColor("#6e6e6e"));



        return child;

    }

}
