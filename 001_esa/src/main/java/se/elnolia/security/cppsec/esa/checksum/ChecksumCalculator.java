/*
 * Derives a node's client security checksums from its Security and ManagedElementData managed
 * objects, local certificate directories and AA files. The constructor looks up both objects and
 * the path constants once. calculateChecksums then rejects a configuration where either object is
 * missing. It builds one SHA-1 fingerprint per security level, each in its own Checksum instance,
 * and adds the SSH RSA key from the proxy. A failure in any level is wrapped in a
 * SecurityActivationException naming that level, so no partial result is returned.
 */
package se.elnolia.security.cppsec.esa.checksum;

import java.util.ArrayList;

import se.elnolia.cello.managedelement.ManagedElementDataMo;
import se.elnolia.cello.security.SecurityMo;
import se.elnolia.security.cppsec.esa.EsaSecurityChecksums;
import se.elnolia.security.cppsec.esa.SecurityActivationException;
import se.elnolia.security.cppsec.esa.logger.EsaReportLogger;
import se.elnolia.security.cppsec.esa.model.SecurityData;
import se.elnolia.security.cppsec.esa.proxy.EsaProxyFactory;
import se.elnolia.security.cppsec.esa.wrapper.EsaConstants;
import se.elnolia.security.cppsec.esa.wrapper.EsaConstantsFactory;
import se.elnolia.security.cppsec.esa.wrapper.MoRepositoryWrapper;
import se.elnolia.security.cppsec.esa.wrapper.MoRepositoryWrapperFactory;

/**
 * This calculates checksum as unique identification for some content.
 */
public class ChecksumCalculator {
    private final MoRepositoryWrapper moRepository;
    private final SecurityMo securityMo;
    private final ManagedElementDataMo managedElementDataMo;
    private final EsaConstants constants;

    protected final EsaReportLogger reportLogger = EsaReportLogger.getInstance();
    private SecurityData securityData;

    /**
     * Creates a calculator for the client security checksums.
     * @param securityData
     *        EsaSecurityData is needed to get some info.
     */
    public ChecksumCalculator(SecurityData securityData) {
        moRepository = MoRepositoryWrapperFactory.getMoRepositoryWrapper();
        // A lookup may yield null. This is checked only when calculateChecksums runs, not here.
        securityMo = (SecurityMo) moRepository.lookup("ManagedElement=1,SystemFunctions=1,Security=1");
        managedElementDataMo = (ManagedElementDataMo) moRepository.lookup("ManagedElement=1,ManagedElementData=1");
        constants = EsaConstantsFactory.getEsaConstants();
        this.securityData = securityData;
    }

    /**
     * Calculates all client security checksums based on client Mos.
     * @return
     * The values of all the client checksums.
     * @throws SecurityActivationException
     * If any checksum calculation fails.
     */
    public EsaSecurityChecksums calculateChecksums() throws SecurityActivationException {
        String sCSlvl1, sCSlvl2, sCSlvl3, sshd_RSA_fingerprint;

        if (securityMo == null || managedElementDataMo == null) {
            throw new SecurityActivationException(
                    "Invalid system configuration, missing Managed Objects.");
        }

        sCSlvl1 = calculateChecksumSl1();
        sCSlvl2 = calculateChecksumSl2();
        sCSlvl3 = calculateChecksumSl3();
        sshd_RSA_fingerprint = calculateChecksumSsh();

        // The constructor takes SL1, SL2 and SL3 in that order, then the SSH key.
        return new EsaSecurityChecksumsImpl(sCSlvl1, sCSlvl2, sCSlvl3, sshd_RSA_fingerprint);
    }

    private String calculateChecksumSsh() throws SecurityActivationException {
        // The SSH value is returned exactly as the proxy gives it, without hashing.
        return EsaProxyFactory.getEsaProxy().getSshRsaKey();
    }

    private String calculateChecksumSl1() throws SecurityActivationException {
        String saResult;

        try {
            Checksum cs = new Checksum();
            // Each attribute is read with a null argument and hashed as decimal text. The wanted
            // level comes from the SecurityData given to the constructor, not from the managed
            // object.
            cs.addInt(securityMo.getFileTransferClientMode(null));
            cs.addBoolean(securityMo.getTelnetAndFTPServersActive(null));
            cs.addInt(securityData.getWantedSecurityLevel());
            cs.addInt(securityMo.getOperationalSecurityLevel(null));
            saResult = cs.getValue();
        } catch (Throwable t) {
            throw new SecurityActivationException(
                    "Unable to calculate checksum for SL1: ", t);
        }

        return saResult;
    }
    
    private String calculateChecksumSl2() throws SecurityActivationException {
        String saResult;

        try {
            Checksum cs = new Checksum();
            // The count of trusted certificates is hashed as well, so the fingerprint covers the
            // number of certificate files besides their contents.
            cs.addInt(cs.addCertsFromDir(constants.getCorbaPeersPath()));
            cs.addString(managedElementDataMo.getLogonServerAddress(null));
            saResult = cs.getValue();
        } catch (Throwable t) {
            throw new SecurityActivationException(
                    "Unable to calculate checksum for SL2: ", t);
        }

        return saResult;
    }

    private String calculateChecksumSl3() throws SecurityActivationException {
        String saResult;

        try {
            Checksum cs = new Checksum();
            // The two directory counts are summed into one int. For example, 2 signer certificates
            // and 3 AA server certificates hash as addInt(5).
            cs.addInt(cs.addCertsFromDir(constants.getLocalAaDbFileSignersPath())
                    + cs.addCertsFromDir(constants.getAAServersPath()));
            // A missing authorization or user database file is logged and skipped instead of
            // failing the level.
            cs.addFile(constants.getLocalAuthorizationFilePath());
            cs.addFile(constants.getLocalUserDbFilePath());
            String[] addressList = securityMo.getAAServerIPAddressList(null);
            ArrayList arrayList = new ArrayList<String>();
            // Unset ("0.0.0.0") and empty addresses are left out of the checksum
            for (int i = 0; i < addressList.length; i++){
                if(!(addressList[i].equals("0.0.0.0") || addressList[i].equals(""))){
                    arrayList.add(addressList[i]);
                }
            }
            cs.addStringArray((String[]) arrayList.toArray(new String[0]));
            cs.addInt(securityMo.getAuthorizationCacheTimeOut(null));
            cs.addInt(securityMo.getCertExpirWarnTime(null));
            saResult = cs.getValue();
        } catch (Throwable t) {
            // Catching Throwable means runtime errors, such as a null attribute value, are also
            // reported as this checked exception.
            throw new SecurityActivationException(
                    "Unable to calculate checksum for SL3: ", t);
        }

        return saResult;
    }
}
