package su.beltavo.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric as Android would and prints what its screen shows:
 * mvn test -Dtest=Start [-Dlink=https://beltavo.su:8443/t/<token>]. The link becomes a VIEW
 * intent resolved through the manifest; with none, the launcher intent. The tests open the app
 * the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String link = System.getProperty("link", "");
        Activity a = open(link.isEmpty() ? launcher() : view(link)).get();
        System.out.println("\n" + a.getClass().getSimpleName() + ":\n" + screen(a, null));
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("su.beltavo.driver");
    }

    static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** Resolves the intent through the manifest and starts the activity that takes it. */
    static ActivityController<? extends Activity> open(Intent i) throws Exception {
        ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
        if (r == null) throw new AssertionError("no activity takes " + i);
        i.setClassName(r.activityInfo.packageName, r.activityInfo.name);
        return Robolectric.buildActivity(Class.forName(r.activityInfo.name).asSubclass(Activity.class), i)
                .setup();
    }

    /**
     * Runs the main looper until the screen shows the text given, or, with null, until it stays
     * the same for a second; 20 s at the most. Returns the screen: texts, [buttons], (hints).
     */
    static String screen(Activity a, String until) throws InterruptedException {
        String last = null;
        int same = 0;
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            String s = text(a.getWindow().getDecorView());
            if (until != null ? s.contains(until) : s.equals(last) && ++same >= 10) return s;
            if (!s.equals(last)) same = 0;
            last = s;
            Thread.sleep(100);
        }
        return last;
    }

    private static String text(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof Button) b.append('[').append(((Button) v).getText()).append("]\n");
        else if (v instanceof EditText) b.append(((EditText) v).getText()).append(" (")
                .append(((EditText) v).getHint()).append(")\n");
        else if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        else if (v instanceof WebView) b.append("page ").append(((WebView) v).getUrl()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** The Button that shows this text. */
    static Button button(Activity a, String label) {
        return (Button) find(a.getWindow().getDecorView(),
                v -> v instanceof Button && label.contentEquals(((Button) v).getText()));
    }

    /** The screen's input field. */
    static EditText field(Activity a) {
        return (EditText) find(a.getWindow().getDecorView(), v -> v instanceof EditText);
    }

    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        return null;
    }
}
