/*
 * Checks IpcMessageBuilder's request and response messages by opening them the way the private key
 * holder would. The data field is two Base64 parts joined by a dot: an RSA-OAEP-wrapped AES key
 * and an AES-CBC blob. read unwraps the key, and aes then decrypts the JSON. The plain request
 * shows package, server and key id, while the API key and secret appear only inside the sealed
 * data. A second test checks DeviceInfo's shared-key encryption and randomId.
 */
package com.briroto.android.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.util.Base64;

import com.briroto.android.core.GJson;
import com.briroto.android.json.JsonUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IpcMessageTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /** What the holder of the project's private key does with a message's data. */
    private static GJson read(String data) throws Exception
    {
        InputStream in = IpcMessageTest.class.getResourceAsStream("ipc-private-key.txt");
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
            new PKCS8EncodedKeySpec(Base64.decode(new String(in.readAllBytes(), StandardCharsets.US_ASCII), Base64.DEFAULT)));
        // parts[0] is the RSA-encrypted AES key and parts[1] is the AES blob it opens.
        String[] parts = data.split("\\.");
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        return JsonUtil.parse(aes(rsa.doFinal(Base64.decode(parts[0], Base64.DEFAULT)), parts[1]));
    }

    /**
     * Decrypts a Base64 blob whose first 16 bytes are the CBC IV and whose remainder is the
     * ciphertext, strips the PKCS5 padding, and returns UTF-8 text.
     */
    private static String aes(byte[] key, String data) throws Exception
    {
        byte[] blob = Base64.decode(data, Base64.DEFAULT);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(blob, 0, 16));
        return new String(aes.doFinal(Arrays.copyOfRange(blob, 16, blob.length)), StandardCharsets.UTF_8);
    }

    @Test
    public void aRequestAndItsResponseAreReadBackWithTheProjectsKey() throws Exception
    {
        GJson request = JsonUtil.parse(IpcMessageBuilder.buildRequest(app, "https://sync.example.org", "app-key-1", "user-42"));
        assertEquals(app.getPackageName(), request.getString("requester_package"));
        assertEquals("https://sync.example.org", request.getString("requester_server"));
        assertEquals("briroto-ipc-1", request.getString("requester_key_id"));
        // The API key must not appear in the plain request; it is found only in the decrypted
        // payload below.
        assertNull(request.getString("requester_api_key"));
        GJson payload = read(request.getString("data"));
        assertEquals("app-key-1", payload.getString("requester_api_key"));
        assertEquals("user-42", payload.getString("secret"));

        GJson account = JsonUtil.parse("{\"name\":\"Ann\"}");
        GJson response = JsonUtil.parse(IpcMessageBuilder.buildResponse(app, request,
            new String[] { IpcMessageBuilder.sha1Hex("abc".getBytes(StandardCharsets.UTF_8)), "ff" }, "app-key-2", account));
        payload = read(response.getString("data"));
        assertEquals("ipc", payload.getString("type"));
        assertEquals("https://sync.example.org", payload.getObject("request").getString("requester_server"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", payload.getObject("requester_signatures").getString(0));
        assertEquals("ff", payload.getObject("requester_signatures").getString(1));
        assertEquals("Ann", payload.getObject("responder_account").getString("name"));
        assertEquals("app-key-2", payload.getString("responder_api_key"));
    }

    @Test
    public void theSharedKeyEncryptsForItsHoldersAndFreshIdsDiffer() throws Exception
    {
        String sealed = DeviceInfo.encrypt("hello");
        // Decrypting with the Base64 default key shows that DeviceInfo.encrypt uses the same
        // IV-prefixed AES-CBC layout as the IPC data.
        assertEquals("hello", aes(Base64.decode(CryptoKeys.getDefaultKey(), Base64.DEFAULT), sealed));
        // A key string that is too short makes encryptWithKey return null instead of ciphertext.
        assertNull(DeviceInfo.encryptWithKey("short", "hello"));
        assertEquals(16, IpcMessageBuilder.randomId().length());
        assertEquals(false, IpcMessageBuilder.randomId().equals(IpcMessageBuilder.randomId()));
    }
}
