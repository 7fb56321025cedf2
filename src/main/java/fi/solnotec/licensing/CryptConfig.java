package fi.solnotec.licensing;

import java.nio.charset.StandardCharsets;

/**
 * Fixed parameters of the digests made by {@link CryptUtils}.
 */
final class CryptConfig
{
    /** Salt fed around every message digest; at least five bytes long. */
    static final byte[] HASH_SALT = "fi.solnotec.orion360/license-digest"
        .getBytes(StandardCharsets.US_ASCII);

    /**
     * Private: the class only holds constants and is never instantiated.
     */
    private CryptConfig()
    {
    }
}
