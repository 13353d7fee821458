/*
 * Stand-in for the certificate store client library (VECS): one entry of a store as a query
 * returns it.
 */
package com.vmware.identity.vecs;

import java.security.cert.X509Certificate;
import java.util.Date;

public class VecsEntry {

   private final String _alias;
   private final boolean _privateKeyEntry;
   private final Date _date;
   private final X509Certificate[] _certificateChain;

   VecsEntry(String alias, boolean privateKeyEntry, Date date,
         X509Certificate[] certificateChain) {
      _alias = alias;
      _privateKeyEntry = privateKeyEntry;
      _date = date;
      _certificateChain = certificateChain;
   }

   public String getAlias() {
      return _alias;
   }

   /** True for a private key with its chain, false for a trusted certificate. */
   public boolean isPrivateKeyEntry() {
      return _privateKeyEntry;
   }

   public Date getDate() {
      return _date;
   }

   /** The chain, first the entry's own certificate; null at INFO_LEVEL_1. */
   public X509Certificate[] getCertificateChain() {
      return _certificateChain;
   }
}
