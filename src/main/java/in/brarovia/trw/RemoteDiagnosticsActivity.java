/*
 * Displays the remote diagnostics layout; onCreate only inflates activity_remote_diagnostics and
 * adds no other behavior.
 */
package in.brarovia.trw;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class RemoteDiagnosticsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_diagnostics);
    }
}
