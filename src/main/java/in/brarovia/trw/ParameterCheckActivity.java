/*
 * A screen that lets the user tick up to ten parameter names and pass that choice on. onCreate
 * fills the shared parameter_name_check_list with the distinct names from para_list or
 * para_list_obd, chosen by flag_obd, and shows them in a multi-choice ListView. Each row tap
 * recounts the checked rows and warns above ten. The floating button recounts, saves the checked
 * row indices in MyApplication.parameter_set_check, and opens ParameterCheckDisplayActivity only
 * when one to ten rows are checked.
 */
package in.brarovia.trw;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ParameterCheckActivity extends AppCompatActivity
{
    Toolbar toolbar;
    String[] parameter_item;
    Snackbar snackbar;
    /**
     * Static, so it outlives this activity. The button handler resets it to false at its start.
     * The row handler only ever sets it to true.
     */
    private static boolean listchecked = false;
    ListView listview;
    Context context;
    private View parentview;
    /**
     * Static count of checked rows. Both handlers reset it to 0 before recounting.
     */
    private static int check_count = 0;
    FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_parameter_check );
        context= this;
        parentview= findViewById( R.id.activity_parameter_check );
        toolbar= (Toolbar) findViewById( R.id.toolbar_pc );
        fab= (FloatingActionButton) findViewById( R.id.fab );
        setSupportActionBar( toolbar );
        getSupportActionBar().setTitle( null );
        try
        {
            toolbar.setTitle( "TDS" );
            // The alpha byte is 00, so the title is drawn fully transparent and only the subtitle
            // is visible.
            toolbar.setTitleTextColor( Color.parseColor( "#00FFFFFF" ) );
            toolbar.setSubtitle( "Parameter Selection" );
            toolbar.setSubtitleTextColor( Color.parseColor( "#353334" ) );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        // The shared list is emptied so names from an earlier visit or mode are not kept.
        MyApplication.parameter_name_check_list.clear();
        listview= (ListView) findViewById( R.id.listview_pc );
        MyApplication.parameter_name_check_list.clear();

        // For a flag_obd value other than 0 or 1, no adapter is set on the list.
        if( MyApplication.flag_obd == 0 )
        {
            // Names are deduplicated in first-seen order. Example: names A, B, A give rows A, B,
            // so a row index counts distinct names, not positions in para_list.
            for (Parameter_Set_Object m : MyApplication.para_list)
            {
                if (!(MyApplication.parameter_name_check_list.contains(m.str_name)))
                {
                    MyApplication.parameter_name_check_list.add(m.str_name);
                }
            }

            // The adapter wraps the shared list itself, so the rows are exactly
            // parameter_name_check_list.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.parameter_check_list_item, MyApplication.parameter_name_check_list);
            listview.setAdapter(adapter);
            listview.setItemsCanFocus(false);
            // In multiple-choice mode the ListView tracks check states itself, and the handlers
            // read them back with isItemChecked.
            listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
        else if( MyApplication.flag_obd == 1 )
        {
            for( Parameter_Set_Object m: MyApplication.para_list_obd )
            {
                if( !(MyApplication.parameter_name_check_list.contains( m.str_name )) )
                {
                    MyApplication.parameter_name_check_list.add( m.str_name );
                }
            }

            ArrayAdapter< String > adapter = new ArrayAdapter< String >( this, R.layout.parameter_check_list_item, MyApplication.parameter_name_check_list );
            listview.setAdapter( adapter );
            listview.setItemsCanFocus( false );
            listview.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );
        }

        listview.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView< ? > parent, View view, int position, long id )
            {
                // The count is rebuilt from the ListView each time instead of adjusted by one, so
                // it stays right whether the tap checked or unchecked a row.
                check_count= 0;
                // The saved selection is emptied on every row tap and refilled only by the button.
                MyApplication.parameter_set_check.clear();
                for( int i= 0; i < listview.getAdapter().getCount(); i++ )
                {
                    if ( listview.isItemChecked( i ) )
                    {
                        listchecked= true;
                        check_count= check_count + 1;
                    }
                }

                // The eleventh check is warned about but left in place. The limit is enforced when
                // the button is pressed.
                if( (listchecked) && ( check_count > 10) )
                {
                    snackbar.make(parentview, "Maximum 10 parameter can be selected", Snackbar.LENGTH_LONG).show();
                }
            }
        });

        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    check_count= 0;
                    listchecked= false;
                    MyApplication.parameter_set_check.clear();
                    for (int i= 0; i < listview.getAdapter().getCount(); i++)
                    {
                        if ( listview.isItemChecked(i) )
                        {
                            listchecked= true;
                            check_count= check_count + 1;
                            // Each checked row index is saved as a String, in ascending row order.
                            MyApplication.parameter_set_check.add( String.valueOf( i ) );
                        }
                    }
                    if( listchecked )
                    {
                        // Ten checked rows pass and eleven are blocked, so the limit is inclusive.
                        if( check_count > 10)
                        {
                            snackbar.make(parentview, "Maximum 10 parameter can be selected", Snackbar.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent i= new Intent( ParameterCheckActivity.this, ParameterCheckDisplayActivity.class );
                            // Reset before leaving so a later visit starts unchecked in this flag.
                            listchecked= false;
                            startActivity( i );
                        }

                    }
                    else if( !(listchecked) )
                    {
                        snackbar.make(parentview, "Please select parameters", Snackbar.LENGTH_LONG).show();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds the tick menu to the toolbar. Its selection falls through to default handling
        // below.
        getMenuInflater().inflate(R.menu.tick, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected( item );
    }
}
