/*
 * Reads an XML stream with a pull parser and saves its contents through Database, using one row
 * per parameter and one row per trouble code. Parser state lives in static fields that are shared
 * across events. These fields hold the latest text, the current parameter set's name and command,
 * the current trouble code and int_xml_root_type, which picks how END_TAG events are handled. The
 * command attribute of an "ecu" element is also written immediately to MyApplication.outputStream.
 * Construct the parser with a Context, which opens the Database, and then call load_ecu with the
 * input.
 */
package in.brarovia.trw;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParser
{

     /**
      * The latest TEXT event. END_TAG handlers read it, so for <tc code="X">desc</tc> it holds
      * "desc" when the tc tag closes.
      */
     static String text = "";

     static String parameter_set_name = "";

     static String parameter_set_command = "";

     static String parameter_id = "";

     static String parameter_name = "";

     static String parameter_unit = "";

     static String parameter_type = "";

     static String parameter_support_graphics = "";

     static String parameter_read_command = "";

     static String str_tc_code = "";

     static String str_tc_desc = "";

     static String str_tc_cause = "";

     static String str_tc_remedy = "";

     static String starttext = "";

     static String endtext = "";

     static String str_ecu_command = "";

     /**
      * Checked after each event. When it is 1, the loop stops and load_ecu returns true without
      * reading further.
      */
     static int flag_while_exit = 0;

     /**
      * 1 after a parameter_set start tag, 2 after trouble_codes, 3 after cause_and_remedy. The
      * value persists until another of these tags starts, and only 1 and 2 have END_TAG handling.
      */
     static int int_xml_root_type = 0;

     static Intent intent;

     static XmlPullParserFactory xmlFactoryObject = null;

     static XmlPullParser myparser;

     Context context;

    Database db;

    Cursor c;

    XmlParser(Context cntx)
    {
        context=cntx;
        db = new Database(context);
    }

    /**
     * Returns false when parsing or IO fails, after logging the error, and true otherwise. The
     * loop ends at END_DOCUMENT or when flag_while_exit is 1.
     */
    public boolean load_ecu(InputStream inputstream)
    {

        try
        {

            xmlFactoryObject = XmlPullParserFactory.newInstance();

            myparser = xmlFactoryObject.newPullParser();

            // Passing null for the encoding lets the parser detect it from the stream.
            myparser.setInput(inputstream, null);

            int event = myparser.getEventType();

            while (event!= XmlPullParser.END_DOCUMENT)
            {

                switch (event)
                {
                    case XmlPullParser.START_TAG:
                        starttext = myparser.getName();

                        if (starttext.equalsIgnoreCase("ecu"))
                        {
                            // The command is written as soon as the ecu tag is seen, using the
                            // platform default charset. A write error is printed and parsing
                            // carries on.
                            str_ecu_command = myparser.getAttributeValue(null, "command");

                            try
                            {
                                byte[] byte_cmd = str_ecu_command.getBytes();
                                MyApplication.outputStream.write(byte_cmd);
                                MyApplication.outputStream.flush();

                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // This chain is separate from the ecu check above, so an ecu tag does not
                        // change int_xml_root_type.
                        if (starttext.equalsIgnoreCase("parameter_set"))
                        {
                            int_xml_root_type = 1;
                            parameter_set_name = myparser.getAttributeValue(null, "name");

                            parameter_set_command = myparser.getAttributeValue(null, "command");
                        }
                        else if (starttext.equalsIgnoreCase("trouble_codes"))
                        {
                            int_xml_root_type = 2;
                        }
                        else if (starttext.equalsIgnoreCase("tc"))
                        {
                            // The code attribute is kept until the matching tc end tag, where it
                            // is stored together with the tag's text.
                            str_tc_code = myparser.getAttributeValue(null, "code");

                        } else if (starttext.equalsIgnoreCase("cause_and_remedy"))
                        {
                            int_xml_root_type = 3;

                        }

                        break;

                    case XmlPullParser.TEXT:
                        text = myparser.getText();
                    
                        break;

                    case XmlPullParser.END_TAG:
                        endtext = myparser.getName();

                        if (int_xml_root_type == 1)
                        {
                            Log.d("inside parameter","sucess");
                            // Each child end tag stores its trimmed text. read_command closes a
                            // row: <id>5</id>…<read_command>r</read_command> inserts id 5 with the
                            // enclosing set's name and command.
                            if (endtext.equalsIgnoreCase("id"))
                            {
                                parameter_id = text.trim();
                            }
                            else if (endtext.equalsIgnoreCase("name"))
                            {
                                parameter_name = text.trim();
                            }
                            else if (endtext.equalsIgnoreCase("unit"))
                            {
                                parameter_unit = text.trim();
                            }
                            else if (endtext.equalsIgnoreCase("type"))
                            {
                                parameter_type = text.trim();
                            }
                            else if (endtext.equalsIgnoreCase("supports_graphics"))
                            {
                                parameter_support_graphics = text.trim();
                            }
                            else if (endtext.equalsIgnoreCase("read_command"))
                            {
                                parameter_read_command = text.trim();

                                Log.i("xml parser3: ", parameter_set_name+","+parameter_set_command+","+parameter_id+","+parameter_name+","+parameter_unit+","+parameter_type+","+parameter_support_graphics+","+parameter_read_command);

                                try
                                {
                                    // An insert failure is printed only; the field reset below
                                    // still runs and parsing continues.
                                    db.insert_parameter_set(parameter_set_name, parameter_set_command, parameter_id,parameter_name,parameter_unit,parameter_type,parameter_support_graphics,parameter_read_command);
                                }catch (Exception e)
                                {
                                    e.printStackTrace();
                                }


                                // Fields are cleared after each row, but parameter_set_name and
                                // parameter_set_command are kept for the set's later parameters.
                                parameter_id = "";
                                parameter_name = "";
                                parameter_unit = "";
                                parameter_type = "";
                                parameter_support_graphics = "";
                            }

                        }
                        if (int_xml_root_type == 2)
                        {
                            // On a tc end tag, the code from the start tag and the tc's text are
                            // saved together, and both are cleared for the next tc.
                            if (endtext.equalsIgnoreCase("tc"))
                            {
                                str_tc_desc = text.trim();
                                try
                                {
                                    db.insert_tc(str_tc_code,str_tc_desc);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                str_tc_desc = "";
                                str_tc_code = "";

                            }

                        }
                        break;

                    default:
                        break;

                }
                if (flag_while_exit == 1)
                {
                    break;
                }
                else
                {
                    // Moves to the next event. An XmlPullParserException or IOException from here
                    // leaves through the catch blocks below.
                    event = myparser.next();
                }
            }

        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (IOException ie)
        {
            ie.printStackTrace();
            return false;
        }

        return true;

    }
}
