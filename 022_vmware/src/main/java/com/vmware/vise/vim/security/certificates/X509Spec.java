package com.vmware.vise.vim.security.certificates;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vise.util.security.CertificateUtil;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

/**
 * This class is representing an X509 certificate
 */
@data
public class X509Spec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * Subject distinguished name
    */
   public String subject;

   /**
    * Subject distinguished names map
    */
   public Map<String, String> subjectDnMap;

   /**
    * Issuer distinguished name
    */
   public String issuer;

   /**
    * Issuer distinguished names map
    */
   public Map<String, String> issuerDnMap;

   /**
    * Serial number, in decimal
    */
   public String serialNumber;

   /**
    * Start of the validity period
    */
   public Date validFrom;

   /**
    * End of the validity period
    */
   public Date validTo;

   /**
    * Signature algorithm name
    */
   public String signatureAlgorithm;

   /**
    * @param certificate
    */
   public X509Spec(X509Certificate certificate) {
      super();
      this.subject = certificate.getSubjectX500Principal().getName();
      this.subjectDnMap = CertificateUtil.getDistinguishedNameValues(this.subject);
      this.issuer = certificate.getIssuerX500Principal().getName();
      this.issuerDnMap = CertificateUtil.getDistinguishedNameValues(this.issuer);
      this.serialNumber = certificate.getSerialNumber().toString();
      this.validFrom = certificate.getNotBefore();
      this.validTo = certificate.getNotAfter();
      this.signatureAlgorithm = certificate.getSigAlgName();
   }
}
