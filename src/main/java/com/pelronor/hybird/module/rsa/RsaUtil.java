/*
 * Provides RSA encryption, decryption, MD5WithRSA signing and verification over Base64 text, with
 * keys given as Base64 DER strings: X.509 for public keys and PKCS#8 for private keys. Plain text
 * is taken as UTF-8 and split into pieces of at most 117 bytes, each encrypted separately with
 * PKCS#1 padding into one 128-byte block; the joined blocks are Base64-encoded with Base64Util.
 * Decryption reverses this by reading 128-byte blocks. These sizes fit a 1024-bit key, and the
 * public and private variants share the same block routines.
 */
package com.pelronor.hybird.module.rsa;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA加解密
 */
public class RsaUtil {

    private static final String ALGORITHM_RSA = "RSA";

    /**
     * 数字签名/验证签名
     */
    private static final String SIGN_ALGORITHM = "MD5WithRSA";

    private static final String CHARSET_NAME = "UTF-8";

    /**
     * 128 minus the 11 bytes that PKCS#1 v1.5 padding needs, the most plain text one block holds
     * with a 1024-bit key.
     */
    private static final int MAX_ENCRYPT_BLOCK = 117;

    /**
     * Ciphertext length of one block for a 1024-bit modulus; decryptWithKey splits its input on
     * this size.
     */
    private static final int KEY_BLOCK_SIZE = 128;

    private final static String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private final static String DIGEST_ALGORITHM = "MD5";


    /**
     * 将私钥对文本进行签名
     *
     * @param content    要签名的内容
     * @param privateKey 私钥
     * @return Base64 编码的签名，失败时为 null
     */
    public static String sign(String content, String privateKey) {
        // Returns null on any failure, including an unparseable key.
        try {
            PrivateKey priK = parsePrivateKey(privateKey);
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initSign(priK);
            signature.update(content.getBytes(CHARSET_NAME));
            byte[] signed = signature.sign();
            return Base64Util.encode(signed);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // 按密钥块大小分段解密
    private static String decryptWithKey(String encryptText, Key key) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);

        // Whole 128-byte blocks are decrypted one at a time; e.g. 384 bytes of ciphertext take
        // three doFinal calls, and their output is joined before UTF-8 decoding so a character
        // split across blocks is rejoined.
        ByteArrayInputStream bais = new ByteArrayInputStream(Base64Util.decode(encryptText));
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        byte[] buff = new byte[KEY_BLOCK_SIZE];
        int length;
        while ((length = bais.read(buff)) != -1) {
            if (length == buff.length) {
                byteOut.write(cipher.doFinal(buff));
            } else {
                // A shorter trailing piece is copied to an array of exactly its length so doFinal
                // sees only the bytes read.
                byte[] lastBuffer = new byte[length];
                for (int i = 0; i < length; i++) {
                    lastBuffer[i] = buff[i];
                }
                byteOut.write(cipher.doFinal(lastBuffer));
            }
        }
        return new String(byteOut.toByteArray(), CHARSET_NAME);
    }

