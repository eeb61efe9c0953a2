package io.pelronia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.pelronia.android.ui.activity.LoginActivity;
import io.pelronia.android.ui.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, not a test of its own (see README): runs SplashActivity in Robolectric with
 * the API stand-in, starts each activity that the app asks for, as Android would, and prints what
 * each screen shows once it settles. With -Demail=... -Dpassword=..., it types them on the login
 * screen and taps Sign in, as a user would.
 */
public class AppLauncher extends AppTestBase {
    @Test
    public void start() throws Exception {
        String email = System.getProperty("email");
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        while (true) {
            Intent next = nextStarted(screen);
            if (next != null) {
                Class<? extends Activity> type =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
                continue;
            }
            System.out.println("== " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView());
            }
            if (!(screen instanceof LoginActivity) || email == null) {
                return;
            }
            signIn(screen, email, System.getProperty("password", ""));
            email = null;
        }
    }

    /** The next activity that the screen asks for, or null when none is asked for in 5 s. */
    private static Intent nextStarted(Activity screen) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null, 5000);
        return next[0];
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println("  field " + field.getHint() + ": " + field.getText());
        } else if (view instanceof Button) {
            System.out.println("  [" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
