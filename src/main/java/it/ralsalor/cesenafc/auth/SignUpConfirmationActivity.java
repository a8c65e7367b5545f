/*
 * Shows the confirmation screen after a successful sign-up, with a close icon tinted white that
 * simply finishes the activity.
 */
package it.ralsalor.cesenafc.auth;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import it.ralsalor.cesenafc.R;

public class SignUpConfirmationActivity extends AppCompatActivity {

    private ImageView ivClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up_confirmation);

        ivClose = findViewById(R.id.ivClose);
        // mutate() gives this view its own drawable state, so the white tint does not spread to
        // other uses of the same resource.
        ivClose.getDrawable().mutate().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
