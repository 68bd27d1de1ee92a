package se.elnolia.security.cppsec.esa.checksum;

import se.elnolia.security.cppsec.esa.IpSecChecksums;

/**
 * Implementation of IpSecChecksums interface.
 */
public class IpSecChecksumsImpl implements IpSecChecksums {
    private final String ipSecChecksum;

    /**
     * <p>
     * Single constructor for this class supposed to be used by package only.
     * </p>
     *
     * @param ipSecChecksum
     * IpSec checksum.
     */

    protected IpSecChecksumsImpl(String ipSecChecksum) {
        // Stored unchanged, in "SHA1=..." form when built by IpSecChecksumCalculator.
        this.ipSecChecksum = ipSecChecksum;
    }

    /**
     * Gives the IpSec checksum.
     * @return
     * IpSec checksum.
     */
    @Override
    public String getSecurityCheckSumIPSec() {
        return ipSecChecksum;
    }
}
