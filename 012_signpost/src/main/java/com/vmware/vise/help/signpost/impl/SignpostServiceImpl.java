/*
 * Serves signpost lookups where the locale arrives as text, such as "de_DE", which Spring parses
 * before SignpostManager is asked.
 */
package com.vmware.vise.help.signpost.impl;

import com.vmware.vise.help.signpost.SignpostData;
import com.vmware.vise.help.signpost.SignpostManager;
import com.vmware.vise.help.signpost.SignpostService;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

public class SignpostServiceImpl implements SignpostService {
   private static final Log _logger = LogFactory
         .getLog(SignpostServiceImpl.class);

   @Override
   public SignpostData getSignpostData(String key, String locale) {
      _logger.debug("Signpost data for " + key + "locale " + locale);
      Locale loc = StringUtils.parseLocaleString(locale);
      return SignpostManager.INSTANCE.getSignpostData(key, loc);
   }

   @Override
   public SignpostData[] getSignpostDataArray(String[] keys, String locale) {
      // Null or empty keys give null, not an empty array; otherwise the results keep the order of
      // keys and the locale is parsed once for all of them.
      if (keys == null || keys.length == 0) {
         return null;
      }
      SignpostData[] result = new SignpostData[keys.length];
      Locale loc = StringUtils.parseLocaleString(locale);
      for (int i = 0; i < keys.length; i++) {
         result[i] = SignpostManager.INSTANCE.getSignpostData(keys[i], loc);
      }
      return result;
   }

}
