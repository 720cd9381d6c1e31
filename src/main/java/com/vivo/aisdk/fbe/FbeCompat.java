package com.vivo.aisdk.fbe;

import android.content.Context;
import android.os.UserManager;

import com.vivo.aisdk.SdkGlobalHolder;

/**
 * The context the SDK works with: while the user is locked, only device-protected storage can be
 * read, so the device-protected context is used then.
 */
public final class FbeCompat {

    private FbeCompat() {
    }

    public static Context getGlobalContext() {
        Context context = SdkGlobalHolder.getInstance().getContext();
        UserManager userManager = context.getSystemService(UserManager.class);
        if (userManager != null && !userManager.isUserUnlocked()) {
            return context.createDeviceProtectedStorageContext();
        }
        return context;
    }
}
