package com.vmware.vise.reporting.service;

import java.util.Locale;

public interface ContextInfo {
   /**
    * The ID of the current user
    *
    * @return The ID of the current user
    */
   String getUserId();
   
   /**
    * The {@code Locale} to be used
    *
    * @return The {@code Locale} to be used
    */
   Locale getLocale(); 
}
