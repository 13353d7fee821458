/*
 * Stand-in for the tc-KISS container API (com.vmware.tckiss.core): a plain registry of the
 * applications deployed in this JVM and of the services they export, kept in memory. Tomcat
 * feeds it through TcKissContextListener; each Spring application declares one bean
 * "tcKissRegistry" of this class, which hands itself to the RegistryAware beans of that
 * application and exports the beans named in "exportedServices".
 */
package com.vmware.tckiss.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.util.ClassUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * The registry as seen by one application. All instances share the JVM-wide state.
 */
public class TcKissRegistryImpl implements Registry, BeanPostProcessor, ApplicationContextAware,
      org.springframework.context.ApplicationListener<ApplicationContextEvent> {
   private static final Log _logger = LogFactory.getLog(TcKissRegistryImpl.class);

   private static final Map<String, Application> _applications =
         new ConcurrentHashMap<String, Application>();
   private static final List<Service> _services = new CopyOnWriteArrayList<Service>();
   private static final List<ApplicationListener> _appListeners =
         new CopyOnWriteArrayList<ApplicationListener>();
   private static final List<ServiceListener> _serviceListeners =
         new CopyOnWriteArrayList<ServiceListener>();
   /** Spring contexts of the applications, by application name. */
   private static final Map<String, ApplicationContext> _contexts =
         new ConcurrentHashMap<String, ApplicationContext>();

   private ApplicationContext _context;
   private String _applicationName;
   private List<String> _exportedServices = new ArrayList<String>();
   private boolean _refreshed;
   /**
    * Listeners of this application added before its context was refreshed: they hear about the
    * applications already deployed once the exported services are in place.
    */
   private final List<ApplicationListener> _pendingReplays = new ArrayList<ApplicationListener>();
   /** The application listeners added through this instance, dropped when its context closes. */
   private final List<ApplicationListener> _ownListeners =
         new CopyOnWriteArrayList<ApplicationListener>();

   // ---- the host side: called by TcKissContextListener when Tomcat starts or stops a web app

   /**
    * Registers a started application, exports its class service and tells the listeners.
    */
   public static void addApplication(Application app) {
      // A listener declared both for all contexts and in the application's own context file
      // reports the start twice.
      if (_applications.putIfAbsent(app.getName(), app) != null) {
         return;
      }
      if (app.getApplicationContext() == null) {
         app.setApplicationContext(_contexts.get(app.getName()));
      }
      exportService(new Service(app.getName() + ".classService",
            new ApplicationClassService(app.getClassLoader()),
            new Class<?>[] { com.vmware.tckiss.common.ClassService.class }, app.getName()));
      _logger.info("Application added: " + app.getContextPath());
      fire(new ApplicationEvent(ApplicationEvent.ADD, app), _appListeners);
   }

   /**
    * Unregisters a stopping application and withdraws its services.
    */
   public static void removeApplication(String name) {
      Application app = _applications.remove(name);
      if (app == null) {
         return;
      }
      withdrawServices(name);
      _logger.info("Application removed: " + app.getContextPath());
      fire(new ApplicationEvent(ApplicationEvent.REMOVE, app), _appListeners);
   }

   private static void fire(ApplicationEvent evt, List<ApplicationListener> listeners) {
      for (ApplicationListener listener : listeners) {
         try {
            listener.onApplicationEvent(evt);
         } catch (RuntimeException e) {
            _logger.error("Application listener failed on " + evt.getType(), e);
         }
      }
   }

   private static void exportService(Service service) {
      _services.add(service);
      ServiceEvent evt = new ServiceEvent(ServiceEvent.ADD, service);
      for (ServiceListener listener : _serviceListeners) {
         listener.onServiceEvent(evt);
      }
   }

   private static void withdrawServices(String application) {
      for (Service service : _services) {
         if (application.equals(service.getApplication())) {
            _services.remove(service);
            ServiceEvent evt = new ServiceEvent(ServiceEvent.REMOVE, service);
            for (ServiceListener listener : _serviceListeners) {
               listener.onServiceEvent(evt);
            }
         }
      }
   }

   // ---- the application side: the "tcKissRegistry" bean

   /**
    * Names of the beans of this application to export, each under all of its interfaces.
    */
   public void setExportedServices(List<String> beanNames) {
      _exportedServices = beanNames;
   }

   /**
    * The Spring contexts of the deployed applications, by application name.
    */
   public Map<String, ApplicationContext> getApplicationContexts() {
      return new LinkedHashMap<String, ApplicationContext>(_contexts);
   }

   @Override
   public void setApplicationContext(ApplicationContext context) throws BeansException {
      _context = context;
      if (context instanceof WebApplicationContext
            && ((WebApplicationContext) context).getServletContext() != null) {
         String path = ((WebApplicationContext) context).getServletContext().getContextPath();
         _applicationName = path.startsWith("/") ? path.substring(1) : path;
      } else {
         _applicationName = context.getId();
      }
   }

   @Override
   public Object postProcessBeforeInitialization(Object bean, String beanName) {
      if (bean instanceof RegistryAware) {
         ((RegistryAware) bean).setRegistry(this);
      }
      return bean;
   }

   @Override
   public Object postProcessAfterInitialization(Object bean, String beanName) {
      return bean;
   }

   @Override
   public void onApplicationEvent(ApplicationContextEvent event) {
      if (event.getApplicationContext() != _context) {
         return;
      }
      if (event instanceof ContextRefreshedEvent) {
         onRefreshed();
      } else if (event instanceof ContextClosedEvent) {
         _contexts.remove(_applicationName);
         withdrawServices(_applicationName);
         for (ApplicationListener listener : _ownListeners) {
            _appListeners.remove(listener);
         }
      }
   }

   private void onRefreshed() {
      _contexts.put(_applicationName, _context);
      Application self = _applications.get(_applicationName);
      if (self != null) {
         self.setApplicationContext(_context);
      }
      for (String beanName : _exportedServices) {
         Object bean = _context.getBean(beanName);
         exportService(new Service(beanName, bean,
               ClassUtils.getAllInterfacesForClass(bean.getClass()), _applicationName));
      }
      List<ApplicationListener> replays;
      synchronized (this) {
         _refreshed = true;
         replays = new ArrayList<ApplicationListener>(_pendingReplays);
         _pendingReplays.clear();
      }
      for (ApplicationListener listener : replays) {
         replayApplications(listener);
      }
   }

   private static void replayApplications(ApplicationListener listener) {
      for (Application app : _applications.values()) {
         listener.onApplicationEvent(new ApplicationEvent(ApplicationEvent.ADD, app));
      }
   }

   // ---- Registry

   @Override
   public Application getApplication(String name) {
      return _applications.get(name);
   }

   @Override
   public void addApplicationListener(ApplicationListener listener) {
      _ownListeners.add(listener);
      _appListeners.add(listener);
      synchronized (this) {
         if (_context != null && !_refreshed) {
            _pendingReplays.add(listener);
            return;
         }
      }
      replayApplications(listener);
   }

   @Override
   public void removeApplicationListener(ApplicationListener listener) {
      _ownListeners.remove(listener);
      _appListeners.remove(listener);
   }

   @Override
   public Service[] getServices(Class<?> type) {
      List<Service> result = new ArrayList<Service>();
      for (Service service : _services) {
         for (Class<?> intf : service.getInterfaces()) {
            if (intf.getName().equals(type.getName())) {
               result.add(service);
               break;
            }
         }
      }
      return result.toArray(new Service[result.size()]);
   }

   @Override
   public void addServiceListener(ServiceListener listener) {
      _serviceListeners.add(listener);
   }

   /**
    * The class service exported for each application: loads classes through the application's
    * class loader, limited to the packages set, if any.
    */
   private static class ApplicationClassService implements com.vmware.tckiss.common.ClassService {
      private final ClassLoader _loader;
      private volatile List<String> _packages;

      ApplicationClassService(ClassLoader loader) {
         _loader = loader;
      }

      @Override
      public Class<?> loadClass(String className) throws ClassNotFoundException {
         List<String> packages = _packages;
         if (packages != null) {
            String pkg = className.contains(".")
                  ? className.substring(0, className.lastIndexOf('.')) : "";
            if (!packages.contains(pkg)) {
               throw new ClassNotFoundException(className);
            }
         }
         if (_loader == null) {
            throw new ServiceException("The application has no class loader");
         }
         return _loader.loadClass(className);
      }

      @Override
      public void setPackages(List<String> packages) {
         _packages = packages;
      }
   }
}
