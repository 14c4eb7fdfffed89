package in.brarovia.trw;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Freeze-frame rows over two parallel lists: each row shows myValues in the first text and
 * myValues2 in the second, matched by position. Rows are not clickable.
 */
public class RecyclerViewAdapterFreezeFrame extends RecyclerView.Adapter<RecyclerViewAdapterFreezeFrame.MyViewHolder> {
    public ArrayList<String> myValues;
    public ArrayList<String> myValues2;

    Context context;

    public RecyclerViewAdapterFreezeFrame(ArrayList<String> myValues, ArrayList<String> myValues2, Context context) {
        this.myValues = myValues;
        this.myValues2 = myValues2;
        this.context = context;
    }

    //ViewHolder Class
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView myTextView;
        private TextView myTextView2;

        public MyViewHolder(View itemView) {
            super(itemView);
            myTextView = (TextView) itemView.findViewById(R.id.text_cardview);
            myTextView2 = (TextView) itemView.findViewById(R.id.text_cardview2);
        }
    }

    @Override
    public RecyclerViewAdapterFreezeFrame.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_adj, parent, false);
        return new MyViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // A reply with fewer values than names leaves the value text of the later rows empty.
        holder.myTextView.setText(myValues.get(position));
        holder.myTextView2.setText(position < myValues2.size() ? myValues2.get(position) : "");
    }

    @Override
    public int getItemCount() {
        return myValues.size();
    }
}
