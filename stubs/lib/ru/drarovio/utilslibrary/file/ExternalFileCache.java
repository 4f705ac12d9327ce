/*
 * Stand-in for file.ExternalFileCache of the maker's own library ru.drarovio.utilslibrary, which no
 * registry serves: only the members the app calls, written from its callers.
 */
package ru.drarovio.utilslibrary.file;

import android.content.Context;

import java.io.File;

public class ExternalFileCache {
    private final File dir;

    /** A folder of the app's cache storage (external when there is one), created if missing. */
    public ExternalFileCache(Context context, String folder) {
        File cache = context.getExternalCacheDir();
        dir = new File(cache != null ? cache : context.getCacheDir(), folder);
        dir.mkdirs();
    }

    public File getFile(String name) {
        return new File(dir, name);
    }
}
