package se.elnolia.security.cppsec.esa.checksum;

import se.elnolia.cello.ipsec.IpSecMo;
import se.elnolia.security.cppsec.esa.IpSecChecksums;
import se.elnolia.security.cppsec.esa.IpSecInstallationException;
import se.elnolia.security.cppsec.esa.wrapper.EsaConstants;
import se.elnolia.security.cppsec.esa.wrapper.EsaConstantsFactory;
import se.elnolia.security.cppsec.esa.wrapper.MoRepositoryWrapper;
import se.elnolia.security.cppsec.esa.wrapper.MoRepositoryWrapperFactory;

/**
 * This calculates checksum as unique identification for some content.
 */
public class IpSecChecksumCalculator {
    private final MoRepositoryWrapper moRepository;
    private final IpSecMo ipSecMo;
    private final EsaConstants constants;

    /**
     * Creates a calculator for the IpSec checksum.
     */
    public IpSecChecksumCalculator() {
        moRepository = MoRepositoryWrapperFactory.getMoRepositoryWrapper();
        // The lookup may return null. This is checked only when calculateIpSecChecksum runs, so
        // construction never fails for a missing MO.
        ipSecMo = (IpSecMo) moRepository.lookup("ManagedElement=1,IpSystem=1,IpSec=1");
        constants = EsaConstantsFactory.getEsaConstants();
    }

    /**
     * Calculates all Ipsec checksums based on Mos.
     * @return
     * The values of all the IpSec checksums.
     * @throws IpSecInstallationException
     * If any checksum calculation fails.
     */
    public IpSecChecksums calculateIpSecChecksum() throws IpSecInstallationException {
        String checksum;

        if (ipSecMo == null) {
            throw new IpSecInstallationException(
                    "Invalid system configuration, missing IpSecMo.");
        }

        checksum = calculateChecksum();

        return new IpSecChecksumsImpl(checksum);
    }

    private String calculateChecksum() throws IpSecInstallationException {
        String saResult;

        try {
            Checksum cs = new Checksum();
            // Only the certificate expiry warning time goes into the IpSec checksum. Any failure,
            // including runtime errors, is wrapped as IpSecInstallationException.
            cs.addInt(ipSecMo.getCertExpirWarnTime(null));
            saResult = cs.getValue();
        } catch (Throwable t) {
            throw new IpSecInstallationException(
                    "Unable to calculate checksum for SL1: ", t);
        }

        return saResult;
    }
}
