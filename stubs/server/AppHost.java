// The start, playing the Android host for a local run: starts the stand-in server (StubServer) on
// loopback, then launches the app under Robolectric as a device would (ZApplication, then
// BrowserActivity created, started and resumed), runs the main looper for some seconds, prints
// what the screen holds, and stops.

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyrifen.adsdk.utils.StorageUtil;
import com.cyrifen.adsdk.view.AppEntranceView;
import com.fenrato.BrowserActivity;
import com.fenrato.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private static final int SECONDS = 10;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = StubServer.start(port);
        System.setProperty("api.server", "http://127.0.0.1:" + port);
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        server.stop(0);
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws InterruptedException {
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        BrowserActivity activity = controller.get();
        // On a device the main looper runs by itself. Here it advances only when idled, so each
        // 100 ms of real sleep for background threads is followed by 100 ms of looper time, ten
        // seconds in all.
        for (int i = 0; i < SECONDS * 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        WebView webView = activity.findViewById(R.id.webView);
        ImageView banner = (ImageView) ((RelativeLayout) activity.findViewById(R.id.ads_view_banner_layout)).getChildAt(0);
        Dialog popup = ShadowDialog.getLatestDialog();
        System.out.println("==== screen after " + SECONDS + " s");
        System.out.println("WebView URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("banner shown: " + (banner.getVisibility() == View.VISIBLE && banner.getDrawable() != null)
                + ", file " + shownFile(banner));
        System.out.println("popup dialog up: " + (popup != null && popup.isShowing()));
        System.out.println("games entrance there: " + hasEntrance((ViewGroup) activity.findViewById(android.R.id.content)));
        controller.pause().stop().destroy();
    }

    /** The cached picture whose pixels the ImageView shows. */
    private static String shownFile(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return null;
        }
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        for (File file : new File(StorageUtil.getCacheDir()).listFiles()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null && bitmap.sameAs(shown)) {
                return file.getName();
            }
        }
        return null;
    }

    private static boolean hasEntrance(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof AppEntranceView) {
                return true;
            }
        }
        return false;
    }
}
