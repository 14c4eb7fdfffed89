/*
 * Shows one string per row and styles it by value. The exact strings "POSSIBLE CAUSES", "POSSIBLE
 * REMEDIES", "POSSIBLE EFFECTS", "CHECKPOINTS" and "TROUBLE SHOOTING STEPS" are drawn centered,
 * each in its own color, as group headers. Every other string is drawn left-aligned as an entry.
 * Rows are inflated from list_cre once and reused through a Holder stored as the view tag.
 */
package in.brarovia.trw;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DisplayAdapterCRE extends BaseAdapter {

    private ArrayList<String> id;


    private Context mContext;

    public DisplayAdapterCRE(Context c, ArrayList<String> id) {

        mContext = c;

        // Held by reference, not copied.
        this.id = id;




    }

    public int getCount() {

        return id.size();

    }
    public class Holder {

        TextView txt_id;

    }


    public Object getItem(int position) {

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

            child = layoutInflater.inflate(R.layout.list_cre, null);

            mHolder = new Holder();

            mHolder.txt_id = (TextView) child.findViewById(R.id.txt_id);


            child.setTag(mHolder);



        }

        else {
            mHolder = (Holder) child.getTag();
        }
        // Each branch sets color, text and gravity together, because a recycled row keeps the
        // styling of the row it last showed, so a header row reused for an entry must be set back
        // to LEFT. Headers must match exactly, so a trailing space turns one into a plain entry.
        try{
            if(id.get(pos).equals("POSSIBLE CAUSES")) {
                mHolder.txt_id.setTextColor(Color.parseColor("#ff0000"));
                mHolder.txt_id.setText(id.get(pos));
                mHolder.txt_id.setGravity(Gravity.CENTER);
            }
            else if(id.get(pos).equals("POSSIBLE REMEDIES")) {
                mHolder.txt_id.setTextColor(Color.parseColor("#228B22"));
                mHolder.txt_id.setText(id.get(pos));
                mHolder.txt_id.setGravity(Gravity.CENTER);
            }  else if(id.get(pos).equals("POSSIBLE EFFECTS")) {
                mHolder.txt_id.setTextColor(Color.parseColor("#999900"));
                mHolder.txt_id.setText(id.get(pos));
                mHolder.txt_id.setGravity(Gravity.CENTER);
            } else if(id.get(pos).equals("CHECKPOINTS")) {
                mHolder.txt_id.setTextColor(Color.parseColor("#2c475c"));
                mHolder.txt_id.setText(id.get(pos));
                mHolder.txt_id.setGravity(Gravity.CENTER);
            }else if(id.get(pos).equals("TROUBLE SHOOTING STEPS")) {
                // Uses the same green as the remedies header.
                mHolder.txt_id.setTextColor(Color.parseColor("#228B22"));
                mHolder.txt_id.setText(id.get(pos));
                mHolder.txt_id.setGravity(Gravity.CENTER);
            }else {
                mHolder.txt_id.setTextColor(Color.parseColor("#303F9F"));
                mHolder.txt_id.setText(id.get(pos));
                mHolder.txt_id.setGravity(Gravity.LEFT);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return child;

    }


}
