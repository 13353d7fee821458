package com.vmware.vise.vim.cm.impl;

import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vise.security.UserSessionListener;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.cm.CmFactory;
import com.vmware.vise.vim.cm.ComponentManagerService;
import com.vmware.vise.vim.cm.LoginCallback;
import com.vmware.vise.vim.commons.vmomi.HttpConfigurationProvider;

import java.lang.invoke.MethodHandles;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CMFactory uses the underlying ComponentManagerService which clients (such as
 * instances of VcService) can be initialized with.
 *
 * The CmFactory also creates a singleton instance of ComponentManagerService
 * per user session using the {@link UserSessionListener}.
 *
 */
public class CmFactoryImpl implements CmFactory, UserSessionListener {
   private static final Log _logger = LogFactory.getLog(MethodHandles.lookup().lookupClass());

   private final ComponentManagerLocator _cmLocator;
   private final VmodlContext _cmVmodlContext;
   @Nullable
   private final HttpConfigurationProvider _httpConfigProvider;

   private static final String CM_SESSION_KEY = "ComponentManagerService";
   private static final String CM_SYNC_OBJECT = "CmSyncObject";

   /**
    * @param cmLocator
    *           locator for getting a port connected to CM service
    * @param cmVmodlContext
    *           vmodl context for CM service
    *
    * @deprecated use {@link #CmFactoryImpl(ComponentManagerLocator, VmodlContext, HttpConfigurationProvider)}
    */
   @Deprecated
   public CmFactoryImpl(ComponentManagerLocator cmLocator, VmodlContext cmVmodlContext) {
      // The validate flag is false because this deprecated path has no HTTP configuration
      // provider. ComponentManagerServiceImpl is then built without one.
      this(/*validate*/ false,
           ValidationUtil.notNull(cmLocator, "cmLocator is null"),
           ValidationUtil.notNull(cmVmodlContext, "cmVmodlContext is null"),
           /*httpConfigProvider*/ null);
   }

   /**
    * @param cmLocator
    *           locator for getting a port connected to CM service
    * @param cmVmodlContext
    *           vmodl context for CM service
    * @param httpConfigProvider used to configure the outbound connection.
    */
   public CmFactoryImpl(@Nonnull ComponentManagerLocator cmLocator,
                        @Nonnull VmodlContext cmVmodlContext,
                        @Nonnull HttpConfigurationProvider httpConfigProvider) {
      this(/*validate*/ true,
           ValidationUtil.notNull(cmLocator, "cmLocator is null"),
           ValidationUtil.notNull(cmVmodlContext, "cmVmodlContext is null"),
           ValidationUtil.notNull(httpConfigProvider, "httpConfigProvider is null"));
   }

   private CmFactoryImpl(boolean validate,
                         ComponentManagerLocator cmLocator,
                         VmodlContext cmVmodlContext,
                         HttpConfigurationProvider httpConfigProvider) {
      this._cmLocator = cmLocator;
      this._cmVmodlContext = cmVmodlContext;
      this._httpConfigProvider = httpConfigProvider;
   }

   @Override
   public ComponentManagerService getComponentManagerService(LoginCallback loginCallback) {

      //Quick (non-synchronized check)
      ComponentManagerService component = (ComponentManagerService)
            SessionUtil.getData(CM_SESSION_KEY);

      if (component != null) {
         return component;
      }

      HttpSession session = SessionUtil.getHttpSession(false);
      // Without a session, each call builds a new instance that is never stored, so sessionEnded
      // never cleans it up.
      if (session == null) {
         //If there is no session saved the component on-the-fly.
         // Sessions are not always available.
         _logger.warn("There's no HTTP session. Creating an instance on the fly");
         component = createComponentManagerServiceImpl(loginCallback);
      } else {
         //If there is session, synchronize on it to make sure only one instance is created
         synchronized (SessionUtil.getSyncObject(CM_SYNC_OBJECT, session)) {
            component = (ComponentManagerService)
                  SessionUtil.getData(CM_SESSION_KEY);
            if (component != null) {
               return component;
            }

            ComponentManagerServiceImpl componentImpl = createComponentManagerServiceImpl(loginCallback);
            SessionUtil.setData(CM_SESSION_KEY, componentImpl);
            component = componentImpl;

            // The identity hash lets log lines tell the stored instances of different sessions
            // apart.
            _logger.info("Stored a " +  componentImpl.getClass().getSimpleName() +
                  "@" + Integer.toHexString(System.identityHashCode(componentImpl)) +
                  " into the session");
         }
      }

      return component;
   }

   private ComponentManagerServiceImpl createComponentManagerServiceImpl(LoginCallback loginCallback) {
      // Chooses the ComponentManagerServiceImpl constructor that matches whether an HTTP
      // configuration provider was supplied.
      return _httpConfigProvider != null ?
            new ComponentManagerServiceImpl(_cmLocator, loginCallback, _cmVmodlContext, _httpConfigProvider)
            : new ComponentManagerServiceImpl(_cmLocator, loginCallback, _cmVmodlContext);
   }


   @Override
   public void sessionStarted(HttpSessionEvent sessionEvent, Locale locale) throws Exception {
      // Do nothing here
   }

   @Override
   public void sessionEnded(HttpSessionEvent sessionEvent) throws Exception {
      //If a session was created
      ComponentManagerServiceImpl component = (ComponentManagerServiceImpl)
            SessionUtil.getData(CM_SESSION_KEY, sessionEvent.getSession());
      // Only the instance stored in the session is cleaned up. Instances created without a session
      // are not reached here.
      if (component != null) {
         //Perform the component manager cleanup
         component.cleanup();
      }
   }
}
