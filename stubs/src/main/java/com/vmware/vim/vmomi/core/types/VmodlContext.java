// Stands in for the management server's client binding (outside code): the set of loaded binding packages.
package com.vmware.vim.vmomi.core.types;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.stream.XMLStreamReader;

import com.vmware.vim.vmomi.core.exception.UnmarshallException;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;

/**
 * The binding packages the process uses. It is created once (initContext); getContext fails with
 * IllegalStateException before that.
 */
public class VmodlContext {
   private static volatile VmodlContext _context;
   private static final List<String> _packages = new CopyOnWriteArrayList<String>();

   private VmodlContext() {
   }

   public static synchronized VmodlContext initContext(String[] packages) {
      if (_context == null) {
         _context = new VmodlContext();
      }
      _context.loadVmodlPackages(packages, false);
      return _context;
   }

   public static VmodlContext createContext(String[] packages) {
      return initContext(packages);
   }

   public static VmodlContext getContext() {
      VmodlContext context = _context;
      if (context == null) {
         throw new IllegalStateException("The VMODL context has not been initialized");
      }
      return context;
   }

   /** The binding packages loaded so far. */
   public static List<String> loadedPackages() {
      return _packages;
   }

   public void loadVmodlPackages(String[] packages, boolean ignoreLoaded) {
      if (packages == null) {
         return;
      }
      for (String p : packages) {
         if (!_packages.contains(p)) {
            _packages.add(p);
         }
      }
   }

   public VmodlTypeMap getVmodlTypeMap() {
      return VmodlTypeMap.Factory.getTypeMap();
   }

   /**
    * Reads the text of an element as a value of the field's type (of an element of an array
    * type): strings, numbers and booleans; a reference from the element's xlink:href,
    * urn:vmomi:&lt;type&gt;:&lt;id&gt;:&lt;server guid&gt;; a data object from its child elements,
    * each the text of the public field of its name.
    */
   public Unmarshaller createQSResponseUnmarshaller(VmodlVersion version, ClassLoader loader) {
      return new Unmarshaller() {
         @Override
         public Object unmarshal(VmodlField field, XMLStreamReader reader) throws Exception {
            Class<?> c = field.getType() == null ? String.class : field.getType().getTypeClass();
            c = c.isArray() ? c.getComponentType() : c;
            if (com.vmware.vim.binding.vmodl.DataObject.class.isAssignableFrom(c)) {
               Object value = c.getDeclaredConstructor().newInstance();
               while (reader.nextTag() == XMLStreamReader.START_ELEMENT) {
                  c.getField(reader.getLocalName()).set(value, reader.getElementText());
               }
               return value;
            }
            String href = reader.getAttributeValue("http://www.w3.org/1999/xlink", "href");
            String text = reader.getElementText();
            if (c == com.vmware.vim.binding.vmodl.ManagedObjectReference.class && href != null
                  && href.split(":").length == 5) {
               String[] urn = href.split(":");
               return new com.vmware.vim.binding.vmodl.ManagedObjectReference(urn[2], urn[3], urn[4]);
            }
            if (c == String.class || c == Object.class) {
               return text;
            } else if (c == int.class || c == Integer.class) {
               return Integer.valueOf(text.trim());
            } else if (c == long.class || c == Long.class) {
               return Long.valueOf(text.trim());
            } else if (c == boolean.class || c == Boolean.class) {
               return Boolean.valueOf(text.trim());
            } else if (c == short.class || c == Short.class) {
               return Short.valueOf(text.trim());
            } else if (c == double.class || c == Double.class) {
               return Double.valueOf(text.trim());
            }
            throw new UnmarshallException("Cannot read a value of type " + c.getName());
         }
      };
   }
}
