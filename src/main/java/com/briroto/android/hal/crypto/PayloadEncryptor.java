package com.briroto.android.hal.crypto;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text payloads, either for the holder of an RSA key pair, given its X.509 certificate,
 * or with a shared AES key. The payload is encrypted with AES/CBC/PKCS5Padding, and the result is
 * Base64 of the IV followed by the cipher text. For a certificate, a fresh AES-128 key is made for
 * each payload and goes in front, encrypted with RSA/ECB/OAEPWithSHA-1AndMGF1Padding, in Base64 and
 * followed by a '.'. All Base64 is without line breaks; the text is UTF-8.
 */
public class PayloadEncryptor
{
    private final PublicKey publicKey;
    private final SecretKey sharedKey;

    public PayloadEncryptor(byte[] certificate) throws CertificateException
    {
        publicKey = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey();
        sharedKey = null;
    }

    /**
     * @param aesKey the AES key in Base64
     */
    public PayloadEncryptor(String aesKey)
    {
        publicKey = null;
        sharedKey = new SecretKeySpec(Base64.decode(aesKey, Base64.DEFAULT), "AES");
    }

    public String encrypt(String payload)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
                   BadPaddingException, IllegalBlockSizeException
    {
        SecretKey key = sharedKey;
        String prefix = "";
        if (null != publicKey)
        {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            key = generator.generateKey();
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            prefix = Base64.encodeToString(rsa.doFinal(key.getEncoded()), Base64.NO_WRAP) + ".";
        }
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = aes.getIV();
        byte[] body = aes.doFinal(payload.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return prefix + Base64.encodeToString(out, Base64.NO_WRAP);
    }
}
