/*
 * Shows a pass screen with the stored club number, the full name and a barcode image, all read
 * from Preferences in onCreate with no network call. The barcode is kept as Base64 text, decoded
 * to bytes and then to a Bitmap. The close button only finishes the activity.
 */
package it.ralsalor.cesenafc.profile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.utils.GothamBoldButton;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.GothamBookTextView;
import it.ralsalor.cesenafc.utils.Preferences;

public class TurnstilesActivity extends AppCompatActivity {

    private ImageView ivBarcode;
    private GothamBookTextView tvClubNumber;
    private GothamBoldTextView tvName;
    private GothamBoldButton bClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_turnstiles);

        ivBarcode = (ImageView) findViewById(R.id.ivBarcode);
        tvName = (GothamBoldTextView) findViewById(R.id.tvName);
        tvClubNumber = (GothamBookTextView) findViewById(R.id.tvClubNumber);
        bClose = (GothamBoldButton) findViewById(R.id.bClose);

        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvClubNumber.setText(String.format("%s", Preferences.getProfileClubNumber(this)));
        tvName.setText(String.format("%s %s", Preferences.getProfileFirstName(this), Preferences.getProfileLastName(this)));

        byte[] decodedString = Base64.decode(Preferences.getProfileClubBarcode(this), Base64.DEFAULT);
        // BitmapFactory.decodeByteArray returns null when the bytes are not a supported image, and
        // the ImageView then shows nothing.
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        ivBarcode.setImageBitmap(bitmap);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics size = new DisplayMetrics();
        display.getMetrics(size);

        // barcode height proportional to the screen width
        ViewGroup.LayoutParams params = ivBarcode.getLayoutParams();
        // For example, a screen 1080 px wide gives 1080 × 0.157 = 169.56, truncated by the int
        // cast to 169 px.
        params.height = (int) (size.widthPixels * 0.157);
    }
}
