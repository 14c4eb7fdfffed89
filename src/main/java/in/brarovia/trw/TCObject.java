/*
 * Pairs a code string with its cause text.
 */
package in.brarovia.trw;

public class TCObject {
    String  str_tc , str_cause ;
    public TCObject(String str_tc , String str_cause ){
        this.str_tc=str_tc;
        this.str_cause=str_cause;
    }
}
