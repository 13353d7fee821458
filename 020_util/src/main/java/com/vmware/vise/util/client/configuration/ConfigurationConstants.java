package com.vmware.vise.util.client.configuration;

/**
 * Constants related to the dynamic properties of the webclient.
 */
public class ConfigurationConstants {

   /**
    * Property used to control whether web client should execute post-logout
    * activities in the backend upon receiving a single logout notification
    * from the SSO service.
    */
   public static final String WEBSSO_HANDLE_LOGOUT_NOTIFICATIONS = "websso.handleLogoutNotifications";
   /**
    * Default for the key just above. Each *_DEFAULT_VALUE constant pairs with the key declared
    * before it.
    */
   public static final boolean WEBSSO_HANDLE_LOGOUT_NOTIFICATIONS_DEFAULT_VALUE = false;

   public static final String USE_UNSTABLE_VMODL = "use.unstable.vmodl";
   public static final boolean USE_UNSTABLE_VMODL_DEFAULT_VALUE = false;

   /**
    * Unlike the keys above, this key has no paired default constant.
    */
   public static final String INSTALLATION_ID = "installation.id";
}
