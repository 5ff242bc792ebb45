/*
 * Stand-in for the maker's base SDK (cn.com.broadlink.base), which can't be had: only what this
 * library calls.
 */
package cn.com.broadlink.base;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class BLCommonTools {

    private static final Logger LOG = Logger.getLogger("BLSWebSocket");

    public static void debug(String msg) {
        LOG.fine(msg);
    }

    public static void error(String msg) {
        LOG.warning(msg);
    }

    /**
     * The device's language, as "en-us".
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        return (locale.getLanguage() + "-" + locale.getCountry()).toLowerCase(Locale.ROOT);
    }

    /**
     * MD5 of the UTF-8 bytes, as lowercase hex.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hex text, as "0aff", to its bytes.
     */
    public static byte[] parseStringToByte(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * AES of the UTF-8 text with the key, zero-filled to whole 16-byte blocks; null when the key
     * is not a valid AES key.
     */
    public static byte[] aesNoPadding(byte[] key, String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        data = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            error("aes failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Unzips the archive's files, one after another, into the file at the given path.
     */
    public static void upZipFile(File zipFile, String unZipPathFile) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile); OutputStream out = new FileOutputStream(unZipPathFile)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                if (entry.isDirectory()) {
                    continue;
                }
                out.write(read(zip.getInputStream(entry)));
            }
        }
    }

    /**
     * All the stream's bytes; the stream is closed.
     */
    static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }
}
