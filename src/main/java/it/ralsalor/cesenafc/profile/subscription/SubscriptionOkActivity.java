/*
 * Confirmation screen that shows the club number passed in the clubNumber extra and closes when
 * its button is tapped, without making any request.
 */
package it.ralsalor.cesenafc.profile.subscription;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.utils.GothamBoldButton;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;

public class SubscriptionOkActivity extends AppCompatActivity {

    private Bundle bundle;

    private GothamBoldButton bClose;
    private GothamBoldTextView tvClubNumber;

    private String clubNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_ok);

        bundle = getIntent().getExtras();
        bClose = findViewById(R.id.bClose);
        // getString returns null when the key is absent, and setText then shows an empty label.
        clubNumber = bundle.getString("clubNumber");
        tvClubNumber = findViewById(R.id.tvSubscriptionCode);
        tvClubNumber.setText(clubNumber);

        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

}
