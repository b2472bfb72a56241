/*
 * Locates the SDK's downloaded assets: they live under the app's writable root, images in its snd
 * folder.
 */
package com.netease.bugo.sdk.bundle;

import com.netease.bugo.sdk.util.FileUtils;

public class AssetsManager {

    private static AssetsManager instance;

    public static synchronized AssetsManager getInstance() {
        if (instance == null) {
            instance = new AssetsManager();
        }
        return instance;
    }

    public String getRootPath() {
        return FileUtils.getAppWritableRootPath();
    }
}
