package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class Md5 {
    private Md5() {
    }

    static byte[] digest(InputStream input) throws IOException {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("MD5 not available");
        }
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            md5.update(buffer, 0, count);
        }
        return md5.digest();
    }

    static boolean matches(byte[] actual, byte[] expected) {
        return MessageDigest.isEqual(actual, expected);
    }
}
