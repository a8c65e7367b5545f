/*
 * Shows the subscription number passed under the clubNumber extra by ConnectSubscriptionActivity,
 * and closes when its button is tapped.
 */
package it.ralsalor.cesenafc.profile;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.utils.GothamBoldButton;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;

public class ConnectSubscriptionConfirmationActivity extends AppCompatActivity {

    /**
     * Components
     */
    private GothamBoldButton bClose;
    private GothamBoldTextView tvSubscriptionNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_connect_subscription_confirmation);

        tvSubscriptionNumber = findViewById(R.id.tvSubscriptionNumber);
        // Reads the extra once at creation; nothing else writes this label afterwards.
        tvSubscriptionNumber.setText(getIntent().getStringExtra("clubNumber"));
        bClose = findViewById(R.id.bClose);

        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
