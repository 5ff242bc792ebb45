/*
 * Stand-in for the maker's base SDK (cn.com.broadlink.base), which can't be had: only what this
 * library calls.
 */
package cn.com.broadlink.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class BLFileUtils {

    /**
     * Writes the bytes over the file; false when it can't be written.
     */
    public static boolean saveBytesToFile(byte[] data, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            BLCommonTools.error("save " + file + " failed: " + e.getMessage());
            return false;
        }
    }
}
