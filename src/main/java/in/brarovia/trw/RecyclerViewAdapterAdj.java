/*
 * Fills a RecyclerView with cards built from two parallel string lists, one row per index, and
 * opens AdjustmentSettings when a row is tapped. onCreateViewHolder inflates cardview_adj, and
 * MyViewHolder caches its two text views. onBindViewHolder copies entry i of each list into those
 * views and attaches the click handler. Both lists are held by reference from the caller, and the
 * row count comes from myValues alone.
 */
package in.brarovia.trw;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class RecyclerViewAdapterAdj extends RecyclerView.Adapter<RecyclerViewAdapterAdj.MyViewHolder> {
    Intent intent;
    /**
     * The row count follows this list, so myValues2 must hold at least as many entries, because
     * each index is read from both lists.
     */
    public ArrayList<String> myValues;
    public ArrayList<String> myValues2;

    Context context;

    public RecyclerViewAdapterAdj(ArrayList<String> myValues,ArrayList<String> myValues2, Context context) {
        this.myValues = myValues;
        this.myValues2 = myValues2;
        this.context = context;
    }

    //ViewHolder Class
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView myTextView;
        private TextView myTextView2;
        public View view;

        public MyViewHolder(View itemView) {
            super(itemView);
            myTextView = (TextView) itemView.findViewById(R.id.text_cardview);
            myTextView2 = (TextView) itemView.findViewById(R.id.text_cardview2);

            view = itemView;

        }
    }

    //Override Methods of adapter
    @Override
    public RecyclerViewAdapterAdj.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_adj, parent, false);

        // create ViewHolder

        return new MyViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        //Change the text in the TextView widget
        try {
            // An exception here, such as a second list that is shorter than the first, is caught
            // and printed, which leaves the row partly filled instead of stopping the bind.
            holder.myTextView.setText(myValues.get(position));
            holder.myTextView2.setText(myValues2.get(position));
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Start the adjustment settings screen for the selected item
                intent = new Intent(context,AdjustmentSettings.class);
                // The position captured at bind time picks the row. Both values are trimmed, so
                // "A1 " is sent as "A1" under key and key2.
                intent.putExtra("key",myValues.get(position).trim());
                intent.putExtra("key2",myValues2.get(position).trim());
                context.startActivity(intent);

            }
        });



    }


    @Override
    public int getItemCount() {
        return myValues.size();
    }
}
