/*
 * Shows the static cashback information layout, and its close button simply finishes the activity,
 * returning to the previous screen.
 */
package it.ralsalor.cesenafc.cashback;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.utils.GothamBoldButton;

public class CashbackInfoActivity extends AppCompatActivity {

    //Widgets
    private GothamBoldButton bClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashback_info);

        bClose = (GothamBoldButton) findViewById(R.id.bClose);

        // No data is passed in or returned; closing is the activity's only behaviour.
        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

}
