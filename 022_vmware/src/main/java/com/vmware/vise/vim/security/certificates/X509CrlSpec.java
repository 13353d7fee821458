package com.vmware.vise.vim.security.certificates;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vise.util.security.CertificateUtil;

import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is representing an X509 certificate revocation list
 */
@data
public class X509CrlSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   private static final Log _logger = LogFactory.getLog(X509CrlSpec.class);

   /**
    * Certificate Revocation list issuer
    */
   public String issuer;

   /**
    * Certificate Revocation list issuer distinguished values map
    */
   public Map<String, String> issuerDnMap;

   /**
    * Certificate Revocation list next update
    */
   public Date nextUpdate;

   /**
    * Certificate Revocation list previous update
    */
   public Date thisUpdate;

   /**
    * Certificate Revocation list type
    */
   public String type;
   
   /**
    * Certificate Revocation list version
    */
   public int version;
   
   /**
    * Certificate Revocation list signing signature algorithm
    */
   public String algorithm;
      
   /**
    *Certificate Revocation list revoked certificates details 
    */
   public List<X509CrlEntrySpec> revokedCertificates;
   
   
   /**
    * @param x509Crl 
    * 
    */
   public X509CrlSpec(X509CRL x509Crl) {
      super();
      // The issuer string is parsed into issuerDnMap below, so both fields always describe the
      // same name.
      this.issuer = x509Crl.getIssuerX500Principal().getName();
      this.issuerDnMap = CertificateUtil.getDistinguishedNameValues(this.issuer);
      // nextUpdate is optional in a CRL and may be null. thisUpdate is always present.
      this.nextUpdate = x509Crl.getNextUpdate();
      this.thisUpdate = x509Crl.getThisUpdate();
      this.type = x509Crl.getType();
      this.version = x509Crl.getVersion();
      this.algorithm = x509Crl.getSigAlgName();
      
      // Always non-null, and empty when the CRL revokes nothing, so callers can iterate without a
      // null check.
      this.revokedCertificates = new ArrayList<X509CrlEntrySpec>();
      // The CRL API returns null rather than an empty set when there are no entries. The check
      // below handles that.
      Set<? extends X509CRLEntry> revokedHashSet = x509Crl.getRevokedCertificates();
      
      if (revokedHashSet != null) {
         // The list follows the set's iteration order, which the CRL API does not define. Do not
         // rely on CRL order.
         for (X509CRLEntry x509CrlEntry : revokedHashSet) {
            X509CrlEntrySpec x509CrlEntrySpec = new X509CrlEntrySpec(x509CrlEntry);
            this.revokedCertificates.add(x509CrlEntrySpec);
         }
      }
   }
}