    protected static PrivateKey readPrivateKey(InputStream keyStream) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        String key = readKeyString(keyStream);
        return parsePrivateKey(key);
    }

    /**
     * Expects Base64 of a PKCS#8 PrivateKeyInfo body; the key factory rejects other encodings with
     * InvalidKeySpecException.
     */
    protected static PrivateKey parsePrivateKey(String key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] keyByte = Base64Util.decode(key);
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyByte);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
        return keyFactory.generatePrivate(pkcs8KeySpec);
    }

    /**
     * 校验签名
     *
     * @param content
     * @param sign
     * @param publicKey
     * @return
     */
    public static boolean verify(String content, String sign, String publicKey) {
        try {
            PublicKey pubKey = parsePublicKey(publicKey);
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initVerify(pubKey);
            signature.update(content.getBytes(CHARSET_NAME));
            // The content is hashed as UTF-8 and the signature is Base64-decoded, so the signer
            // must have signed the same UTF-8 bytes.
            return signature.verify(Base64Util.decode(sign));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * MD5加密
     *
     * @param data 待加密数据
     * @return byte[] 消息摘要
     */
    public static byte[] md5(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance(DIGEST_ALGORITHM);
        md5.update(data);
        return md5.digest();
    }

    public static String md5Hex(String texts) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance(DIGEST_ALGORITHM);
        // Uses the platform default charset, unlike the UTF-8 used elsewhere here, and returns the
        // 16-byte digest as Base64 text of 24 characters.
        md5.update(texts.getBytes());// 实现MD5摘要
        return Base64Util.encode(md5.digest());
    }

    /**
     * 私钥解密
     *
     * @param encryptText
     * @param privateKey
     * @return
     */
    public static String decryptWithPrivateKey(String encryptText, String privateKey) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException {
        Key priKey = parsePrivateKey(privateKey);
        return decryptWithKey(encryptText, priKey);
    }

    // 分段加密
    @SuppressLint("TrulyRandom")
    private static String encryptWithKey(String encryptText, Key key) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException {
        // doFinal resets the cipher each time, so one instance serves every piece and each piece
        // is padded and encrypted independently.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);

        byte[] data = encryptText.getBytes(CHARSET_NAME);
        int inputLength = data.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offSet = 0;
        byte[] cache;
        int i = 0;
        // 对数据分段加密
        while (inputLength - offSet > 0) {
            // e.g. 300 bytes split as 117, 117 and 66, giving three 128-byte blocks, 384 bytes and
            // 512 Base64 characters.
            if (inputLength - offSet > MAX_ENCRYPT_BLOCK) {
                cache = cipher.doFinal(data, offSet, MAX_ENCRYPT_BLOCK);
            } else {
                cache = cipher.doFinal(data, offSet, inputLength - offSet);
            }
            out.write(cache, 0, cache.length);
            i++;
            // offSet is recomputed from the piece count; the loop ends once it reaches or passes
            // inputLength.
            offSet = i * MAX_ENCRYPT_BLOCK;
        }
        byte[] encryptedData = out.toByteArray();
        out.close();

        return Base64Util.encode(encryptedData);
    }

    protected static PublicKey readPublicKey(InputStream keyStream) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        String key = readKeyString(keyStream);
        return parsePublicKey(key);
    }

    /**
     * 读取输入流，获得 Key String，跳过以 '-' 开头的行
     *
     */
    private static String readKeyString(InputStream keyStream) throws IOException {
        final BufferedReader in = new BufferedReader(new InputStreamReader(keyStream));
        final StringBuilder builder = new StringBuilder();
        for (; ; ) {
            final String line = in.readLine();
            if (line == null) {
                break;
            }
            // Empty lines and PEM armour lines starting with '-' are dropped, leaving only the
            // Base64 body.
            if (line.isEmpty() || line.charAt(0) == '-') {
                continue;
            }
            builder.append(line);
            // The '\r' separators are removed again by Base64Util.decode, which treats them as
            // whitespace.
            builder.append('\r');
        }
        return builder.toString();
    }

    /**
     * 公钥解密
     *
     * @param encryptText
     * @param publicKey
     * @return
     */
    public static String decryptWithPublicKey(String encryptText, String publicKey) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException {
        Key pubKey = parsePublicKey(publicKey);
        // Recovers text encrypted with the matching private key, such as output of
        // encryptWithPrivateKey.
        return decryptWithKey(encryptText, pubKey);
    }

    /**
     * Expects Base64 of an X.509 SubjectPublicKeyInfo body, as a single-line configuration value
     * or the output of readKeyString.
     */
    private static PublicKey parsePublicKey(String key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] keyByte = Base64Util.decode(key);
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyByte);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
        return keyFactory.generatePublic(x509KeySpec);
    }

    /**
     * 公钥加密
     *
     * @param content   要加密的内容
     * @param publicKey 公钥
     * @return 加密后的文本
     */
    public static String encryptWithPublicKey(String content, String publicKey) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException {
        Key pubKey = parsePublicKey(publicKey);
        return encryptWithKey(content, pubKey);
    }

    /**
     * 私钥加密
     *
     * @param content
     * @param privateKey
     * @return
     */
    public static String encryptWithPrivateKey(String content, String privateKey) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException {
        Key priKey = parsePrivateKey(privateKey);
        return encryptWithKey(content, priKey);
    }
}
