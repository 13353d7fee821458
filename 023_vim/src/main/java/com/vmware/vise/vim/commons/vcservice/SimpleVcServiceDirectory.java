/*
 * Directory that maps each service GUID to exactly one VC GUID, namely the service GUID itself.
 */
package com.vmware.vise.vim.commons.vcservice;

import java.util.Collections;
import java.util.Set;

public class SimpleVcServiceDirectory implements VcServiceDirectory
{
   @Override
   public Set<String> findVcGuidsByServiceGuid(String serviceGuid) {
      return Collections.singleton(serviceGuid);
   }
}
