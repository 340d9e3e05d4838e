/*
 * Wraps a server-supplied RSA public key so that text can be encrypted before it is sent. query
 * fetches the key from the given path and stores the response data in a new instance. encrypt then
 * decodes that Base64 X.509 key, encrypts the text's UTF-8 bytes with RSA and PKCS#1 padding, and
 * returns the result as Base64. Each helper catches its own errors and returns null, so encrypt
 * gives null instead of throwing.
 */
package com.meldatra.house.ui.passport;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.TypeReference;
import com.meldatra.house.net.HttpResult;
import com.meldatra.house.net.NetRequest;
import com.meldatra.house.net.function.BusinessFunction;
import com.meldatra.house.net.function.ParserFunction;

import io.reactivex.Observable;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class PasswordEncrypt {

    private static final String TAG = PasswordEncrypt.class.getSimpleName();

    /**
     * Base64 text of the public key as received; only query sets it, so an instance made with the
     * public constructor keeps null and its encrypt returns null.
     */
    private String mPublicKeyParams;

    public PasswordEncrypt() {

    }

    public static Observable<PasswordEncrypt> query(String path) {
        // The response data becomes the key of a fresh instance without any check, so a malformed
        // key only shows up later as a null from encrypt.
        return NetRequest.create(path, new TypeReference<HttpResult<String>>() {})
                         .build()
                         .compose(new ParserFunction<>())
                         .map(new BusinessFunction<HttpResult<String>, PasswordEncrypt>() {

                             @Override
                             public PasswordEncrypt onSuccess(HttpResult<String> result) {
                                 PasswordEncrypt encrypt = new PasswordEncrypt();
                                 encrypt.setPublicKeyParams(result.getData());
                                 return encrypt;
                             }
                         });
    }

    private void setPublicKeyParams(String params) {
        this.mPublicKeyParams = params;
    }

    // Null when no key is available or encryption fails, so no plain text can be sent.
    public String encrypt(String text) {
        PublicKey publicKey;
        byte[] encryptData;
        // The checks run in order: key text, parsed key, then cipher output; the first one that
        // fails makes the method return null.
        if(!TextUtils.isEmpty(mPublicKeyParams)) {
            publicKey = getPublicKey(mPublicKeyParams);
            if(publicKey != null) {
                encryptData = encryptRSA(text, publicKey);
                if(encryptData != null) {
                    return base64Encode(encryptData);
                }
            }
        }
        return null;
    }

    private PublicKey getPublicKey(String params) {
        PublicKey key = null;
        byte[] buffer;
        X509EncodedKeySpec keySpec;
        KeyFactory keyFactory;
        try {
            // The text is decoded to the DER bytes that X509EncodedKeySpec expects; a decode or
            // key-parsing error is caught and leaves key null.
            buffer = Base64.decode(params.getBytes("utf-8"), Base64.NO_WRAP);
            Log.i(TAG, "" + buffer.length);
            keySpec = new X509EncodedKeySpec(buffer);
            keyFactory = KeyFactory.getInstance("RSA");
            key = keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
        }
        return key;

    }

    private byte[] encryptRSA(String source, PublicKey key) {
        byte[] encryptData = null;
        // PKCS#1 v1.5 padding limits the input to the key size in bytes minus 11, so a 2048-bit
        // (256-byte) key accepts at most 245 UTF-8 bytes; longer text makes doFinal throw and the
        // method return null.
        String transform = "RSA/ECB/PKCS1Padding";
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(transform);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] sourceData = source.getBytes("utf-8");
            encryptData = cipher.doFinal(sourceData);
        } catch(Exception e) {
        }

        return encryptData;
    }

    private String base64Encode(byte[] src) {
        String base64Text = null;
        try {
            // NO_WRAP keeps the encoded text on one line with no newline characters.
            base64Text = new String(Base64.encode(src, Base64.NO_WRAP), "utf-8");
        } catch (Exception e) {
        }
        return base64Text;
    }
}
