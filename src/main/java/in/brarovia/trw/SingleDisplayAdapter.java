/*
 * Binds a list of strings to a list view, showing each string in the txt_id TextView of a
 * singlelistcell row. Rows are reused through a Holder stored as the view tag.
 */
package in.brarovia.trw;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SingleDisplayAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<String> id;

    public SingleDisplayAdapter(Context c, ArrayList<String> id) {
        mContext = c;
        this.id = id;
    }

    public int getCount() {
        return id.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public class Holder {
        TextView txt_id;
    }

    /**
     * Inflates a row only when there is none to reuse. Otherwise it takes the Holder from the tag,
     * then sets the text for pos; any failure while setting the text is printed, and the row is
     * returned.
     */
    public View getView(int pos, View child, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Holder mHolder;
        if (child == null) {
            child = mInflater.inflate(R.layout.singlelistcell, null);
            mHolder = new Holder();
            mHolder.txt_id = (TextView) child.findViewById(R.id.txt_id);
            child.setTag(mHolder);
        } else {
            mHolder = (Holder) child.getTag();
        }
        try {
            mHolder.txt_id.setText(id.get(pos));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return child;
    }
}
