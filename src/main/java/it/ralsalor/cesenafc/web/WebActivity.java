/*
 * Shows either a web page or a local file in a full-screen window with no title bar, and the
 * window can be dragged down to dismiss it. onCreate reads the address, title and file flag from
 * the launching intent. It loads the page directly, or loads the file through a viewer page
 * bundled in the assets, and then wires the header buttons. The WebViewClient keeps followed links
 * inside this view and updates the header. onTouch drags the main layout downward and closes the
 * activity once it has moved far enough, otherwise it animates the layout back.
 */
package it.ralsalor.cesenafc.web;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.GothamRegularTextView;
import it.ralsalor.cesenafc.utils.Utilities;

import java.io.File;

/**
 * Registers itself as the touch listener of rlMainLayout, so the drag state lives in the fields
 * below and persists between touch events.
 */
public class WebActivity extends AppCompatActivity implements View.OnTouchListener {

    private static final String TAG = "WebActivity";
    private Bundle bundle;
    private ImageView ivClose,
            ivGoBack,
            ivGoForward,
            ivShare;
    private RelativeLayout rlMainLayout;
    private GothamBoldTextView tvTitle;
    private GothamRegularTextView tvUrl;
    private WebView wvExternalView;
    /**
     * Holds either a web address or, when isFileToShow is true, a local file path; loading,
     * sharing and onDestroy all use it.
     */
    private String url;
    private String title;
    private boolean isFileToShow;
    /**
     * All three are set on ACTION_DOWN and read on ACTION_MOVE. They hold the last raw finger Y,
     * the layout's Y at touch-down and the layout's height at touch-down.
     */
    private int previousFingerPosition = 0,
            baseLayoutPosition = 0,
            defaultViewHeight;

    /**
     * isClosing turns true when a close animation starts, and nothing resets it. After that,
     * touches neither move the layout nor snap it back.
     */
    private boolean isClosing = false,
            isScrollingUp = false,
            isScrollingDown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView adds content, so this call
        // must stay above it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The window gets a transparent background and a height of the display minus the status
        // bar. For example, a 1080x1920 display with a 63px status bar gives a 1080x1857 window.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setLayout(size.x, size.y - Utilities.getStatusBarHeight(this));

        ivClose = findViewById(R.id.ivClose);
        ivGoBack = findViewById(R.id.ivGoBack);
        ivGoForward = findViewById(R.id.ivGoForward);
        ivShare = findViewById(R.id.ivShare);
        rlMainLayout = findViewById(R.id.rlMainLayout);
        tvTitle = findViewById(R.id.tvTitle);
        tvUrl = findViewById(R.id.tvUrl);
        wvExternalView = findViewById(R.id.wvExternalPage);
        // The WebView does not fetch downloads itself; it hands the download address to whichever
        // app handles ACTION_VIEW.
        wvExternalView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        rlMainLayout.setOnTouchListener(this);

        ivClose.getDrawable().setColorFilter(ContextCompat.getColor(WebActivity.this, R.color.mine_shaft), PorterDuff.Mode.SRC_IN);
        // Back and forward start grey because a fresh view has no history.
        // _setArrowNavigationStyle darkens each arrow once its direction becomes possible.
        ivGoBack.getDrawable().setColorFilter(ContextCompat.getColor(WebActivity.this, R.color.silver), PorterDuff.Mode.SRC_ATOP);
        ivGoForward.getDrawable().setColorFilter(ContextCompat.getColor(WebActivity.this, R.color.silver), PorterDuff.Mode.SRC_ATOP);
        ivShare.getDrawable().setColorFilter(ContextCompat.getColor(WebActivity.this, R.color.mine_shaft), PorterDuff.Mode.SRC_IN);

        // The caller supplies these extras. A missing string comes back as null, which the title
        // and url checks below handle, and a missing flag reads as false.
        bundle = getIntent().getExtras();
        url = bundle.getString("webURL");
        title = bundle.getString("webTitle");
        isFileToShow = bundle.getBoolean("webIsFileToShow");

