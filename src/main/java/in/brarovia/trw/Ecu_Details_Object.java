/*
 * Holds eight strings given to the constructor in field order: a parameter set name and command,
 * then id, name, unit, type, str_support_graphics and str_read. The fields are package-private and
 * read directly. Nothing is parsed or checked, so every value, null included, is kept exactly as
 * passed.
 */
package in.brarovia.trw;

public class Ecu_Details_Object {

    String str_parameter_set_name;
    String str_parameter_set_command;
    String str_id;
    String str_name;
    String str_unit;
    String str_type;
    String str_support_graphics;
    String str_read;

    public Ecu_Details_Object(String str_parameter_set_name,
                              String str_parameter_set_command,
                              String str_id,
                              String str_name,
                              String str_unit,
                              String str_type,
                              String str_support_graphics,
                              String str_read){
        this.str_parameter_set_name = str_parameter_set_name;
        this.str_parameter_set_command = str_parameter_set_command;
        this.str_id = str_id;
        this.str_name = str_name;
        this.str_unit = str_unit;
        this.str_type = str_type;
        this.str_support_graphics = str_support_graphics;
        this.str_read = str_read;

    }
}
