/*
 * Activity that only shows the activity_env layout; it has no logic or state of its own.
 */
package in.brarovia.trw;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class EnvActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_env);
    }
}
