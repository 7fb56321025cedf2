package fi.solnotec.licensing;

import android.util.Base64;

import fi.solnotec.log.Logger;
import fi.solnotec.util.ByteArrayUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Checks license content. The return codes are "ACCESS_DENIED_*" even on success; a caller grants
 * access only when both checks pass.
 */
public class LicenseAnalyzer
{
    /**
     * <p>
     * Evaluates whether a parsed licence allows application access.
     * </p>
     * 
     * @param licenseMessage
     *            parsed license message
     * @param packageName
     *            package name for which the access is checked
     * @return {@link LicenseStatus#ACCESS_DENIED_VALID_MESSAGE} if one of the
     *         package names in the message matches the given package name,
     *         {@link LicenseStatus#ACCESS_DENIED_LICENSE_NOT_FOUND} if the
     *         message is null or does not have the field "packagename",
     *         {@link LicenseStatus#ACCESS_DENIED_INVALID_LICENSE} if the message
     *         does not contain the given package name
     */
    public final static LicenseStatus verifyLicenseMessageValidity(
        HashMap<String, ArrayList<String>> licenseMessage, String packageName)
    {
        // check that the license message could be parsed
        if (licenseMessage == null)
        {
            return LicenseStatus.ACCESS_DENIED_LICENSE_NOT_FOUND;
        }

        // check that the license message includes package names
        ArrayList<String> packageNames = licenseMessage
                .get("packagename");
        if (packageNames == null)
        {
            return LicenseStatus.ACCESS_DENIED_LICENSE_NOT_FOUND;
        }

        // compare each package name to the package name of the app
        for (String name : packageNames)
        {
            // Glob match where '*' matches any run of characters, e.g. pattern "com.foo.*" matches
            // "com.foo.app".
            int position = 0;
            int asterisk; // position of the first asterisk
            String remainder = packageName; // yet unchecked portion of the name
            boolean wildcard = false; // has an asterisk been found earlier?
            
            // Each loop handles the literal text before the next asterisk.
            while((asterisk = name.indexOf('*', position)) != -1)
            {
                // get the next section that does not contain wildcards
                String section = name.substring(position, asterisk);
                
                // After an asterisk the section may appear anywhere, so the name skips ahead to
                // its first occurrence.
                if(wildcard)
                {
                    // try to find the next section
                    int index = remainder.indexOf(section);
                    
                    // not found?
                    if(index == -1)
                    {
                        // this package name does not match
                        remainder = null;
                        break;
                    }
                    
                    // found
                    else
                    {
                        // cut the beginning section out
                        remainder = remainder.substring(index);
                    }
                }
                
                // section not found at the beginning?
                if(!remainder.startsWith(section))
                {
                    // this package name does not match
                    remainder = null;
                    break;
                }
                
                // advance to the next section
                position = asterisk + 1;
                remainder = remainder.substring(section.length());

                // trailing asterisk matches the rest of the name
                if(position >= name.length())
                {
                    // A pattern ending in '*' accepts whatever is left.
                    return LicenseStatus.ACCESS_DENIED_VALID_MESSAGE;
                }

                wildcard = true;
            }
            
            // Null means this pattern failed inside the loop; move on to the next one.
            if(remainder != null)
            {
                // this is the last section, check if it matches
                String section = name.substring(position);
                if(wildcard == true)
                {
                    // the last section has to be at the end of the name
                    int index = remainder.lastIndexOf(section);
                    if(index == -1)
                    {
                        // The next pattern is still tried; a failed pattern does not reject the
                        // license.
                        continue;
                    }
                    remainder = remainder.substring(index);
                }
                
                // check that the section matches
                if(remainder.equals(section))
                {
                    // valid license, this application can run
                    return LicenseStatus.ACCESS_DENIED_VALID_MESSAGE;
                }
            }
        }

        // no package matches
        return LicenseStatus.ACCESS_DENIED_INVALID_LICENSE;
    }

