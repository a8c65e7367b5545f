package it.ralsalor.cesenafc.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.squareup.picasso.Picasso;
import it.ralsalor.cesenafc.AppRun;
import it.ralsalor.cesenafc.MainActivity;
import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.gallery.GalleryImagesActivity;
import it.ralsalor.cesenafc.squads.SquadsActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    @After
    public void tearDown() {
        AppRun.settle();
    }

    @Before
    public void setUp() {
        AppRun.start();
        // FileProvider keeps its roots in a static cache, but each test has its own data directories.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Robolectric.buildContentProvider(FileProvider.class).create();
    }

    @Test
    public void gridPagesOpensTheGallerySwipesAndSharesThroughTheFileProvider() throws Exception {
        // First run: the squads screen stores the first squad and opens the main screen.
        SquadsActivity squads = Robolectric.buildActivity(SquadsActivity.class).setup().get();
        assertTrue(AppRun.until(() -> shadowOf(squads).peekNextStartedActivity() != null, 30));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shadowOf(squads).getNextStartedActivity()).setup();
        MainActivity main = controller.get();

        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        main.findViewById(R.id.tvMedia).performClick();
        // Leaving while the grid, or later a page, loads: the load is made again on return.
        ShadowLooper.idleMainLooper();
        controller.pause().resume();
        assertTrue(AppRun.until(() -> main.findViewById(R.id.rvMedia) != null
                && ((RecyclerView) main.findViewById(R.id.rvMedia)).getAdapter().getItemCount() > 0, 30));
        RecyclerView rvMedia = main.findViewById(R.id.rvMedia);
        assertEquals(6, rvMedia.getAdapter().getItemCount());
        // At the last row the next page (paging.nextPageUrl) is appended.
        assertTrue(AppRun.until(() -> rvMedia.getChildCount() > 0, 10));
        rvMedia.scrollBy(0, 10000);
        controller.pause().resume();
        assertTrue(AppRun.until(() -> rvMedia.getAdapter().getItemCount() == 7, 30));
        rvMedia.scrollToPosition(0);
        AppRun.until(() -> rvMedia.findViewHolderForAdapterPosition(1) != null, 5);

        rvMedia.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(GalleryImagesActivity.class.getName(), open.getComponent().getClassName());
        ArrayList<String> urls = open.getStringArrayListExtra("media_images_gallery");
        assertEquals(7, urls.size());
        GalleryImagesActivity gallery = Robolectric.buildActivity(GalleryImagesActivity.class, open).setup().get();
        ViewPager pager = gallery.findViewById(R.id.vpPagerGallery);
        TextView title = gallery.findViewById(R.id.tvTitle);
        assertTrue(AppRun.until(() -> "2 / 7".equals(title.getText().toString()), 10));

        // Swipe to the next image.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.8f);
        pager.endFakeDrag();
        // The pager settles as frames are drawn; Robolectric draws none, so the test steps its scroll.
        assertTrue(AppRun.until(() -> {
            pager.computeScroll();
            return pager.getCurrentItem() == 2 && "3 / 7".equals(title.getText().toString());
        }, 10));

        // Share: write, then read storage permission, as the user grants them; the image is not in memory
        // (still loading), and a collection runs meanwhile.
        Picasso.get().invalidate(urls.get(pager.getCurrentItem()));
        gallery.findViewById(R.id.ivShare).performClick();
        grant(gallery, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        grant(gallery, Manifest.permission.READ_EXTERNAL_STORAGE);
        System.gc();
        assertTrue(AppRun.until(() -> shadowOf(gallery).peekNextStartedActivity() != null, 30));
        Intent share = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("it.ralsalor.cesenafc.provider", stream.getAuthority());
        // The provider resolves the shared URI to the image written in the app's Pictures directory.
        try (Cursor c = gallery.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            String name = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            assertTrue(c.getLong(c.getColumnIndex(OpenableColumns.SIZE)) > 0);
            assertNotNull(BitmapFactory.decodeFile(new File(gallery.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name).getPath()));
        }
    }

    /** The user grants the permission the screen asks for; the answer comes back as the system delivers it. */
    private static void grant(Activity activity, String permission) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(permission, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        shadowOf(activity.getApplication()).grantPermissions(permission);
        Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
    }
}
