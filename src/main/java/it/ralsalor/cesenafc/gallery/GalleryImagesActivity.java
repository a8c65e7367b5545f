/*
 * Shows a swipeable pager of image URLs passed in the starting Intent, opening at a chosen index,
 * and lets the user share the current image. Sharing first needs both storage permissions: write
 * is asked for before read, one request at a time, and onRequestPermissionsResult continues the
 * flow. Once both are held, the image is loaded again through Picasso, written as a PNG to the
 * app's external pictures folder, and handed to an ACTION_SEND intent through a FileProvider URI.
 * Every failure along the way shows the same share error toast.
 */
package it.ralsalor.cesenafc.gallery;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GalleryImagesActivity extends AppCompatActivity {

    private ImageView ivShare;
    private GothamBoldTextView tvTitle;

    private ViewPager vpPagerGallery;
    private GalleryImageAdapter galleryPagerAdapter;

    private ArrayList<String> images;

    /**
     * Page index to open; it stays 0 unless a positive index is passed in.
     */
    private int currentItem;

    /** Picasso holds a Target only weakly, so the one loading the image to share is kept here. */
    private Target shareTarget;

    /**
     * Request codes that tell apart the two permission results in onRequestPermissionsResult.
     */
    private static final int REQUEST_READ_EXTERNAL_STORAGE_PERMISSION = 1000;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);

        ivShare = (ImageView) findViewById(R.id.ivShare);
        tvTitle = (GothamBoldTextView) findViewById(R.id.tvTitle);
        vpPagerGallery = (ViewPager) findViewById(R.id.vpPagerGallery);

        // Requires the Intent to carry extras and an image URL list under this key.
        images = getIntent().getExtras().getStringArrayList("media_images_gallery");

        ivShare.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        galleryPagerAdapter = new GalleryImageAdapter(this, images);

        // Only a positive index replaces the default of 0; for example, 3 opens the fourth image.
        if (getIntent().getExtras().getInt("media_selected_image_gallery", 0) > 0)
            currentItem = getIntent().getExtras().getInt("media_selected_image_gallery", 0);

        vpPagerGallery.setAdapter(galleryPagerAdapter);
        vpPagerGallery.setCurrentItem(currentItem);
        vpPagerGallery.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The label is 1-based, e.g. position 2 of 5 images shows "3 / 5".
                tvTitle.setText(String.format("%1$s / %2$s", (position + 1), images.size()));
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares at once only when both permissions are held; otherwise write is requested
                // first, and read is requested only once write is granted.
                if (ContextCompat.checkSelfPermission(GalleryImagesActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(GalleryImagesActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    _saveAndShareImage();
                else if (ContextCompat.checkSelfPermission(GalleryImagesActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Both branches send the same request whether or not a rationale applies.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(GalleryImagesActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        ActivityCompat.requestPermissions(GalleryImagesActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION);
                    else
                        ActivityCompat.requestPermissions(GalleryImagesActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION);
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(GalleryImagesActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE))
                        ActivityCompat.requestPermissions(GalleryImagesActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE_PERMISSION);
                    else
                        ActivityCompat.requestPermissions(GalleryImagesActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE_PERMISSION);
                }
            }
        });
    }

    private void _saveAndShareImage() {
        try {
            // Loads the current page's URL again to get a Bitmap to write out.
            Picasso.get().load(images.get(vpPagerGallery.getCurrentItem())).into(shareTarget = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    try {
                        // The millisecond timestamp in the name gives each share its own file.
                        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "cesenafc_" + System.currentTimeMillis() + ".png");
                        FileOutputStream fileOutputStream = new FileOutputStream(file);

                        // The quality argument is ignored for PNG because the format is lossless.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                        fileOutputStream.close();

                        // The authority is the package name plus ".provider" and has to match the
                        // FileProvider the app declares.
                        Uri uri = FileProvider.getUriForFile(GalleryImagesActivity.this, getApplicationContext().getPackageName() + ".provider", file);

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        // Lets the receiving app read the content URI that the intent carries.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setType("image/png");

                        startActivity(intent);
                    } catch (IOException ioe) {
                        Toast.makeText(GalleryImagesActivity.this, getString(R.string.share_media_error), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    Toast.makeText(GalleryImagesActivity.this, getString(R.string.share_media_error), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            });
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.share_media_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A granted write leads to the read check; a denied write ends the share with no message.
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(GalleryImagesActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    _saveAndShareImage();
                else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE_PERMISSION);
                    else
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE_PERMISSION);
                }
            }
        } else if (requestCode == REQUEST_READ_EXTERNAL_STORAGE_PERMISSION) {
            // A granted read completes the pair, since read is requested only after write is held.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                _saveAndShareImage();
        }
    }
}
