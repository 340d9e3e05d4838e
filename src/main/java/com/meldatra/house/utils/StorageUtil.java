/*
 * Helpers that check whether external storage is mounted and whether it has more than a given
 * number of bytes free.
 */
package com.meldatra.house.utils;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public final class StorageUtil {

    private StorageUtil() {
    }

    /**
     * 检查SD卡是否存在
     */
    public static boolean isExternalStorageAvailable() {
        // Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    /**
     * SD卡是否可用，并且需要剩余空间需要大于多少
     */
    public static boolean isExternalStorageAvailable(long needSize) {
        boolean result = false;

        if (isExternalStorageAvailable()) {
            File sdcardDir = Environment.getExternalStorageDirectory();

            StatFs sf = new StatFs(sdcardDir.getPath());
            long availableSize;
            // From API 18 the byte count comes directly from getAvailableBytes. Older APIs
            // multiply block size by free blocks, with the long cast keeping e.g. 4096 × 1,000,000
            // = 4,096,000,000 from overflowing int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                availableSize = sf.getAvailableBytes();
            } else {
                availableSize = (long) sf.getBlockSize() * sf.getAvailableBlocks();
            }

            // The free space must exceed needSize; an exactly equal amount returns false.
            if(availableSize > needSize){
                result = true;
            }
        }

        return result;
    }
}
