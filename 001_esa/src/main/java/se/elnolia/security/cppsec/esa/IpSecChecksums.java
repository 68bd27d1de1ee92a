package se.elnolia.security.cppsec.esa;

/**
 * Interface to get the CheckSum information.
 */
public interface IpSecChecksums {
    

   /**
    * Returns check sum information for IP SEC data
    */
   public String getSecurityCheckSumIPSec();
}
