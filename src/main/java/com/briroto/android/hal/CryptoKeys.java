package com.briroto.android.hal;

import android.util.Base64;

/**
 * Key material of the IPC and payload encryption. None came with the library, so the project made
 * its own (see the README): an RSA key pair whose self-signed X.509 certificate is below (the
 * private key stays with whoever reads the messages; the tests keep a copy), an AES key and a
 * secret. Messages encrypted with them are read only by a peer that holds the same pair.
 */
final class CryptoKeys
{
    private static final String KEY_ID = "briroto-ipc-1";

    private static final String CERTIFICATE =
        "MIIDKzCCAhOgAwIBAgIUVLx6/k/DzkvTUHdGyl+ljuhzf8cwDQYJKoZIhvcNAQELBQAwJDEiMCAGA1UEAwwZQnJpcm90byBJ" +
        "UEMgKHByb2plY3Qga2V5KTAgFw0yNjEyMTYwOTM1MDhaGA8yMTI2MTEyMjA5MzUwOFowJDEiMCAGA1UEAwwZQnJpcm90byBJ" +
        "UEMgKHByb2plY3Qga2V5KTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALViUCRhVnswXL8lPQp/vqrWHKF4tJCR" +
        "hJDqsA+Ll0ue0RuGRiSPxvUXVbSpt5OR9jPHxUreqjC4S02i+Gb+jENzniGvwDRMPcxkqXi+31wmDunPFhOtwtFtxlDYxwNt" +
        "EE1PTgp91RxVjNSyWBJVX7JVX83mYNZqpCz+Oq7KUqPjURwtui9Su0AnIfOWjnXXkfMWtE4u/8qibWMHuO6+wm+wra8EAUlv" +
        "YcavHhm/aPpn/BXPzrRleBLCU26NxUCX1aKRmK0tKOX4IyhEfSn4DfT7gQs3W2rbEpjR72MGhmsVEVC3hsBuNfcFLrDQfsMR" +
        "tz0t1kShlCSoddi3/yEIuRkCAwEAAaNTMFEwHQYDVR0OBBYEFBFxtg1sSKHA7D13OBXPJDr7xhbGMB8GA1UdIwQYMBaAFBFx" +
        "tg1sSKHA7D13OBXPJDr7xhbGMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADggEBADfkhqwF2TcbbEWN4G39989Z" +
        "poW/uCbgMwkliIjnTApe/RjZdR5kezUljNqlpI5xDD9dsWoMP1AllTWTE+pz2N+vCOxhoaVN6D3JT7ABrR3e4rqrovEH1Vs4" +
        "ZiatBk09yvk/X9JSKHiUJKGi8hahPwJNIK2uxPr3GU5tTcoTsqk0DAvL7OKYGlE7Nnvr/GTp11yCdLs4CxJAqOIJyBs7Vort" +
        "35aaL6e9fV9QG1LY9aYUNYo+xM0/MJW+kbwWLpH4/S7NUN3o86ml5hdarpZhoFb2/wqRND7YR56AjLNoAWcuq/VkuyKXnk6f" +
        "gVC9kjCJMnE+ukZQaRzEz1sEGuspeIo=";

    private static final String DEFAULT_KEY = "Ts/ALX2SIYI6mxJ5HeZbSQ==";

    private static final String SECRET = "0591b89516aa0131e6d926d8d5f31ee3";

    private CryptoKeys()
    {
    }

    /** @return the id that tells the reader which key pair a message was encrypted for */
    static String getKeyId()
    {
        return KEY_ID;
    }

    /** @return the DER bytes of the pair's X.509 certificate */
    static byte[] getKeyData()
    {
        return Base64.decode(CERTIFICATE, Base64.DEFAULT);
    }

    /** @return the AES key, Base64 encoded */
    static String getDefaultKey()
    {
        return DEFAULT_KEY;
    }

    static String getSecret()
    {
        return SECRET;
    }
}
