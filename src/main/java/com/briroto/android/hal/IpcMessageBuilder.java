package com.briroto.android.hal;

import android.content.Context;
import android.content.pm.Signature;

import com.briroto.android.sync.CoreFactory;
import com.briroto.android.core.GJson;
import com.briroto.android.hal.crypto.HexEncoder;
import com.briroto.android.hal.crypto.PayloadEncryptor;
import com.briroto.android.json.JsonUtil;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Helper utility for building IPC request and response messages.
 */
class IpcMessageBuilder
{
    /**
     * Routing fields stay in clear text. The API key and user id are serialized into a payload
     * that is encrypted into "data". Returns the serialized message JSON.
     */
    public static String buildRequest(Context context,
                                      String requesterServer,
                                      String appKey,
                                      String userId)
                        throws IOException, InvalidKeyException,
                               NoSuchAlgorithmException, CertificateException,
                               BadPaddingException, IllegalBlockSizeException,
                               NoSuchPaddingException
    {
        //  Build payload.
        GJson payload = CoreFactory.createJson(2);
        payload.put("requester_api_key", appKey);
        payload.put("secret", userId);

        //  Build message.
        GJson message = CoreFactory.createJson(2);
        message.put("requester_package", context.getPackageName());
        message.put("requester_server", requesterServer);
        message.put("requester_key_id", CryptoKeys.getKeyId());
        // Only the payload is encrypted. The package, server and key id sit beside it unencrypted.
        message.put("data", encrypt(JsonUtil.serialize(payload)));

        //  Done.
        return JsonUtil.serialize(message);
    }

    /**
     * Wraps the original request, the requester signature hashes and this app's account data in
     * one encrypted payload. originalRequesterSignatures must be non-null, because its length is
     * read directly.
     */
    public static String buildResponse(Context context,
                                       GJson originalRequest,
                                       String[] originalRequesterSignatures,
                                       String thisAppKey,
                                       GJson thisAppData)
                        throws IOException, InvalidKeyException,
                               NoSuchAlgorithmException, CertificateException,
                               BadPaddingException, IllegalBlockSizeException,
                               NoSuchPaddingException
    {
        GJson signaturesList = CoreFactory.createJson(1);
        for (int ii = 0; ii < originalRequesterSignatures.length; ii++)
        {
            signaturesList.pushString(originalRequesterSignatures[ii]);
        }

        //  Build payload.
        GJson payload = CoreFactory.createJson(2);
        payload.put("type", "ipc");
        payload.putObject("request", originalRequest);
        payload.putObject("requester_signatures", signaturesList);
        // Unlike the request, the package name here goes inside the encrypted payload, not beside
        // it.
        payload.put("responder_package", context.getPackageName());
        payload.put("responder_api_key", thisAppKey);
        payload.putObject("responder_account", thisAppData);

        //  Build message.
        GJson message = CoreFactory.createJson(2);
        message.put("responder_key_id", CryptoKeys.getKeyId());
        message.put("data", encrypt(JsonUtil.serialize(payload)));

        //  Done.
        return JsonUtil.serialize(message);
    }

    /**
     * Encrypt the contents with the shared encryption key.
     *
     * @param  contents  Serialized payload to encrypt.
     *
     * @return  Encrypted contents as a string.
     */
    private static String encrypt(String contents)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
                   CertificateException, BadPaddingException,
                   IllegalBlockSizeException, NoSuchPaddingException
    {
        //  Initialize if needed.
        if (null == s_encryptor)
        {
            // Created on first use and then reused for every later call. If construction throws,
            // the field stays null and the next call tries again.
            s_encryptor = new PayloadEncryptor(CryptoKeys.getKeyData());
        }

        //  Encrypt.
        return s_encryptor.encrypt(contents);
    }

    /**
     * Retrieve 64 bits of random data formatted as hex string.
     *
     * @return  Formatted string containing random data.
     */
    public static String randomId()
    {
        try
        {
            //  Get randomness.
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            // 8 bytes gives the 64 bits promised above.
            byte[] buf = new byte[8];
            sr.nextBytes(buf);

            //  Text-ize.
            return HexEncoder.toHex(buf, 16);
        }
        catch (Throwable ex)
        {
            // Fallback if SHA1PRNG is unavailable or anything else throws: the current time in
            // hex, e.g. 1000 ms gives "3e8". Two calls in the same millisecond return the same id.
            return Long.toHexString(System.currentTimeMillis());
        }
    }

    /**
     * Converts set of signatures to hex strings.
     *
     * @param  signatures  Set of signatures to process.
     *
     * @return  Strings version of same signatures.
     */
    public static String[] signatureHashes(Signature[] signatures)
                        throws IOException, NoSuchAlgorithmException
    {
        // Output keeps input order: output[i] is the SHA-1 hex of signatures[i]. An empty array
        // gives an empty result.
        String[] output = new String[signatures.length];
        for (int ii = 0; ii < signatures.length; ii++)
        {
            output[ii] = sha1Hex(signatures[ii].toByteArray());
        }
        return output;
    }

    /**
     * Call SHA-1 on the input data and return it as a hex string.
     *
     * @param  data  The data to hash.
     * @return  The hex string of the hashed data.
     * @throws NoSuchAlgorithmException if SHA-1 is not available
     */
    public static String sha1Hex(byte[] data)
                        throws IOException, NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(data, 0, data.length);
        byte[] digest = md.digest();
        // A SHA-1 digest is always 20 bytes, whatever the input length.
        return HexEncoder.toHex(digest, 0);
    }

    /** Cached encryptor for message payloads. */
    private static PayloadEncryptor s_encryptor = null;
}
