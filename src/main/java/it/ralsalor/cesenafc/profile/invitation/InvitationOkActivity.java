/*
 * Confirmation screen that reads the club number from the intent extras, shows it in the
 * subscription-code text, and closes itself when the close button is tapped.
 */
package it.ralsalor.cesenafc.profile.invitation;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.utils.GothamBoldButton;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;

public class InvitationOkActivity extends AppCompatActivity {

    private Bundle bundle;

    private GothamBoldButton bClose;
    private GothamBoldTextView tvClubNumber;
    private String clubNumber;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation_ok);

        bundle = getIntent().getExtras();

        bClose = (GothamBoldButton) findViewById(R.id.bClose);
        // The key must match the one the launching screen puts in its bundle, or the text view
        // gets no number.
        clubNumber = bundle.getString("clubNumber");
        tvClubNumber = (GothamBoldTextView) findViewById(R.id.tvSubscriptionCode);
        tvClubNumber.setText(clubNumber);

        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

}
