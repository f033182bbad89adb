/*
 * Runs the app as a device launch would. It finds the activity that answers MAIN/LAUNCHER in this
 * package, takes it through its whole start-up, and prints the visible texts of its window. If the
 * signup property is set and the first screen is the start screen, it signs up with the given
 * email and password and prints the screen that opens. Texts are gathered by a depth-first walk
 * over the view tree.
 */
package com.quamedor.onedollar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quamedor.onedollar.activities.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's runner (README): Robolectric is the Android host. It starts the activity that
 * the manifest names as launcher, against stubs/server, and prints what its screen shows. With
 * -Dsignup=email,password it then signs that user up there and prints the screen that opens.
 */
public class Launcher extends AppTestBase {

    @Test
    public void run() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match; if the manifest names no launcher activity, get(0) throws.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Activity first = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        print(first);
        String signup = System.getProperty("signup");
        if (signup != null && first instanceof StartActivity) {
            // Expects email,password; a value without a comma makes account[1] throw.
            String[] account = signup.split(",");
            Intent next = submit((StartActivity) first, account[0], account[1], R.id.btn_sign_up);
            // A sign-up that starts no screen leaves next null, and this line then throws.
            Activity home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // About 3 s in all: 150 idles of the main looper, 20 ms apart.
            for (int i = 0; i < 150; i++) { // the home screen's calls to the server answer meanwhile
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            print(home);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        System.out.print(texts(activity.getWindow().getDecorView(), new StringBuilder()));
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        // Views that are hidden or gone are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty field prints its hint in brackets: a field hinted Password prints
            // [Password].
            if (text.length() == 0 && view instanceof EditText) {
                text = "[" + ((EditText) view).getHint() + "]";
            }
            // Blank texts print nothing, and line breaks become spaces so that each text stays on
            // one line.
            if (text != null && text.toString().trim().length() > 0) {
                out.append("  ").append(text.toString().trim().replace('\n', ' ')).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
