package fi.solnotec.licensing;

import android.util.Base64;

import fi.solnotec.util.ByteArrayUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class LicenseParser
{
    /**
     * <p>
     * Decodes an encrypted signature part of a license file to binary format.
     * </p>
     * 
     * @param licenseContent
     *            Raw bytes of a license file.
     * @return Binary signature contained in the license file, null if there is
     *         no signature.
     */
    public final static byte[] parseLicenseSignature(byte[] licenseContent)
    {
        // The license is split at text markers; the message and signature spans are [offset,
        // length] pairs.
        int[] signature;
        signature = LicenseParser.findSignaturePart(licenseContent);

        if (signature == null)
        {
            return null;
        }

        try
        {
            // decode the signature with Base64
            return Base64.decode(licenseContent, signature[0], signature[1],
                Base64.DEFAULT);
        }
        catch (final IllegalArgumentException e)
        {
            return null;
        }
    }

    /**
     * <p>
     * Parses the message part of a license file.
     * </p>
     * 
     * @param licenseContent
     *            Raw bytes of a license file.
     * @return Hashmap that contains the message in a key -> value format, null
     *         if there is no message. Note that each key can be associated with
     *         multiple values because multiple lines in the license file may
     *         have the same key.
     * @see #findMessagePart(byte[])
     */
    public final static HashMap<String, ArrayList<String>> parseLicenseMessage(
        byte[] licenseContent)
    {
        // find the message and its size in the binary content
        int message[] = LicenseParser.findMessagePart(licenseContent);
        // Without the begin-signature marker there is no message, and the caller gets null rather
        // than an empty map.
        if (message == null)
        {
            return null;
        }

        // create the hashmap that will contain the result
        HashMap<String, ArrayList<String>> result = new HashMap<>();

        // pointer that is moved forward when reading the license message
        int pointer = message[0];

        // markers for separating lines
        byte[] lineMarkers = new byte[] { '\n' };

        // process message line by line
        while (pointer < message[0] + message[1])
        {
            // find end of line
            int lineEnd = ByteArrayUtils.find(licenseContent, pointer,
                message[0] + message[1] - pointer, lineMarkers, 0, lineMarkers.length);

            if (lineEnd != -1)
            {
                // parse line
                String messageLine = new String(licenseContent, pointer,
                    lineEnd - pointer).trim();
                LicenseParser.parseLicenseLine(result, messageLine);
                pointer = lineEnd + 1;
            }
            else
            {
                // parse line
                String messageLine = new String(licenseContent, pointer,
                    message[0] + message[1] - pointer).trim();
                LicenseParser.parseLicenseLine(result, messageLine);
                // Last line without a newline runs to the message end.
                pointer = message[0] + message[1];
            }
        }

        return result;
    }

    /**
     * Parses the line into (key, value) pair and appends it into the hash map.
     * Discards the line if there is no valid (key,value) pair.
     * 
     * @param hashmap
     *            the container for collecting key-value pairs
     * @param line
     *            processing line
     */
    private final static void parseLicenseLine(
        HashMap<String, ArrayList<String>> hashmap, String line)
    {
        // empty line?
        if (line == null || line.length() == 0)
        {
            // Blank lines and, below, lines starting with "#", "//" or "%" are skipped.
            return;
        }

        // comment line?
        if (line.startsWith("#") || line.startsWith("//") || line.startsWith("%"))
        {
            return;
        }
        
        // split to key, value pair
        String[] element = line.split("=", 2);

        // Lines without "=" are dropped silently.
        if (element.length == 2)
        {
            // get the current stored values for the key
            ArrayList<String> existingValues = hashmap.get(element[0]);

            // no existing values
            if (existingValues == null)
            {
                // create a new arraylist and put it to the hashmap
                existingValues = new ArrayList<>();
                hashmap.put(element[0], existingValues);
            }

            // content is separated with an comma
            String[] entries = element[1].split(",");

            // add entries into the arraylist
            for (String entry : entries)
            {
                existingValues.add(entry);
            }
        }
    }

    /**
     * <p>
     * Finds the part of the license file that contains the license message as
     * binary data.
     * </p>
     * 
     * @param licenseContent
     *            Raw bytes of a license file.
     * @return Offset of first byte of the message, and the size of the
     *         message. Null if the message part could not be found.
     */
    protected final static int[] findMessagePart(byte[] licenseContent)
    {
        // search for end of message
        byte[] markerEnd = "========== BEGIN-SIGNATURE-V1 ==========\n".getBytes();
        // The message ends where the marker starts. Its length equals the marker offset, since the
        // message always begins at byte 0.
        int markerEndPosition = ByteArrayUtils.find(licenseContent, 0,
            licenseContent.length, markerEnd, 0, markerEnd.length);
        if (markerEndPosition == -1)
        {
            return null;
        }

        // return offset and length
        return new int[] { 0, markerEndPosition };
    }

    /**
     * <p>
     * Finds the part of the license file that contains the signature as binary
     * data.
     * </p>
     * 
     * @param licenseContent
     *            Raw bytes of a license file.
     * @return Offset of the first byte of the signature, and the size of the
     *         signature. Null if the signature part could not be found.
     */
    protected final static int[] findSignaturePart(byte[] licenseContent)
    {
        // search for start of signature
        byte[] markerStart = "========== BEGIN-SIGNATURE-V1 ==========\n".getBytes();
        int markerStartPosition = ByteArrayUtils.find(licenseContent, 0,
            licenseContent.length, markerStart, 0, markerStart.length);
        if (markerStartPosition == -1)
        {
            return null;
        }

        // The signature starts right after the begin marker, including its newline.
        int publicKeyStart = markerStartPosition + markerStart.length;

        // search for end of signature
        byte[] markerEnd = "=========== END-SIGNATURE-V1 ===========".getBytes();
        // Passes the full length as the span from a non-zero start; assumes find clamps to the
        // array end.
        int markerEndPosition = ByteArrayUtils.find(licenseContent,
            publicKeyStart, licenseContent.length, markerEnd, 0,
            markerEnd.length);
        if (markerEndPosition == -1)
        {
            return null;
        }

        // return offset and length
        return new int[] { publicKeyStart, markerEndPosition - publicKeyStart };
    }
}
