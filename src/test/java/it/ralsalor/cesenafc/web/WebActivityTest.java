/*
 * Tests WebActivity in the two modes chosen by the webIsFileToShow extra. In page mode it shows a
 * web page in a WebView with its title and address; in file mode it shows a local PDF through the
 * bundled viewer page and shares it through FileProvider. Setup clears FileProvider's static root
 * cache and creates the provider so content URIs resolve against this test's directories. Teardown
 * turns off the file-URI exposure check that the file test turns on, since StrictMode state is
 * static and would otherwise carry into later tests.
 */
package it.ralsalor.cesenafc.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import it.ralsalor.cesenafc.AppRun;
import it.ralsalor.cesenafc.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    @Before
    public void setUp() {
        AppRun.start();
        // FileProvider keeps its roots in a static cache, but each test has its own data directories.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Creating the provider registers it under its authority, so the content resolver can
        // later query the shared URI.
        Robolectric.buildContentProvider(FileProvider.class).create();
    }

    @After
    public void tearDown() {
        ReflectionHelpers.callStaticMethod(StrictMode.class, "disableDeathOnFileUriExposure");
    }

    /**
     * Builds the intent WebActivity reads: the address or file path, the header title, and the
     * mode flag.
     */
    private static Intent open(String url, String title, boolean isFile) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class);
        intent.putExtra("webURL", url);
        intent.putExtra("webTitle", title);
        intent.putExtra("webIsFileToShow", isFile);
        return intent;
    }

    @Test
    public void pageModeLoadsThePageAndShowsTitleAndUrl() {
        String url = "https://www.club.example/news/101";
        WebActivity web = Robolectric.buildActivity(WebActivity.class, open(url, "Notizia", false)).setup().get();
        WebView wv = web.findViewById(R.id.wvExternalPage);
        assertEquals(url, shadowOf(wv).getLastLoadedUrl());
        assertEquals("Notizia", ((TextView) web.findViewById(R.id.tvTitle)).getText().toString());
        TextView tvUrl = web.findViewById(R.id.tvUrl);
        assertEquals(View.VISIBLE, tvUrl.getVisibility());
        assertEquals(url, tvUrl.getText().toString());
        // a followed link, through either overload: the header shows its host and address
        String link = "https://shop.club.example/maglie";
        // WebResourceRequest is an interface, so a proxy answers getUrl with the link and returns
        // null for any other call. Both overloads must update the header: the title becomes the
        // link's host and the address line shows the full URL.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(link) : null));
        assertEquals("shop.club.example", ((TextView) web.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(link, tvUrl.getText().toString());
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://store.club.example/");
        assertEquals("store.club.example", ((TextView) web.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("https://store.club.example/", tvUrl.getText().toString());
        // In page mode Share starts no activity, and Close finishes the screen.
        web.findViewById(R.id.ivShare).performClick();
        assertEquals(null, shadowOf(web).getNextStartedActivity());
        web.findViewById(R.id.ivClose).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void fileModeShowsThePdfInTheViewerAndSharesIt() throws Exception {
        // As the platform does for an app that targets API 24 or later: a file:// URI handed to another app throws.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        // A small PDF file in the cache directory. It only has to exist and have a length for the
        // later size check.
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "regolamento.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        }
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, open(pdf.getPath(), "Regolamento", true)).setup();
        WebActivity web = controller.get();
        String loaded = shadowOf((WebView) web.findViewById(R.id.wvExternalPage)).getLastLoadedUrl();
        assertEquals("file:///android_asset/web/viewer.html?file=file:///" + pdf.getPath() + "#zoom=page-width", loaded);
        try (InputStream viewer = web.getAssets().open("web/viewer.html")) {
            assertTrue(new String(viewer.readAllBytes(), StandardCharsets.UTF_8).contains("get(\"file\")"));
        }
        // PDF.js, which viewer.html loads, lies beside it (the build puts it there from the pdfjs-dist webjar).
        assertTrue(Arrays.asList(web.getAssets().list("web")).containsAll(Arrays.asList("viewer.html", "pdf.min.js", "pdf.worker.min.js")));
        // File mode hides Back with INVISIBLE, which keeps its space in the header, and hides the
        // address line entirely with GONE.
        assertEquals(View.INVISIBLE, web.findViewById(R.id.ivGoBack).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.tvUrl).getVisibility());

        web.findViewById(R.id.ivShare).performClick();
        // Share wraps a SEND intent in a chooser. Its stream must be a content URI under the app's
        // provider authority, because a file URI would throw under the exposure check enabled
        // above. The query checks that the provider serves the file's name and size.
        Intent chooser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("it.ralsalor.cesenafc.provider", stream.getAuthority());
        try (Cursor c = web.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("regolamento.pdf", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(pdf.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }

        // A rotation recreates the screen, which shows the same file; leaving deletes it, and a
        // file no longer there is shared as its path.
        controller.recreate();
        assertTrue(pdf.exists());
        controller.pause().stop().destroy();
        assertFalse(pdf.exists());
        WebActivity again = Robolectric.buildActivity(WebActivity.class, open(pdf.getPath(), "Regolamento", true)).setup().get();
        again.findViewById(R.id.ivShare).performClick();
        send = shadowOf(again).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals(pdf.getPath(), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
