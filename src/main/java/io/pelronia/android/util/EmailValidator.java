/*
 * Checks a string against Android's built-in email address pattern; null is never valid.
 */
package io.pelronia.android.util;

import android.util.Patterns;

public class EmailValidator {
    public static boolean isValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