        Utilities.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mine_shaft));

        wvExternalView.getSettings().setLoadsImagesAutomatically(true);
        wvExternalView.getSettings().setJavaScriptEnabled(true);
        // File access from file URLs is turned on only in file mode, so that the asset viewer page
        // can open the file named in its query string.
        wvExternalView.getSettings().setAllowFileAccessFromFileURLs(isFileToShow);
        wvExternalView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        wvExternalView.getSettings().setBuiltInZoomControls(true);
        wvExternalView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        wvExternalView.setWebChromeClient(new WebChromeClient());
        if (isFileToShow) wvExternalView.loadUrl("file:///android_asset/web/viewer.html?file=file:///" + url + "#zoom=page-width");
        else wvExternalView.loadUrl(url);

        // File mode has no history to move through. The arrows are made INVISIBLE, so they keep
        // their space, and the title is centred and shrunk because no address line is shown under
        // it.
        if (isFileToShow) {
            ivGoBack.setVisibility(View.INVISIBLE);
            ivGoForward.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();
            llp.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sizeSM));
        }

        if (title != null) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        } else tvTitle.setVisibility(View.GONE);

        // In file mode a non-null url leaves tvUrl as the layout defines it. A null url hides the
        // line whatever the mode.
        if (url != null) {
            if (!isFileToShow) {
                tvUrl.setVisibility(View.VISIBLE);
                tvUrl.setText(url);
            }
        } else tvUrl.setVisibility(View.GONE);

        // Below API 26 the activity is locked to portrait; from API 26 on, the orientation is left
        // to the manifest and the system.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        wvExternalView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Recolours the arrows after each load, because the back and forward history may
                // have changed.
                _setArrowNavigationStyle();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading here keeps every link inside this WebView. The
                // header shows the host and address of the link that was followed.
                view.loadUrl(url);
                tvTitle.setText(Utilities.getHostFromUrl(url));
                tvUrl.setText(url);
                return true;
            }

            // API 24 and later call this request-based overload instead of the string one. It does
            // the same thing: it loads the link here and shows its host and address.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                tvTitle.setText(Utilities.getHostFromUrl(request.getUrl().toString()));
                tvUrl.setText(request.getUrl().toString());
                return true;
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // overridePendingTransition comes right after finish so that the closing window
                // leaves with the from_top_to_bottom animation. The 0 gives the activity
                // underneath no enter animation.
                finish();
                overridePendingTransition(0, R.anim.from_top_to_bottom);
            }
        });

        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doShare();
            }
        });

        ivGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrows are recoloured at once, and onPageFinished recolours them again once
                // the page has loaded.
                if (wvExternalView.canGoBack()) wvExternalView.goBack();
                _setArrowNavigationStyle();
            }
        });

        ivGoForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wvExternalView.canGoForward()) wvExternalView.goForward();
                _setArrowNavigationStyle();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The url is passed to deleteLocalFile on every destroy but a recreation (a rotation, which
        // shows the same url again), whether or not it is a local file, and the result is logged.
        if (!isChangingConfigurations()) Log.i(TAG, "OnDestroy.WebActivity" + Utilities.deleteLocalFile(url));
    }

    /**
     * Does something only in file mode; for a web page a tap on share has no effect. An existing
     * file is shared as a PDF through a FileProvider content URI whose authority is the package
     * name plus ".provider". If the path no longer exists, the path string is shared as plain text
     * instead.
     */
    public void doShare() {
        if (isFileToShow) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            File file = new File(url);
            if (file.exists()) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", file));
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_file));
                shareIntent.setType("application/pdf");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_file));
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_file)));
            } else {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
            }
        }
    }

    private void _setArrowNavigationStyle() {
        // Each arrow is dark while the WebView has history in that direction and grey otherwise.
        ivGoBack.getDrawable().setColorFilter(ContextCompat.getColor(this, wvExternalView.canGoBack() ? R.color.mine_shaft : R.color.silver), PorterDuff.Mode.SRC_ATOP);
        ivGoForward.getDrawable().setColorFilter(ContextCompat.getColor(this, wvExternalView.canGoForward() ? R.color.mine_shaft : R.color.silver), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Raw Y is measured on the screen, so it stays steady while the layout under the finger
        // moves. A view-relative Y would shift with the layout it is dragging.
        final int Y = (int) event.getRawY();
        // Masking strips the pointer-index bits, so multi-touch variants of the actions still
        // match these cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // These snapshots taken at touch-down are the reference values for the close
                // threshold and for the finger deltas.
                defaultViewHeight = rlMainLayout.getHeight();
                previousFingerPosition = Y;
                baseLayoutPosition = (int) rlMainLayout.getY();
                break;
            default:
                // any other action than down or move brings the layout back into place
                if (!isClosing) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    // Always animates back to 50dp from the view's top margin, not from the Y the
                    // drag left it at. The view here is rlMainLayout, since that is the only view
                    // this listener is attached to.
                    ObjectAnimator animation = ObjectAnimator.ofFloat(rlMainLayout,
                            "y", layoutParams.topMargin, Utilities.convertDpToPixel(50));
                    animation.setDuration(300);
                    animation.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    animation.start();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isClosing) {
                    int currentYPosition = (int) rlMainLayout.getY();

                    // Only downward or zero finger movement moves the layout. Upward movement just
                    // updates previousFingerPosition, so the layout is never dragged above where
                    // it started.
                    if (previousFingerPosition <= Y) {
                        if (!isScrollingDown) {
                            isScrollingDown = true;
                        }

                        // Closes once the layout has moved more than 80% of its height from its
                        // touch-down Y. For example, a height of 1500 gives a threshold of 1500 /
                        // 1.25 = 1200px. The distance is measured before this event's delta is
                        // applied.
                        if (Math.abs(baseLayoutPosition - currentYPosition) > defaultViewHeight / 1.25) {
                            closeDownAndDismissDialog(currentYPosition);
                            return true;
                        }

                        // Moves the layout by the finger's delta; a finger going from 400 to 430
                        // moves it 30px down.
                        rlMainLayout.setY((rlMainLayout.getY() + (Y - previousFingerPosition)));
                        rlMainLayout.requestLayout();
                    }

                    previousFingerPosition = Y;
                }
                break;
        }
        // Consuming every event keeps the MOVE and UP events of this gesture coming to this
        // listener.
        return true;
    }

    /**
     * Sets isClosing before animating, so that onTouch stops reacting. It slides the layout from
     * currentPosition to minus its own height, fully above the top edge, over 300ms and then
     * finishes the activity.
     */
    public void closeUpAndDismissDialog(int currentPosition) {
        isClosing = true;
        ObjectAnimator positionAnimator = ObjectAnimator.ofFloat(rlMainLayout,
                "y", currentPosition, -rlMainLayout.getHeight());

        positionAnimator.setDuration(300);
        positionAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
                overridePendingTransition(0, R.anim.from_top_to_bottom);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        positionAnimator.start();
    }

    /**
     * Works like closeUpAndDismissDialog, but the target is screen height plus layout height, well
     * below the bottom edge. For example, a 1920px screen and a 1500px layout give a target of
     * 3420.
     */
    public void closeDownAndDismissDialog(int currentPosition) {
        isClosing = true;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenHeight = size.y;
        ObjectAnimator positionAnimator = ObjectAnimator.ofFloat(rlMainLayout,
                "y", currentPosition, screenHeight + rlMainLayout.getHeight());

        positionAnimator.setDuration(300);
        positionAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Finishes only after the slide ends, so the layout is off screen before the
                // window's own exit transition runs.
                finish();
                overridePendingTransition(0, R.anim.from_top_to_bottom);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        positionAnimator.start();
    }
}
