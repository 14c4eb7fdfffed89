/*
 * Holds two strings, str_tc and str_check, set once by the constructor.
 */
package in.brarovia.trw;

public class DtcCheckObject {
    String str_tc;
    String str_check;

    public DtcCheckObject(String str_tc,String str_check){
        this.str_tc =str_tc;
        this.str_check =str_check;
    }
}
