/*
 * Supplies list rows from three parallel string lists, one row per index, showing the id,
 * description and status texts in the listcell_tc_stat layout. getCount takes the row count from
 * the id list alone, while getView reads the same index from all three lists, so the lists are
 * expected to have equal lengths.
 */
package in.brarovia.trw;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DisplayAdapterTcStat extends BaseAdapter {
    private Context mContext;

    private ArrayList<String> list_id;
    private ArrayList<String> list_desc;
    private ArrayList<String> list_status;

    /**
     * Keeps the caller's lists themselves, not copies, so changes made by the caller, and clear()
     * here, affect both sides.
     */
    public DisplayAdapterTcStat(Context c, ArrayList<String> ids,ArrayList<String> descriptions,ArrayList<String> statuses){
        mContext = c;
        list_id = ids;
        list_desc = descriptions;
        list_status = statuses;

    }

    @Override
    public int getCount() {
        return list_id.size();
    }
    /**
     * Does not call notifyDataSetChanged itself.
     */
    public void clear() {

        list_id.clear();
        list_desc.clear();
        list_status.clear();
    }

    @Override
    public Object getItem(int position) {
        return list_id.get(position).toString();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int pos, View child, ViewGroup parent) {
        Holder mHolder;
        LayoutInflater layoutInflater;
        // A recycled row already carries its Holder as the tag, so findViewById runs only once for
        // each inflated row.
        if (child == null)
        {
            layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            child = layoutInflater.inflate(R.layout.listcell_tc_stat, null);
            mHolder = new Holder();

            mHolder.txt_id = (TextView) child.findViewById(R.id.txt_id);
            mHolder.txt_desc = (TextView) child.findViewById(R.id.txt_desc);
            mHolder.txt_stat = (TextView) child.findViewById(R.id.txt_stat);

            child.setTag(mHolder);

        }
        else
        {
            mHolder = (Holder) child.getTag();
        }
        // If the description or status list is shorter than the id list, get throws; the error is
        // logged, and any field not yet set keeps the recycled row's old text.
        try {
            mHolder.txt_id.setText(list_id.get(pos));
            mHolder.txt_desc.setText(list_desc.get(pos));
            mHolder.txt_stat.setText(list_status.get(pos));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return child;
    }

    public class Holder
    {
        TextView txt_id;
        TextView txt_desc;
        TextView txt_stat;

    }
}
