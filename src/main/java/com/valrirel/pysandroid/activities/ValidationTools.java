package com.valrirel.pysandroid.activities;

import android.util.Patterns;

/**
 * Checks shared by the sign-up and log-in forms.
 */
public class ValidationTools {

    public static boolean invalidEmail(String email) {
        return !Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // A password may not hold spaces
    public static boolean invalidPassword(String password) {
        return !password.matches("\\S+");
    }
}
