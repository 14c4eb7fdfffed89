/*
 * A RecyclerView adapter that shows each string in a list of menu labels as a card with an icon,
 * and turns a tap on a card into an action for that label. Both icon choice and click handling
 * compare the label with fixed strings. A tap can start a screen directly, open a popup list to
 * choose a variant first, or call back into the hosting context. The context, the last Intent and
 * the popup dialog are held in static fields, so every instance shares them. Shared values in
 * MyApplication (flag_obd, str_ecu, flag_adj, flag_dtc_click, parameter_set) are read or set on
 * the way.
 */
package in.brarovia.trw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MyViewHolder>
{
    /**
     * ListView inside the popup most recently built for "Vehicle Parameters" or "Service
     * Bleeding". Each of those taps replaces it.
     */
    ListView lv_popup;
    public ArrayList< String > myValues;
    /**
     * Static, so building a new adapter replaces the context for every existing instance. The
     * click handler casts it to Activity.
     */
    static Context context;
    static Intent intent;
    /**
     * Set on each popup tap and kept static so the popup's item listener can dismiss the same
     * dialog it belongs to.
     */
    static AlertDialog.Builder alertDialog = null;
    static AlertDialog alert = null;
    /**
     * Rows of the "Vehicle Parameters" popup. The item listener compares the tapped row with these
     * exact strings, trimmed and ignoring case, so a change here needs the matching comparison
     * changed too.
     */
    static final String[] vehicle_parameter_type_variant = new String[] { "Group Parameter", "Select Parameter" };
    /**
     * Rows of the "Service Bleeding" popup for the ABS_CV ECU. They map to the "type" extras "1"
     * and "2" in the same order.
     */
    static final String[] service_bleeding_variant = new String[] { "Valve & Motor Test", "Filling Routine-I/O Control" };

    private AdapterCallback mAdapterCallback;

    /**
     * Implemented by the hosting context and invoked when the "Clear Faults" card is tapped.
     */
    public interface AdapterCallback
    {
        void onMethodCallback();
    }

    AdapterRemoteCallback mAdapterRemoteCallback;

    /**
     * Implemented by the hosting context and invoked when the "Remote Diagnostics" card is tapped.
     */
    public interface AdapterRemoteCallback
    {
        void onRemoteCallback();
    }

    /**
     * The list is kept by reference, not copied, so getItemCount and binding follow later changes
     * to it. The context is cast to both callback interfaces. If either cast fails, the exception
     * is printed, and that field and any after it stay null.
     */
    public MenuAdapter( ArrayList< String > values, Context contextTDS )
    {
        try
        {
            this.myValues= values;
            MenuAdapter.context = contextTDS;
            this.mAdapterCallback= (AdapterCallback) MenuAdapter.context;
            this.mAdapterRemoteCallback = (AdapterRemoteCallback) MenuAdapter.context;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        for( int n= 0; n < this.myValues.size(); n++ )
        {

        }
    }

    /**
     * Looks up the card's text and image views once per inflated row, and keeps the root view so
     * each bind can attach a click listener to the whole card.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder
    {
        private TextView myTextView_menu_adapter;
        private ImageView myImageView_menu_adapter;
        public View view;

        public MyViewHolder(View itemView )
        {
            super( itemView );
            this.myTextView_menu_adapter = (TextView) itemView.findViewById( R.id.text_cardview_menu );
            this.myImageView_menu_adapter = (ImageView) itemView.findViewById( R.id.image_cardview );
            this.view = itemView;
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType )
    {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View listItem= LayoutInflater.from( parent.getContext() ).inflate( R.layout.menuview, parent, false );

        return new MyViewHolder( listItem );
    }

    @Override
    public void onBindViewHolder( MyViewHolder holder, final int position )
    {
        // An icon is set only for the labels listed below. Any other label, "TROUBLE SHOOTING
        // GUIDELINES" included, shows none, as the image a recycled holder showed is cleared.
        holder.myTextView_menu_adapter.setText( this.myValues.get( position ) );
        holder.myImageView_menu_adapter.setImageDrawable( null );

        // Labels match exactly and case-sensitively, and the checks are independent ifs. Some
        // icons are shared: "Fault Codes" and "Clear Faults" both use dtc, "Test Actuators" and
        // "Service Bleeding" both use actuator.
        if ( this.myValues.get( position ).equals( "ECU Details" ) )
        {
            holder.myImageView_menu_adapter.setImageResource( R.drawable.ecudetails );
        }

        if ( this.myValues.get( position ).equals( "Vehicle Parameters" ) )
        {
            holder.myImageView_menu_adapter.setImageResource( R.drawable.livedata );
        }

        if ( this.myValues.get( position ).equals( "Fault Codes" ) )
        {
            holder.myImageView_menu_adapter.setImageResource( R.drawable.dtc );
        }

        if ( this.myValues.get( position ).equals( "Clear Faults" ) )
        {
            holder.myImageView_menu_adapter.setImageResource( R.drawable.dtc );
        }

        if ( this.myValues.get( position ).equals( "Test Actuators" ) )
        {
            holder.myImageView_menu_adapter.setImageResource( R.drawable.actuator );
        }

        if ( this.myValues.get( position ).equals( "Freeze Frame" ) )
        {
            holder.myImageView_menu_adapter.setImageResource( R.drawable.freeze_frame );
        }

        if ( this.myValues.get( position ).equals( "Performance Analysis" ) )
        {
            holder.myImageView_menu_adapter.setImageResource( R.drawable.troubleshoot );
        }

        if ( this.myValues.get( position ).equals( "Service Bleeding" ) )
        {
            holder.myImageView_menu_adapter.setImageResource( R.drawable.actuator );
        }

        if ( this.myValues.get( position ).equals( "Adjustments" ) )
        {
            holder.myImageView_menu_adapter.setImageResource( R.drawable.adjustments );
        }

        if ( this.myValues.get( position ).equals( "EOL Test" ) )
        {
            holder.myImageView_menu_adapter.setImageResource( R.drawable.freeze_frame );
        }

        if ( this.myValues.get( position ).equals( "Remote Diagnostics" ) )
        {
            holder.myImageView_menu_adapter.setImageResource( R.drawable.troubleshoot );
        }

        // A new listener replaces the old one on every bind, so a recycled holder acts for the
        // position it was just bound to. That position is captured from this call.
        holder.view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view )
            {
                // Taps are ignored while the hosting Activity is finishing, so no screen or dialog
                // is opened from a closing screen.
                if( !((Activity) MenuAdapter.context).isFinishing() )
                {
                    if ( myValues.get( position ).equals( "ECU Details" ) )
                    {
                        // The shared parameter_set list is emptied before the ECU details screen
                        // opens.
                        MyApplication.parameter_set.clear();
                        try
                        {
                            // flag_obd 0 and 1 start the same screen with the same "key" and "cmd"
                            // extras. Any other value starts nothing.
                            if( MyApplication.flag_obd == 0 )
                            {
                                intent = new Intent( MenuAdapter.context, ParameterSetDisplayActivity.class );
                                intent.putExtra( "key", "ECU Details" );
                                intent.putExtra( "cmd", "PS1" );
                                context.startActivity( intent );
                            }
                            else if( MyApplication.flag_obd == 1 )
                            {
                                intent = new Intent( MenuAdapter.context, ParameterSetDisplayActivity.class );
                                intent.putExtra( "key", "ECU Details" );
                                intent.putExtra( "cmd", "PS1" );
                                context.startActivity( intent );
                            }
                        }
                        catch ( Exception e )
                        {
                            e.printStackTrace();
                        }
                    }
                    else if ( myValues.get( position ).equals( "Vehicle Parameters" ) )
                    {
                        // A fresh builder and dialog are made on every tap, and the static fields
                        // are overwritten, so only the latest dialog can be dismissed through
                        // them.
                        alertDialog = new AlertDialog.Builder( context );
                        alert = alertDialog.create();
                        LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                        View convertView = inflater.inflate( R.layout.custom, null );
                        alert.setView( convertView );
                        lv_popup = (ListView) convertView.findViewById( R.id.listView1 );
                        alert.setTitle( "Select Type" );
                        ArrayAdapter< String> adapter_popup= new ArrayAdapter< String >( context, android.R.layout.simple_list_item_1, vehicle_parameter_type_variant );
                        lv_popup.setAdapter( adapter_popup );
                        // The dialog is shown before its list listener is set. Both happen on the
                        // main thread within this click, so no row tap can arrive in between.
                        alert.show();

                        lv_popup.setOnItemClickListener( new AdapterView.OnItemClickListener()
                        {
                            @Override
                            public void onItemClick(AdapterView< ? > parent, View view, int position, long id )
                            {
                                // This position is the row inside the popup list and shadows the
                                // outer card position. The row is read back as its text and
                                // matched against vehicle_parameter_type_variant.
                                if( (parent.getItemAtPosition( position ).toString()).trim().equalsIgnoreCase( "Group Parameter" ) )
                                {
                                    intent = new Intent( MenuAdapter.context, ParameterSetActivity.class );
                                    try
                                    {
                                        // A failure to dismiss is printed, and the next screen is
                                        // still started.
                                        alert.dismiss();
                                    }
                                    catch ( Exception e )
                                    {
                                        e.printStackTrace();
                                    }
                                    // The screen is started through MyApplication.context rather
                                    // than the adapter's context.
                                    MyApplication.context.startActivity( intent );

                                }
                                else if( (parent.getItemAtPosition( position ).toString()).trim().equalsIgnoreCase( "Select Parameter" ) )
                                {
                                    intent = new Intent( context, ParameterCheckActivity.class );
                                    try
                                    {
                                        alert.dismiss();
                                    }
                                    catch ( Exception e )
                                    {
                                        e.printStackTrace();
                                    }
                                    MyApplication.context.startActivity( intent );
                                }
                            }
                        });
                    }
                    else if ( myValues.get( position ).equals( "Fault Codes" ) )
                    {
                        intent = new Intent( context, TcActivity.class );
                        context.startActivity( intent );
                    }
                    else if ( myValues.get( position ).equals( "Service Bleeding" ) )
                    {
                        // The popup appears only when str_ecu is exactly "ABS_CV". Putting the
                        // literal first means a null str_ecu takes the else branch instead of
                        // throwing. Example: "ABS_CV" then "Valve & Motor Test" sends type "1",
                        // while any other ECU goes straight to type "3".
                        if( "ABS_CV".equals( MyApplication.str_ecu ) )
                        {
                            alertDialog = new AlertDialog.Builder( context );
                            alert= alertDialog.create();
                            LayoutInflater inflater= (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                            View convertView = inflater.inflate( R.layout.custom, null );
                            alert.setView( convertView );
                            lv_popup= (ListView) convertView.findViewById( R.id.listView1 );
                            alert.setTitle( "Select Test Type" );
                            ArrayAdapter< String > adapter_popup = new ArrayAdapter< String >( context, android.R.layout.simple_list_item_1, service_bleeding_variant );
                            lv_popup.setAdapter( adapter_popup );
                            alert.show();

                            lv_popup.setOnItemClickListener( new AdapterView.OnItemClickListener()
                            {
                                @Override
                                public void onItemClick( AdapterView< ? > parent, View view, int position, long id )
                                {
                                    if( (parent.getItemAtPosition( position ).toString()).trim().equalsIgnoreCase( "Valve & Motor Test" ) )
                                    {
                                        intent = new Intent( MenuAdapter.context, ServiceBleeding.class );
                                        // The "type" extra is a String, not an int: "1", "2" or
                                        // "3" by path.
                                        intent.putExtra( "type", "1" );
                                        try
                                        {
                                            alert.dismiss();
                                        }
                                        catch ( Exception e )
                                        {
                                            e.printStackTrace();
                                        }
                                        MyApplication.context.startActivity( intent );
                                    }
                                    else if( (parent.getItemAtPosition( position ).toString()).trim().equalsIgnoreCase( "Filling Routine-I/O Control" ) )
                                    {
                                        intent = new Intent( MenuAdapter.context, ServiceBleeding.class );
                                        intent.putExtra( "type", "2" );
                                        try
                                        {
                                            alert.dismiss();
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                        MyApplication.context.startActivity( intent );
                                    }
                                }
                            });
                        }
                        else
                        {
                            intent = new Intent( MenuAdapter.context, ServiceBleeding.class );
                            intent.putExtra( "type", "3" );
                            MyApplication.context.startActivity( intent );
                        }
                    }
                    else if ( myValues.get( position ).equals( "Clear Faults" ) )
                    {
                        try
                        {
                            // The fault-clearing work is left to the hosting context. Only a
                            // ClassCastException is caught here.
                            mAdapterCallback.onMethodCallback();
                        }
                        catch (ClassCastException e)
                        {

                        }

                        // flag_dtc_click is set to 1 after the callback returns.
                        MyApplication.flag_dtc_click = 1;
                    }
                    else if ( myValues.get( position ).equals( "Adjustments" ) )
                    {
                        // Adjustments, EOL Test and Test Actuators all reset the shared flag_adj
                        // to 0 before starting their screen.
                        MyApplication.flag_adj = 0;
                        intent = new Intent( MenuAdapter.context, AdjustmentsActivity.class );
                        context.startActivity( intent );
                    }
                    else if ( myValues.get( position ).equals( "EOL Test" ) )
                    {
                        MyApplication.flag_adj = 0;
                        intent = new Intent( MenuAdapter.context, EolActivity.class );
                        context.startActivity( intent );
                    }
                    else if( myValues.get( position ).equals( "Test Actuators" ) )
                    {
                        MyApplication.flag_adj = 0;
                        intent = new Intent( MenuAdapter.context, ActuatorActivity.class );
                        context.startActivity( intent );
                    }
                    else if( myValues.get( position ).equals( "Freeze Frame" ) )
                    {
                        intent = new Intent( MenuAdapter.context, FreezeFrame.class );
                        context.startActivity( intent );
                    }
                    else if( myValues.get( position ).equals( "Performance Analysis" ) )
                    {
                        intent= new Intent( MenuAdapter.context, GraphActivity.class );
                        context.startActivity( intent );
                    }
                    else if( myValues.get( position ).equals( "TROUBLE SHOOTING GUIDELINES" ) )
                    {
                        // Matched in upper case, exactly as the list supplies it. This label has
                        // no icon in onBindViewHolder.
                        intent = new Intent( MenuAdapter.context, TroubleShootActivity.class );
                        context.startActivity( intent );
                    }
                    else if( myValues.get( position ).equals( "Remote Diagnostics" ) )
                    {
                        try
                        {
                            // Remote diagnostics is handled entirely by the hosting context.
                            mAdapterRemoteCallback.onRemoteCallback();
                        }
                        catch ( ClassCastException e )
                        {

                        }
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        // Size of the shared list. Rows added to it appear only after the adapter is notified.
        return myValues.size();
    }
}
