/*
 * Asks the activity about each permission and returns those not granted, in input order; an empty
 * list means all are held, and a duplicate input appears twice.
 */
package app.ui;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds which of the asked permissions the app does not hold yet.
 */
public class PermissionChecker {
    public static List<String> missingPermissions(String[] permissions, Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        return missing;
    }
}
