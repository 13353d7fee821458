package com.vmware.vise.vim.commons.vapi;

import com.vmware.vise.util.ValidationUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Simple implementation of {@link ResourceModelTypeProviderService}, which
 * associates a static {@link ResourceModelTypeProvider} with a <b>static</b>
 * set of package names (which determine whether the provider can handle a type
 * or not).
 */
public class SimpleResourceModelTypeProviderService
                                   implements ResourceModelTypeProviderService {
   private final Set<String>                _packageNames;
   private final ResourceModelTypeProvider  _provider;

   /**
    * Constructor
    *
    * @param packageNames
    * array of package names. A null or empty array results in a set with a
    * single null element.
    * @param provider
    * non-null {@link ResourceModelTypeProvider}
    */
   public SimpleResourceModelTypeProviderService(
                         ResourceModelTypeProvider provider,
                         String ...packageNames) {
      this(provider, toPackageNamesSet(packageNames));
   }

   /**
    * Constructor
    *
    * @param packageNamesSet
    * non-null set of package names with at least one package names.
    * @param provider
    * non-null {@link ResourceModelTypeProvider}
    * @throws IllegalArgumentException if {@code packageNamesSet} is an empty
    * set.
    */
   public SimpleResourceModelTypeProviderService(
                                          ResourceModelTypeProvider provider,
                                          Set<String> packageNamesSet) {
      ValidationUtil.paramsNotNull(packageNamesSet, provider);
      if (packageNamesSet.isEmpty()) {
         throw new IllegalArgumentException(
                  "The set of packageNames shouldn't be empty");
      }
      _packageNames = packageNamesSet;
      _provider = provider;
   }

   /**
    * Converts an array of packageNames in a set of packageNames.
    *
    * @param packageNames - a possibly empty array of package names.
    * A non-empty array for the set includes (duplicate removal) all the
    * elements of {@code packageNames}. An empty array for the set
    * includes a single null element.
    * @return a non-empty set of package names.
    */
   private static Set<String> toPackageNamesSet(String ...packageNames) {
      if (packageNames == null || packageNames.length == 0) {
         return Collections.singleton(null);
      } else if (packageNames.length == 1) {
         return Collections.singleton(packageNames[0]);
      }
      Set<String> packageNamesSet = new HashSet<String>(packageNames.length);
      for (String packageName : packageNames) {
         packageNamesSet.add(packageName);
      }
      return packageNamesSet;
   }

   /* (non-Javadoc)
    * @see com.vmware.vise.vim.commons.vapi.
    * ResourceModelTypeProviderService#getPackageNames()
    */
   @Override
   public Set<String> getPackageNames() {
      return _packageNames;
   }

   /* (non-Javadoc)
    * @see com.vmware.vise.vim.commons.vapi.
    * ResourceModelTypeProviderService#getResourceModelTypeProvider()
    */
   @Override
   public ResourceModelTypeProvider getResourceModelTypeProvider() {
      return _provider;
   }

}
