package fi.solnotec.licensing;

/**
 * <p>
 * Status of the license evaluation process.
 * </p>
 */
public enum LicenseStatus
{
    // success
    ACCESS_GRANTED_VALID_LICENSE(0), 
    
    // valid signature
    ACCESS_DENIED_VALID_SIGNATURE(-1), 
    // valid message for the current application
    ACCESS_DENIED_VALID_MESSAGE(-2), 
    // license not evaluated
    ACCESS_DENIED_NOT_VERIFIED(-3),
    // license does not work in this context
    ACCESS_DENIED_INVALID_LICENSE(-4), 
    // license file could not be found
    ACCESS_DENIED_LICENSE_NOT_FOUND(-5),

    // invalid license
    INVALID_MESSAGE_NOT_FOUND(-11), 
    INVALID_SIGNATURE_NOT_FOUND(-12), 
    INVALID_SIGNATURE(-13),
    INVALID_SIGNATURE_MISMATCH(-14),
    
    // I/O and internal errors
    ERROR_IO(-20), ERROR_INTERNAL(-21);
    
    /** unique code that identifies each status */
    public int code; 

    /**
     * Codes: 0 for granted, -1 to -5 for denial states, -11 to -14 for bad licenses, -20s for
     * errors.
     */
    LicenseStatus(int code)
    {
        this.code = code;
    }

    /**
     * Linear scan; unknown codes return null, so callers must handle it.
     */
    public static LicenseStatus fromValue(int code)
    {
        for (LicenseStatus status : LicenseStatus.values())
        {
            if (status.code == code)
            {
                return status;
            }
        }

        return null;
    }

    /**
     * Returns a human-readable description of the status, such as
     * "License valid".
     */
    public String getMessage()
    {
        // The default branch is unreachable while every constant has a case; a new constant needs
        // its own case here.
        switch (this)
        {
        case ACCESS_GRANTED_VALID_LICENSE:
            return "License valid";
        case ACCESS_DENIED_VALID_SIGNATURE:
            return "License signature valid";
        case ACCESS_DENIED_VALID_MESSAGE:
            return "Licence valid for the given application";
        case ACCESS_DENIED_NOT_VERIFIED:
            return "License not evaluated.";
        case ACCESS_DENIED_INVALID_LICENSE:
            return "License invalid for the given application.";
        case ACCESS_DENIED_LICENSE_NOT_FOUND:
            return "License key file could not be found. " +
                "Ensure that the assets directory contains at least one " +
                ".lic" +
                " file with valid license";

        case INVALID_MESSAGE_NOT_FOUND:
            return "License key file did not contain a list of valid package names. Please do not modify the license file.";
        case INVALID_SIGNATURE_MISMATCH:
            return "Invalid license. Please do not modify the license file.";
        case INVALID_SIGNATURE_NOT_FOUND:
            return "License key file did not contain a signature. Please do not modify the license file.";
        case INVALID_SIGNATURE:
            return "License key file signature was invalid. Please do not modify the license file.";

        case ERROR_IO:
            return "IO error occurred while verifying the license.";
        case ERROR_INTERNAL:
            return "Internal error occurred while verifying the license.";
        default:
            return "Unknown license status";
        }
    }
}
