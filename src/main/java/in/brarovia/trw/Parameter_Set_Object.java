/*
 * Holds one parameter-set row as eight strings, each set once by the constructor. The display
 * activity filters rows by set name, expands types containing "subparm" into sub-set rows, and
 * shows each row's name and unit.
 */
package in.brarovia.trw;

public class Parameter_Set_Object {
	String str_parameter_set_name;
	String str_parameter_set_command;
	String str_id;
	String str_name;
	String str_unit;
	String str_type;
	String str_support_graphics;
	String str_read;
	
	public Parameter_Set_Object(String str_parameter_set_name,
			String str_parameter_set_command, String str_id,
			String str_name, String str_unit, String str_type,
			String str_support_graphics, String str_read) {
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
