package com.cynelor.lagust12offline;

import android.os.Environment;

final class StorageFlags {

    private StorageFlags() {
    }

    /**
     * @return true if external storage is mounted for writing
     */
    static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
