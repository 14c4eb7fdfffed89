/*
 * Pairs a code string with its remedy text.
 */
package in.brarovia.trw;

public class TRObject {
    String str_tc  , str_remedy ;
    public TRObject(String str_tc  , String str_remedy ){
        this.str_tc=str_tc;
        this.str_remedy=str_remedy;
    }
}
