/*
 * Immutable pair of a CdcState and a host name, both set once in the constructor and read through
 * getters; toString renders them as "state=..., affinitizedDcHost=..." for logging.
 */
package com.vmware.vise.vim.cdc;

import com.vmware.identity.cdc.CdcState;

import javax.annotation.concurrent.Immutable;

/**
 * Holds CdcState and Affinitized PSC name.
 */
@Immutable
public class CdcData {
   private final CdcState _cdcState;
   private final String _affinitizedDcHostName;

   /**
    * Neither argument is checked, so either may be null; toString then prints "null" in its place.
    */
   public CdcData(final CdcState cdcState,
         final String affinitizedDcHostName) {
      _cdcState = cdcState;
      _affinitizedDcHostName = affinitizedDcHostName;
   }

   public CdcState getCdcState() {
      return _cdcState;
   }

   public String getAffinitizedDcHostName() {
      return _affinitizedDcHostName;
   }
   
   @Override
   public String toString() {
      return "state=" + _cdcState + ", affinitizedDcHost=" + _affinitizedDcHostName;
   }
}
