/*
 * Pairs a code string with its effect text.
 */
package in.brarovia.trw;

public class TEObject {
    String  str_tc  , str_effect ;
    public TEObject( String str_tc ,   String str_effect ){
        this.str_tc=str_tc;
        this.str_effect=str_effect;
    }
}
