/*
 * Holds one named option: the set it belongs to, its id, its display name.
 */
package in.brarovia.trw;

public class Bitext_Object {
    String str_set, str_id, str_name;

    public Bitext_Object(String str_set, String str_id, String str_name) {
        this.str_set = str_set;
        this.str_id = str_id;
        this.str_name = str_name;
    }
}
