/*
 * Lists trouble codes beside their descriptions from two parallel lists, reusing listcell_tc rows
 * through a Holder kept as the view tag. Unlike the other adapters, getItem returns the code at
 * the position and getItemId the position itself, so a click handler can read the code straight
 * from the adapter.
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

public class DisplayAdapterTc extends BaseAdapter {



    private ArrayList<String> id;
    private ArrayList<String> descriptions;
    private Context mContext;

    public DisplayAdapterTc(Context c, ArrayList<String> id,
                            ArrayList<String> descriptions) {

        mContext = c;

        this.id = id;

        this.descriptions = descriptions;

    }

    public int getCount() {

        return id.size();

    }

    public class Holder {

        TextView txt_fName;

        TextView txt_id;

    }
    public void clear() {
        // Empties the caller's lists, since both are held by reference, and the list view is not
        // notified here.
        id.clear();
        descriptions.clear();
    }

    public Object getItem(int position) {
        return id.get(position).toString();
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int pos, View child, ViewGroup parent) {

        Holder mHolder;

        LayoutInflater layoutInflater;

        if (child == null) {



            layoutInflater = (LayoutInflater) mContext

                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            child = layoutInflater.inflate(R.layout.listcell_tc, null);

            mHolder = new Holder();

            mHolder.txt_id = (TextView) child.findViewById(R.id.txt_id);

            mHolder.txt_fName = (TextView) child.findViewById(R.id.txt_fName);



            child.setTag(mHolder);



        }

        else {
            mHolder = (Holder) child.getTag();
        }
        try{

            // Colors and the code text are set before the description, so they stay in place when
            // a short descriptions list makes the last setText throw.
            mHolder.txt_id.setTextColor(Color.parseColor("#f29219"));

            mHolder.txt_fName.setTextColor(Color.parseColor("#6e6e6e"));


            mHolder.txt_id.setText(id.get(pos));

            mHolder.txt_fName.setText(descriptions.get(pos));
        }catch (Exception e) {
            e.printStackTrace();
        }
return child;

    }

}
