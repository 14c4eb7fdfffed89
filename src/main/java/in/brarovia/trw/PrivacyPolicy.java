/*
 * Shows the privacy policy layout and keeps a handle to its text view; pressing back closes the
 * screen.
 */
package in.brarovia.trw;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class PrivacyPolicy extends AppCompatActivity {
    TextView tv_privacy;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        // This is the only place the field is assigned, and nothing in this class sets its text.
        tv_privacy = (TextView)findViewById(R.id.textView_privacy);
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

}
