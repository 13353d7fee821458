/*
 * Maps a declared property type to a transformer that coerces a raw data service value, so null or
 * mismatched values become a default, null or an exception as the two constructor flags decide.
 * One static table serves every instance, and types not in it leave the value unchanged.
 */
package com.vmware.vise.data.query.commands.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for solving the problem of receiving null and invalid type data
 * and transforms the data accordingly.
 */
public class PropertyValueHelper {
   private static final Map<Class<?>, Transformer> _transformers =
      new HashMap<Class<?>, Transformer>();

   static {
      _transformers.put(Byte.class, new ByteTransformer());
      _transformers.put(Short.class, new ShortTransformer());
      _transformers.put(Integer.class, new IntegerTransformer());
      _transformers.put(Long.class, new LongTransformer());
      _transformers.put(Float.class, new FloatTransformer());
      _transformers.put(Double.class, new DoubleTransformer());
      _transformers.put(Boolean.class, new BooleanTransformer());

      // Primitive types share the wrapper's transformer, so an int field and an Integer field get
      // the same conversion and default.
      _transformers.put(byte.class, _transformers.get(Byte.class));
      _transformers.put(short.class, _transformers.get(Short.class));
      _transformers.put(int.class, _transformers.get(Integer.class));
      _transformers.put(long.class, _transformers.get(Long.class));
      _transformers.put(float.class, _transformers.get(Float.class));
      _transformers.put(double.class, _transformers.get(Double.class));
      _transformers.put(boolean.class, _transformers.get(Boolean.class));

      _transformers.put(String.class, new StringTransformer());
   }

   private final boolean _useDefaultWhenNull;
   private final boolean _useDefaultWhenTypeMismatch;

   public PropertyValueHelper(boolean useDefaultWhenNull,
      boolean useDefaultWhenTypeMismatch) {
      this._useDefaultWhenNull = useDefaultWhenNull;
      this._useDefaultWhenTypeMismatch = useDefaultWhenTypeMismatch;
   }

   /**
    * Example: with propertyType int and data "42", the Integer transformer parses 42; with data
    * null and useDefaultWhenNull true, it gives 0.
    */
   public Object getPropertyValue(String propName, Object data,
      Class<?> propertyType) {
      // unknown type
      if (propertyType == null) {
         return data;
      }

      // Any type outside the table, Character for example, gets data back unchanged.
      Transformer transformer = _transformers.get(propertyType);
      if (transformer == null) {
         return data;
      }

      return transformer
         .value(propName, data, this._useDefaultWhenNull,
            this._useDefaultWhenTypeMismatch);
   }
}
