/*
 * Tests of the login screen against the local ApiServer. They cover the form checks that stop a
 * request, the account shown after login, the saved credentials that fill in the next login
 * screen, and a refused login whose server message appears in a dialog once the client's retries
 * end. One test wraps the HTTP client to count the login posts.
 */
package io.pelronia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import io.pelronia.android.api.ApiClient;
import io.pelronia.android.ui.activity.LoginActivity;
import io.pelronia.android.ui.activity.VpnActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTestBase {
    /**
     * Returns null when the field has no error.
     */
    private static String errorOf(LoginActivity login, int field) {
        CharSequence error = ((EditText) login.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void formChecksShowErrorsAndSendNothing() {
        // An empty email is flagged as required on the email field.
        LoginActivity empty = submit("", PASSWORD);
        assertEquals(empty.getString(R.string.error_field_required), errorOf(empty, R.id.email));

        // A malformed email is flagged as invalid, and the password check is not reached.
        LoginActivity malformed = submit("alice@", PASSWORD);
        assertEquals(malformed.getString(R.string.error_invalid_email), errorOf(malformed, R.id.email));

        // A four-character password with a valid email is flagged on the password field only.
        LoginActivity shortPassword = submit(EMAIL, "abcd");
        assertEquals(shortPassword.getString(R.string.error_invalid_password), errorOf(shortPassword, R.id.password));
        assertNull(errorOf(shortPassword, R.id.email));

        // Nothing was sent: no progress dialog, no next screen.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(shortPassword).getNextStartedActivity());
    }

    @Test
    public void loginShowsAccountAndIsPrefilledNextTime() {
        VpnActivity vpn = login().get();
        assertEquals(EMAIL, ((TextView) vpn.findViewById(R.id.info_email_textview)).getText().toString());
        assertEquals("Premium", ((TextView) vpn.findViewById(R.id.info_type_textview)).getText().toString());

        // Clearing the logged user keeps the saved credentials, and the new login screen reads
        // them back into its fields.
        ApiClient.getInstance().clearLoggedUser();
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(EMAIL, ((EditText) next.findViewById(R.id.email)).getText().toString());
        assertEquals(PASSWORD, ((EditText) next.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void refusedLoginShowsServerMessage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        int[] tries = new int[1];
        // This subclass counts each login post and passes it on unchanged.
        swapHttpClient(new AsyncHttpClient() {
            @Override
            public RequestHandle post(String url, RequestParams params, ResponseHandlerInterface handler) {
                tries[0]++;
                return super.post(url, params, handler);
            }
        });
        // Each login gets its seven tries, a later one too.
        for (int round = 1; round <= 2; round++) {
            signIn(login, EMAIL, "wrong-password");
            // The wait ends only on a dialog that is showing and titled as a login failure, so a
            // progress dialog does not count.
            waitFor("the failure dialog", () -> {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing()
                        && login.getString(R.string.login_failure).equals(shadowOf(dialog).getTitle().toString());
            });
            assertEquals("Wrong email or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Round 1 expects 7 posts and round 2 expects 14 in total; a retry count carried over
            // between logins would give fewer in round 2.
            assertEquals(7 * round, tries[0]);
            // Dismissing makes the next round wait for a dialog that is showing again, not the one
            // already shown.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // A refused login leaves the user on the login screen.
        assertFalse(login.isFinishing());
    }
}
