package my.bririlia.digitalid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import my.bririlia.signetclient.R;

/**
 * Opened by a notification whose action the home screen does not handle: shows the message
 * (extras notification_title / notification_message_ms) and leads to the home screen.
 */
public class LandingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);

        Intent intent = getIntent();
        String title = intent.getStringExtra("notification_title");
        String message = intent.getStringExtra("notification_message_ms");
        if (title != null) {
            ((TextView) findViewById(R.id.landingTitle)).setText(title);
        }
        if (message != null) {
            ((TextView) findViewById(R.id.landingMessage)).setText(message);
        }
    }

    public void openHome(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
