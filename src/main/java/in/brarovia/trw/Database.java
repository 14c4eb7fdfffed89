/*
 * Wraps a SQLite file holding two tables, one of parameter-set rows and one of trouble codes with
 * their descriptions. The constructor opens the writable database into a static field that every
 * method uses, so all instances share the connection opened by the most recent constructor. Each
 * method runs one statement with bound arguments. The query methods hand back an open Cursor that
 * the caller must close.
 */
package in.brarovia.trw;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database extends SQLiteOpenHelper {


    private static String db_name = "diangle_db";
    private static int db_version = 1;
    private static SQLiteDatabase db;

    public Database(Context context)
    {
        super(context, db_name, null, db_version);
        // Opening here runs onCreate on the first use of the file, so the tables exist before any
        // method is called.
        db = 	this.getWritableDatabase();
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table parameter_set_diangle(ps_name text,ps_cmd text,id text,name text,unit text,type text,supports_graphics text,read_command text)");
        db.execSQL("create table trouble_code_diangle(tc text,tc_desc text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table parameter_set_diangle if exists");
        db.execSQL("drop table trouble_code_diangle if exists");
    }


    public void insert_tc(String str_tc,String str_desc)
    {
        db.execSQL("insert into trouble_code_diangle(tc,tc_desc)values(?,?)", new Object[]{str_tc, str_desc});
    }

    public Cursor get_tc_info(String str_tc)
    {
        // String.valueOf turns a null code into the text "null", so the query looks for a code
        // spelled that way rather than failing.
        return db.rawQuery("select tc_desc from trouble_code_diangle where tc=?" , new String[]{String.valueOf(str_tc)});
    }

    public void truncate_tc()
    {
        // Removes every row but keeps the table.
        db.execSQL("delete from trouble_code_diangle");
    }

    public void insert_parameter_set(String str_ps_name,String str_ps_cmd,String str_id,String str_name,String str_unit,String str_type,String str_grphics,String str_r_cmd)
    {
        db.execSQL("insert into parameter_set_diangle(ps_name,ps_cmd,id,name,unit,type,supports_graphics,read_command)values(?,?,?,?,?,?,?,?)",
                new Object[]{str_ps_name, str_ps_cmd, str_id, str_name, str_unit, str_type, str_grphics, str_r_cmd});
    }

    public void truncate_parameter_set()
    {
        db.execSQL("delete from parameter_set_diangle");
    }

    public Cursor get_parameter_set_info(String str_ps_name)
    {
        return db.rawQuery("select * from parameter_set_diangle where ps_name=?" , new String[]{String.valueOf(str_ps_name)});
    }

    public Cursor get_parameter_set()
    {
        return db.rawQuery("select distinct ps_name from parameter_set_diangle" , null);
    }

    public Cursor get_parameter_set_info_disp(String str_ps_name)
    {
        // Returns one row per distinct name and type pair, while get_parameter_set_unit_disp
        // returns one unit per stored row, duplicates included.
        return db.rawQuery("select distinct name, type from parameter_set_diangle where ps_name=?" , new String[]{String.valueOf(str_ps_name)});
    }

    public Cursor get_parameter_set_unit_disp(String str_ps_name)
    {
        return db.rawQuery("select  unit from parameter_set_diangle where ps_name=?" , new String[]{String.valueOf(str_ps_name)});
    }
}
