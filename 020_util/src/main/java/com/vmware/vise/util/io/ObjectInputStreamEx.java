package com.vmware.vise.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An object input stream that resolves the classes of the objects it reads
 * through a given class loader, falling back to the default resolution.
 */
public class ObjectInputStreamEx extends ObjectInputStream {

   private final ClassLoader _classLoader;

   public ObjectInputStreamEx(ClassLoader classLoader, InputStream in) throws IOException {
      super(in);
      _classLoader = classLoader;
   }

   @Override
   protected Class<?> resolveClass(ObjectStreamClass desc)
         throws IOException, ClassNotFoundException {
      if (_classLoader != null) {
         try {
            return Class.forName(desc.getName(), false, _classLoader);
         } catch (ClassNotFoundException e) {
            // Primitive types and classes only the default loader knows.
         }
      }
      return super.resolveClass(desc);
   }
}
