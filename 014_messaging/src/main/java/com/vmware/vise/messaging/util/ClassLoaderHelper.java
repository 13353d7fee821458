package com.vmware.vise.messaging.util;

import flex.messaging.io.TypeMarshallingContext;

/**
 * Loads the classes named in AMF messages. The plug-in types are found through the class loader
 * the deserializer has set on the current type marshalling context (the loader of the
 * application whose types are read), then through the thread's context class loader, then
 * through the loader of this library.
 */
public final class ClassLoaderHelper {

   private ClassLoaderHelper() {
   }

   /**
    * @param className the fully qualified class name
    * @return the class
    * @throws ClassNotFoundException if none of the class loaders has the class
    */
   public static Class<?> loadClass(String className) throws ClassNotFoundException {
      ClassLoader[] loaders = {
            TypeMarshallingContext.getTypeMarshallingContext().getClassLoader(),
            Thread.currentThread().getContextClassLoader(),
            ClassLoaderHelper.class.getClassLoader() };
      for (ClassLoader loader : loaders) {
         if (loader == null) {
            continue;
         }
         try {
            return Class.forName(className, false, loader);
         } catch (ClassNotFoundException e) {
            // try the next class loader
         }
      }
      throw new ClassNotFoundException(className);
   }
}
