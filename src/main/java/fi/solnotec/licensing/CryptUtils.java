/*
 * Static helpers for salted message digests, Base64 file conversion, decoding RSA keys and running
 * RSA ciphers over data of any length. Each File overload loads its input with FileUtils,
 * delegates to the byte-array overload of the same name and saves the result. decodeKey reports
 * the key's modulus bit length, and runCipher uses that length to split data into blocks that fit
 * one RSA operation. LicenseAnalyzer checks license signatures by decrypting with runCipher and
 * comparing the result against the ranged generateDigest.
 */
package fi.solnotec.licensing;

import android.util.Base64;

import fi.solnotec.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class CryptUtils
{
    /*
     * *************************************************************************
     * Digest
     */
    
    public final static void generateDigest(String algorithm, File messageFile,
        File digestFile) throws IOException, FileNotFoundException,
            NoSuchAlgorithmException
    {
        // load message
        byte[] message = FileUtils.loadFile(messageFile);

        // generate digest
        byte[] digest = generateDigest(algorithm, message);

        // write digest file
        FileUtils.saveFile(digestFile, digest, true);
    }

    /**
     * The digest covers the salt, then the message, then the salt rotated left by five bytes
     * (bytes 5 to the end, then bytes 0 to 4). A verifier must feed this same sequence to get
     * matching bytes, and the salt must hold at least five bytes.
     */
    public final static byte[] generateDigest(String algorithm, byte[] message)
        throws NoSuchAlgorithmException
    {
        // digester instance
        MessageDigest digester = MessageDigest.getInstance(algorithm);

        // update content of digester
        digester.update(CryptConfig.HASH_SALT);
        digester.update(message);
        digester.update(CryptConfig.HASH_SALT, 5, CryptConfig.HASH_SALT.length
            - 5);
        digester.update(CryptConfig.HASH_SALT, 0, 5);

        // generate digest
        return digester.digest();
    }

    /**
     * Uses the same salting as the whole-array overload but hashes only message[messageOffset,
     * messageOffset + messageLength). A signed region inside a larger buffer can therefore be
     * hashed without copying it first.
     */
    public final static byte[] generateDigest(String algorithm, byte[] message,
        int messageOffset, int messageLength) throws NoSuchAlgorithmException
    {
        // digester instance
        MessageDigest digester = MessageDigest.getInstance(algorithm);

        // update content of digester
        digester.update(CryptConfig.HASH_SALT);
        digester.update(message, messageOffset, messageLength);
        digester.update(CryptConfig.HASH_SALT, 5, CryptConfig.HASH_SALT.length
            - 5);
        digester.update(CryptConfig.HASH_SALT, 0, 5);

        // generate digest
        return digester.digest();
    }

    /*
     * *************************************************************************
     * Base64
     */

    public final static void encodeBase64(File sourceFile, File targetFile)
        throws Exception
    {
        // load source
        byte[] source = FileUtils.loadFile(sourceFile);

        // encode data
        byte[] result = Base64.encode(source, Base64.DEFAULT);

        // save data
        FileUtils.saveFile(targetFile, result, true);
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input, and that exception leaves
     * through the throws Exception clause.
     */
    public final static void decodeBase64(File sourceFile, File targetFile)
        throws Exception
    {
        // load source
        byte[] source = FileUtils.loadFile(sourceFile);

        // decode data
        byte[] result = Base64.decode(source, Base64.DEFAULT);

        // save data
        FileUtils.saveFile(targetFile, result, true);
    }

    /*
     * *************************************************************************
     * Keys
     */

    public static Key decodeKey(String algorithm, File keyFile,
        int returnKeySize[]) throws FileNotFoundException, IOException,
            NoSuchAlgorithmException, InvalidKeySpecException
    {
        // load key data
        byte[] key = FileUtils.loadFile(keyFile);

        // decode key
        return decodeKey(algorithm, key, returnKeySize);
    }

    /**
     * Tries an X.509 public key first and falls back to a PKCS#8 private key only on
     * InvalidKeySpecException. If the private decode also fails, its exception reaches the caller.
     */
    public static Key decodeKey(String algorithm, byte[] key,
        int returnKeySize[]) throws NoSuchAlgorithmException,
            InvalidKeySpecException
    {
        try
        {
            // try to decode public key first
            RSAPublicKey publicKey = decodePublicKey(algorithm, key);

            // update key size if needed
            if (returnKeySize != null)
            {
                // When returnKeySize is non-null it must have at least one slot; it receives the
                // modulus length in bits, for example 2048.
                returnKeySize[0] = publicKey.getModulus().bitLength();
            }

            return publicKey;
        }

        // not a public key, fall back to private key
        catch (InvalidKeySpecException ex)
        {
        }

        // decode private key
        RSAPrivateKey privateKey = decodePrivateKey(algorithm, key);

        // update key size if needed
        if (returnKeySize != null)
        {
            returnKeySize[0] = privateKey.getModulus().bitLength();
        }

        return privateKey;
    }

    /*
     * *************************************************************************
     * Public Keys
     */

    public final static RSAPublicKey decodePublicKey(String algorithm,
        byte[] key) throws InvalidKeySpecException, NoSuchAlgorithmException
    {
        // decode public key
        KeySpec keySpec = new X509EncodedKeySpec(key);
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        Key publicKey = keyFactory.generatePublic(keySpec);

        // The cast needs an algorithm whose KeyFactory yields RSA keys, such as "RSA".
        return (RSAPublicKey)publicKey;
    }

    /*
     * *************************************************************************
     * Private Keys
     */

    public final static RSAPrivateKey decodePrivateKey(String algorithm,
        byte[] key) throws InvalidKeySpecException, NoSuchAlgorithmException
    {
        // decode private key
        KeySpec keySpec = new PKCS8EncodedKeySpec(key);
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        Key privateKey = keyFactory.generatePrivate(keySpec);

        return (RSAPrivateKey)privateKey;
    }

    /*
     * *************************************************************************
     * Ciphers
     */

    public final static void runCipher(boolean encrypt, String algorithm,
        String cipher, File keyFile, File sourceFile, File targetFile)
        throws InvalidKeySpecException, NoSuchAlgorithmException,
            NoSuchPaddingException, BadPaddingException, InvalidKeyException,
            IllegalBlockSizeException, FileNotFoundException, IOException
    {
        // One-element array used as an out parameter; decodeKey fills it with the key's modulus
        // bit length for sizing cipher blocks.
        int keySize[] = new int[1];

        // load key
        Key key = CryptUtils.decodeKey(algorithm, keyFile, keySize);

        // load content
        byte[] source = FileUtils.loadFile(sourceFile);

        // run cipher
        byte[] data = runCipher(encrypt, key, keySize[0], cipher, source);

        // save content
        FileUtils.saveFile(targetFile, data, true);
    }

    /**
     * Block size in bytes is keySize / 8 when decrypting. When encrypting it is 11 bytes less,
     * because PKCS#1 v1.5 padding takes at least 11 bytes of each block. With a 2048-bit key,
     * plaintext is cut into 245-byte chunks that each encrypt to 256 bytes, and decryption reads
     * 256-byte chunks back.
     */
    public final static byte[] runCipher(boolean encrypt, Key key, int keySize,
        String cipherMethod, byte[] source) throws NoSuchAlgorithmException,
            NoSuchPaddingException, BadPaddingException, InvalidKeyException,
            IllegalBlockSizeException
    {
        // cipher instance
        Cipher cipher = Cipher.getInstance(cipherMethod);

        // block size by default is key size divided by eight
        int blockSize = (keySize / 8);

        // encryption?
        if (encrypt == true)
        {
            // RSA encryption has eleven empty bytes
            blockSize -= 11;

            // initialize cipher
            cipher.init(Cipher.ENCRYPT_MODE, key);
        }

        // decoding
        else
        {
            // block size stays the key size in bytes

            // initialize cipher
            cipher.init(Cipher.DECRYPT_MODE, key);
        }

        // run cipher
        return runCipher(cipher, source, blockSize);
    }

    /*
     * *************************************************************************
     * Internals
     */

    protected final static byte[] runCipher(Cipher cipher, byte[] source,
        int blockSize) throws IllegalBlockSizeException, BadPaddingException
    {
        // data stream
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // Each chunk goes through its own doFinal call, so the output is the concatenation of
        // per-block results. An empty source skips the loop and returns an empty array.
        int offset = 0;
        while (offset < source.length)
        {
            // determine correct block size
            if ((source.length - offset) < blockSize)
            {
                // Only the final chunk shrinks to the bytes left. For example, 500 bytes with a
                // 245-byte block are processed as 245, 245 and 10. blockSize is a parameter, so
                // shrinking it affects only this call.
                blockSize = (source.length - offset);
            }

            // run cipher of this block
            byte[] block = cipher.doFinal(source, offset, blockSize);
            offset += blockSize;

            // store this block
            output.write(block, 0, block.length);
        }

        return output.toByteArray();
    }
}
