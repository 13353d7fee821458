/*
 * Wraps one revoked-certificate entry of an X.509 CRL as a data object, copying its serial number,
 * revocation reason and date, plus the issuer name and its distinguished-name parts when the entry
 * names its own issuer.
 */
package com.vmware.vise.vim.security.certificates;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vise.util.security.CertificateUtil;

import java.security.cert.CRLReason;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is representing an X509 certificate revocation list entry
 */
@data
public class X509CrlEntrySpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private static final Log _logger = LogFactory.getLog(X509CrlEntrySpec.class);

   /**
    * Certificate Revocation list element serial number
    */
   public String serialNumber;

   /**
    * Certificate Revocation reason
    */
   public CRLReason revocationReason;

   /**
    * Certificate Revocation date
    */
   public Date revocationDate;

   /**
    * Certificate Revocation issuer
    */
   public String issuer;

   /**
    * Issuer distinguished names map
    */
   public Map<String, String> issuerDnMap;


   /**
    * @param x509CrlEntry
    */
   public X509CrlEntrySpec(X509CRLEntry x509CrlEntry) {
      super();
      // The BigInteger serial is stored as its decimal string.
      this.serialNumber = x509CrlEntry.getSerialNumber().toString();
      // Null when the entry has no reason-code extension.
      this.revocationReason = x509CrlEntry.getRevocationReason();
      this.revocationDate = x509CrlEntry.getRevocationDate();

      X500Principal certificateIssuer = x509CrlEntry.getCertificateIssuer();

      // For an entry without its own certificate issuer, the CRL's issuer applies, so issuer and
      // issuerDnMap stay null here.
      if (certificateIssuer != null) {
         // getName() yields the RFC 2253 form, which is then split into name/value pairs.
         this.issuer = certificateIssuer.getName();
         this.issuerDnMap = CertificateUtil.getDistinguishedNameValues(this.issuer);
      }
   }
}