    /**
     * <p>
     * Evaluates whether a license contains valid signature.
     * </p>
     * 
     * @param licenseContent
     *            Raw bytes of the license file.
     * @param publicKey
     *            Public key for signature verification.
     * @return {@link LicenseStatus#ACCESS_DENIED_VALID_SIGNATURE} if the
     *         signature is valid,
     *         {@link LicenseStatus#ACCESS_DENIED_LICENSE_NOT_FOUND} if the
     *         license content is null,
     *         {@link LicenseStatus#INVALID_SIGNATURE_NOT_FOUND} if the license
     *         does not contain a signature,
     *         {@link LicenseStatus#INVALID_MESSAGE_NOT_FOUND} if the license
     *         does not contain a message, {@link LicenseStatus#INVALID_SIGNATURE}
     *         if the signature is invalid because its content is invalid,
     *         {@link LicenseStatus#INVALID_SIGNATURE_MISMATCH} if the
     *         signature is invalid because it does not match the message,
     *         {@link LicenseStatus#ERROR_INTERNAL} if there was an internal error.
     * @see CryptUtils#runCipher(boolean, java.security.Key, int, String, byte[])
     * @see CryptUtils#generateDigest(String, byte[], int, int)
     */
    public final static LicenseStatus verifyLicenseSignatureValidity(
        byte[] licenseContent, RSAPublicKey publicKey)
    {
        // check that the license exists
        if (licenseContent == null)
        {
            // no file
            return LicenseStatus.ACCESS_DENIED_LICENSE_NOT_FOUND;
        }

        // find message part
        int message[] = LicenseParser.findMessagePart(licenseContent);
        if (message == null)
        {
            // no message
            return LicenseStatus.INVALID_MESSAGE_NOT_FOUND;
        }

        // find signature part
        int signature[] = LicenseParser.findSignaturePart(licenseContent);
        if (signature == null)
        {
            // no signature
            return LicenseStatus.INVALID_SIGNATURE_NOT_FOUND;
        }

        // decode the signature with Base64
        byte[] signatureContent = null;

        try
        {
            // Signature text sits between the markers; its trailing newline and whitespace are
            // ignored by the decoder.
            signatureContent = Base64.decode(licenseContent, signature[0],
                signature[1], Base64.DEFAULT);
        }
        catch (IllegalArgumentException ex)
        {
            // invalid signature
        }

        if (signatureContent == null)
        {
            // invalid signature
            return LicenseStatus.INVALID_SIGNATURE;
        }

        try
        {
            // decrypt the signature
            byte[] decodedSignature = CryptUtils.runCipher(false, publicKey,
                publicKey.getModulus().bitLength(),
                "RSA/ECB/PKCS1Padding", signatureContent);

            // create a SHA-512 message digest from the text part
            byte[] messageDigest = CryptUtils.generateDigest(
                "SHA-512", licenseContent, message[0],
                message[1]);

            // compare the signature with the digest
            if (ByteArrayUtils.equals(messageDigest, decodedSignature) == true)
            {
                // valid signature
                return LicenseStatus.ACCESS_DENIED_VALID_SIGNATURE;
            }

            // invalid signature
            else
            {
                return LicenseStatus.INVALID_SIGNATURE_MISMATCH;
            }
        }

        /*
         * Internal error as it should not be possible for the algorithm to
         * produce errors because the algorithms used are hardcoded.
         */
        catch (final InvalidKeyException e)
        {
            return LicenseStatus.ERROR_INTERNAL;
        }
        catch (final NoSuchAlgorithmException e)
        {
            return LicenseStatus.ERROR_INTERNAL;
        }
        catch (NoSuchPaddingException e)
        {
            return LicenseStatus.ERROR_INTERNAL;
        }
        catch (IllegalBlockSizeException e)
        {
            return LicenseStatus.ERROR_INTERNAL;
        }
        catch (BadPaddingException e)
        {
            // invalid signature
            Logger.logW("LicenseAnalyzer", "Invalid cipher");
            return LicenseStatus.INVALID_SIGNATURE;
        }
    }
}
