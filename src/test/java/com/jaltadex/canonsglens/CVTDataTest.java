/*
 * Writes a data file in memory in the layout CVTData.readFile reads, reads it back and checks the
 * contents list, the indexed page and both support files. read lays out the header with its key,
 * the contents list, the page index and the support-file list, then appends each file's data block
 * and back-patches the offset fields that sizeAndOffset reserved. With ceDisabled 0 the strings
 * and text blocks are encrypted with AES-CBC under the key written into the file, so reading and
 * decryption are checked together.
 */
package com.jaltadex.canonsglens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CVTDataTest {
    private static final byte[] IV = {22, 44, 66, 88, 11, 33, 55, 77, 99, 0, 13, 57, 98, 64, 21, 22};
    private static final String PAGE = "<html><body><h1>Secret page</h1></body></html>";
    private static final String CSS = "h1 { color: red; }";
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private final ArrayList<Integer> offsetFields = new ArrayList<Integer>();
    /**
     * Null means strings are written in clear; read sets it only for encrypted files.
     */
    private Cipher cipher = null;

    /** A string as CVTData reads it: its length, then its bytes, encrypted when cipher is set. */
    private void string(String s) throws Exception {
        // The first length is in characters, the second in stored bytes; encrypted, "Secret" has 6
        // characters but 16 bytes after PKCS7 padding.
        out.writeInt(s.length());
        // doFinal resets the cipher to its initial IV, so every string is encrypted on its own
        // with the same IV.
        byte[] b = cipher == null ? s.getBytes("utf-8") : cipher.doFinal(s.getBytes("utf-8"));
        out.writeInt(b.length);
        out.write(b);
    }

    /** A file entry's size and offset; the offset is filled in once its data is written. */
    private void sizeAndOffset(int size) throws Exception {
        out.writeInt(size);
        // DataOutputStream writes straight through to ByteArrayOutputStream, so bytes.size() is
        // the offset of the placeholder about to be written.
        offsetFields.add(bytes.size());
        out.writeInt(0);
    }

    /** A data file with one TOC entry, one indexed page, and a CSS and a PNG support file. */
    private CVTData read(int ceDisabled, int sentinel) throws Exception {
        byte[] key = new byte[32];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (i * 7 + 1);
        }
        if (ceDisabled == 0) {
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // Only the first 16 of the 32 key bytes written into the header are used, which gives
            // AES-128.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(IV));
        }
        out.writeInt(sentinel);
        out.writeInt(123456);
        out.write(new byte[] {(byte) ceDisabled, 2, 0});
        out.writeInt(0);
        out.write(key);
        out.writeInt(0xDEADBEEF);
        out.writeInt(1);
        string("pages/en_01_secret.html");
        string("Secret (TOC)");
        out.writeInt(1);
        string("Secret");
        string("pages/en_01_secret.html");
        out.writeInt(1);
        out.writeByte(1);
        // Sizes are the plain text lengths, even when the stored bytes are encrypted and longer.
        sizeAndOffset(PAGE.length());
        out.writeInt(0);
        out.writeInt(2);
        string("pages/style.css");
        out.writeByte(0);
        sizeAndOffset(CSS.length());
        string("pages/logo.png");
        out.writeByte(4);
        sizeAndOffset(PNG.length);
        out.writeInt(0xDEADBEEF);

        ArrayList<Integer> offsets = new ArrayList<Integer>();
        // Blocks follow the order of the sizeAndOffset calls, page, CSS, then image, so
        // offsets.get(i) belongs to offsetFields.get(i).
        for (String text : new String[] {PAGE, CSS}) {
            offsets.add(bytes.size());
            out.writeInt(0xABCD);
            string(text);
        }
        offsets.add(bytes.size());
        out.writeInt(0xABCD);
        out.writeInt(PNG.length);
        // The image block is written raw, never through the cipher.
        out.write(PNG);

        ByteBuffer file = ByteBuffer.wrap(bytes.toByteArray());
        for (int i = 0; i < offsets.size(); i++) {
            // ByteBuffer writes big-endian like DataOutputStream, so each patched int reads back
            // as written.
            file.putInt(offsetFields.get(i), offsets.get(i));
        }
        CVTData data = new CVTData(new ByteArrayInputStream(file.array()));
        data.readFile();
        return data;
    }

    @Test
    public void encryptedDataFileIsReadAndItsPagesDecrypted() throws Exception {
        CVTData data = read(0, 0xDEADBEEF);

        assertEquals("Secret (TOC)", data.get_tocList().get(0).get("title"));
        CVTFile page = data.get_cvtFileList().getFileWithName("pages/en_01_secret.html");
        assertEquals("Secret", page.get_title());
        assertEquals(PAGE, new String(page.get_data(), "utf-8"));
        assertEquals(CSS, new String(data.get_cvtFileList().getFileWithName("pages/style.css").get_data(), "utf-8"));
        // only CSS and JS support files are encrypted; images are stored as they are
        assertArrayEquals(PNG, data.get_cvtFileList().getFileWithName("pages/logo.png").get_data());
    }

    @Test
    public void fileWithoutLeadingSentinelGivesNoPages() throws Exception {
        // A first int other than the sentinel value gives empty contents and no files, without an
        // exception.
        CVTData data = read(1, 0x12345678);

        assertEquals(0, data.get_tocList().size());
        assertNull(data.get_cvtFileList().getFileWithName("pages/en_01_secret.html"));
    }
}
