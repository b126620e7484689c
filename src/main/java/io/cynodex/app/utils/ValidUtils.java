/*
 * Checks that text is non-empty and matches Android's built-in email address pattern.
 */
package io.cynodex.app.utils;

import android.text.TextUtils;
import android.util.Patterns;

public class ValidUtils {

    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
