/*
 * Holds two strings, str_tc and str_step, set once by the constructor.
 */
package in.brarovia.trw;

public class DtcStepObject {
    String str_tc;
    String str_step;

    public DtcStepObject(String str_tc,String str_step){
        this.str_tc =str_tc;
        this.str_step =str_step;
    }
}
