/*
 * Derives RC4 keys for the standard security handler from MD5 hashes and encrypts or decrypts data
 * per object. One constructor makes a fresh key and fills an /Encrypt dictionary for writing. The
 * other reads /O, /U, /P and the file ID, computes the key for the empty user password and checks
 * it against /U. Both keep the file key, and encrypt derives each object's key from it by
 * appending the object number and generation and hashing. pad, fileKey, rehash, rounds and
 * userHash are shared steps whose extra MD5 and RC4 passes apply from revision 3 up.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.parser.obj.PdfDictionaryBase;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfString;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The standard security handler with RC4: revision 2 (40 bits) and revision 3 (128 bits).
 */
public class PdfEncryption {

    /**
     * StandardEncryptor is its only implementation shown. The store and the lexer call encrypt to
     * decrypt streams and strings.
     */
    public interface Encryptor {

        /**
         * RC4 with the key of object (number, generation); the same call decrypts.
         */
        byte[] encrypt(byte[] data, int number, int generation);

        /**
         * The /Encrypt dictionary, itself never encrypted.
         */
        PdfDictionaryBase getDictionary();
    }

    /**
     * A 32-byte padding that pad appends to short passwords; userHash and the reading constructor
     * also use it directly.
     */
    private static final byte[] PAD = {
            (byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41,
            (byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, (byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08,
            (byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6, (byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80,
            (byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A};

    public static class StandardEncryptor implements Encryptor {

        private final PdfDictionaryBase dictionary;
        /**
         * The file key of n bytes: 5 for revision 2, keyBits / 8 for revision 3. Every per-object
         * key is derived from it.
         */
        private final byte[] key;

        /**
         * Fills encryptDict for writing. revision is the /V value: 1 for 40 bits (/R 2), 2 for
         * 128 bits (/R 3). A null user password is the empty one; the owner password is random.
         * permissions -1 allows everything; the reserved bits are forced on.
         */
        public StandardEncryptor(PdfDictionaryBase encryptDict, byte[] fileId, String userPassword, int permissions,
                                 int revision, int keyBits) {
            dictionary = encryptDict;
            // A revision argument of 2 or more selects /R 3, anything lower selects /R 2. For
            // example, revision 2 with keyBits 128 gives n = 16, while revision 1 gives n = 5
            // whatever keyBits is.
            int r = revision >= 2 ? 3 : 2;
            int n = r == 3 ? keyBits / 8 : 5;
            // Keeps only the permission bits the revision may clear and sets all others. For
            // example, permissions -1 gives 0xFFFFFFFC, that is -4, for both revisions.
            int p = r == 3 ? (permissions & 0xF3C) | 0xFFFFF0C0 : (permissions & 0x3C) | 0xFFFFFFC0;
            byte[] owner = new byte[32];
            // The owner password is 32 random bytes held only in this local array.
            new SecureRandom().nextBytes(owner);
            byte[] user = pad(userPassword);

            // /O is the padded user password encrypted with a key made from the MD5 of the owner
            // bytes, rehashed and cut to n bytes.
            byte[] o = rounds(rehash(md5(owner), r, n), user, r);
            // The file key hashes /O and /P, so both must be final before this call; that is why o
            // is computed first.
            key = fileKey(user, o, p, fileId, r, n);
            // For revision 3 userHash gives 16 bytes, and copyOf pads /U with zeros to 32. For
            // revision 2 it already has 32 bytes.
            byte[] u = Arrays.copyOf(userHash(key, fileId, r), 32);

            encryptDict.put("Filter", new PdfName("Standard"));
            encryptDict.put("V", new PdfInteger(revision >= 2 ? 2 : 1));
            encryptDict.put("R", new PdfInteger(r));
            encryptDict.put("Length", new PdfInteger(n * 8));
            encryptDict.put("O", new PdfString(o, true));
            encryptDict.put("U", new PdfString(u, true));
            encryptDict.put("P", new PdfInteger(p));
        }

        /**
         * Opens an existing /Encrypt dictionary with the empty user password.
         */
        public StandardEncryptor(PdfDictionaryBase encryptDict, byte[] fileId) throws PdfParseException {
            dictionary = encryptDict;
            PdfObject filter = encryptDict.get("Filter");
            int v = ObjectStore.intOf(encryptDict.get("V"), 0);
            // A missing /R counts as 2, and a missing /V as 0, which the check below rejects.
            int r = ObjectStore.intOf(encryptDict.get("R"), 2);
            if (filter == null || !"/Standard".equals(filter.toString()) || v < 1 || v > 2
                    || !(encryptDict.get("O") instanceof PdfString) || !(encryptDict.get("U") instanceof PdfString)) {
                throw new PdfFatalException("Unsupported encryption");
            }
            // Key length in bytes: /Length divided by 8 from revision 3 up (40 bits, so 5 bytes,
            // when absent), and always 5 for revision 2.
            int n = r >= 3 ? ObjectStore.intOf(encryptDict.get("Length"), 40) / 8 : 5;
            byte[] o = ((PdfString) encryptDict.get("O")).getBytes();
            byte[] u = ((PdfString) encryptDict.get("U")).getBytes();
            // Only the empty user password is tried, since PAD is what pad returns for an empty
            // password. A missing /P counts as -1.
            key = fileKey(PAD, o, ObjectStore.intOf(encryptDict.get("P"), -1), fileId, r, n);
            byte[] check = userHash(key, fileId, r);
            // For revision 3 only the first 16 bytes of /U are compared, because the rest is
            // padding; revision 2 compares all 32.
            int len = r >= 3 ? 16 : 32;
            if (u.length < len || !Arrays.equals(Arrays.copyOf(check, len), Arrays.copyOf(u, len))) {
                throw new PdfFatalException("The document needs a password");
            }
        }

        public PdfDictionaryBase getDictionary() {
            return dictionary;
        }

        public byte[] encrypt(byte[] data, int number, int generation) {
            // The object key input is the file key plus the low three bytes of number and the low
            // two of generation, low byte first. For example, object 300 adds 0x2C, 0x01, 0x00.
            byte[] k = Arrays.copyOf(key, key.length + 5);
            k[key.length] = (byte) number;
            k[key.length + 1] = (byte) (number >> 8);
            k[key.length + 2] = (byte) (number >> 16);
            k[key.length + 3] = (byte) generation;
            k[key.length + 4] = (byte) (generation >> 8);
            // The digest is cut to the key length plus 5, at most 16 bytes: a 5-byte file key
            // gives a 10-byte RC4 key, and a 16-byte key gives 16.
            return rc4(Arrays.copyOf(md5(k), Math.min(key.length + 5, 16)), data);
        }
    }

    private static byte[] pad(String password) {
        // A null password acts as the empty one; each character becomes one ISO-8859-1 byte.
        byte[] pw = password == null ? new byte[0] : password.getBytes(StandardCharsets.ISO_8859_1);
        byte[] r = new byte[32];
        int n = Math.min(pw.length, 32);
        System.arraycopy(pw, 0, r, 0, n);
        // Fills the rest with the start of PAD. A password of 32 bytes or more is cut to 32 and
        // gets no padding.
        System.arraycopy(PAD, 0, r, n, 32 - n);
        return r;
    }

    private static byte[] fileKey(byte[] user, byte[] o, int p, byte[] fileId, int r, int n) {
        // /P is hashed as four bytes, low byte first; for example, -4 gives FC FF FF FF.
        return rehash(md5(user, o, new byte[]{(byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24)}, fileId), r, n);
    }

    /**
     * The /U value (for revision 3 its first 16 bytes count, padded to 32).
     */
    private static byte[] userHash(byte[] key, byte[] fileId, int r) {
        // Revision 3 runs the twenty RC4 passes over the MD5 of PAD and the file ID. Revision 2
        // encrypts PAD once with the key.
        return r >= 3 ? rounds(key, md5(PAD, fileId), r) : rc4(key, PAD);
    }

    /**
     * The first n bytes of h; for revision 3 after fifty more MD5 passes over them.
     */
    private static byte[] rehash(byte[] h, int r, int n) {
        if (r >= 3) {
            for (int i = 0; i < 50; i++) {
                // Each pass hashes only the first n bytes of the previous digest.
                h = md5(Arrays.copyOf(h, n));
            }
        }
        return Arrays.copyOf(h, n);
    }

    /**
     * RC4 with key, then for revision 3 nineteen more passes with each key byte XORed with 1..19.
     */
    private static byte[] rounds(byte[] key, byte[] data, int r) {
        byte[] out = rc4(key, data);
        if (r >= 3) {
            for (int i = 1; i <= 19; i++) {
                byte[] k = new byte[key.length];
                for (int j = 0; j < k.length; j++) {
                    // Pass i XORs every key byte with i; for example, the key byte 0x10 becomes
                    // 0x13 on pass 3.
                    k[j] = (byte) (key[j] ^ i);
                }
                out = rc4(k, out);
            }
        }
        return out;
    }

    private static byte[] md5(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (byte[] part : parts) {
                // Null parts are skipped, so a null file ID hashes like an empty one.
                if (part != null) {
                    md.update(part);
                }
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the RC4 key schedule, then XORs the data with a fresh keystream, so the same call
     * decrypts. key must not be empty, or i % key.length divides by zero.
     */
    static byte[] rc4(byte[] key, byte[] data) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 255)) & 255;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int k = 0, i = 0, j = 0; k < data.length; k++) {
            i = (i + 1) & 255;
            j = (j + s[i]) & 255;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 255]);
        }
        return out;
    }
}
