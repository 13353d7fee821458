/*
 * Wraps one updated object together with its source, a delta flag, the names of the delta
 * properties and metadata for the client. Items are created only through of, which marks the data
 * as complete, or deltaOf, which marks it as holding only changed properties. Both start with an
 * empty list and an empty map that callers fill afterwards.
 */
package com.vmware.vise.vim.commons.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartialUpdateItem<T> {

   public Object  source;

   /**
    * The updated object
    */
   public T data;

   /**
    * Whether the data holds only the changed properties
    */
   public boolean isDelta;

   /**
    * The names of the properties that represent the delta
    */
   public List<String> deltaProperties;

   /**
    * Additional metadata that can be used for serialization/deserialization
    * on the client side
    */
   public Map<String, Object> metadata;

   public static <T> PartialUpdateItem<T> of(T data, Object source) {
      return new PartialUpdateItem<>(data, source, false);
   }

   public static <T> PartialUpdateItem<T> deltaOf(T data, Object source) {
      return new PartialUpdateItem<>(data, source, true);
   }

   /**
    * Private, so of and deltaOf are the only ways to create an item. deltaProperties starts empty
    * even for deltaOf, so callers add the property names themselves.
    */
   private PartialUpdateItem(T data, Object source, boolean isDelta) {
      this.data = data;
      this.source = source;
      this.isDelta = isDelta;
      this.deltaProperties = new ArrayList<>();
      this.metadata = new HashMap<>();
   }

   /**
    * Replaces any earlier value for the same key. It relies on metadata being non-null, which
    * holds unless setMetadata was given null.
    */
   public void assignMetadata(String key, Object value) {
      this.metadata.put(key, value);
   }

   public Object getSource() {
      return source;
   }

   public void setSource(Object source) {
      this.source = source;
   }

   public T getData() {
      return data;
   }

   public void setData(T data) {
      this.data = data;
   }

   public void setIsDelta(boolean isDelta) {
      this.isDelta = isDelta;
   }

   public boolean getIsDelta() {
      return isDelta;
   }

   public List<String> getDeltaProperties() {
      return deltaProperties;
   }

   /**
    * Stores the caller's list reference without copying it, so later changes to that list show
    * through this item.
    */
   public void setDeltaProperties(List<String> deltaProperties) {
      this.deltaProperties = deltaProperties;
   }

   public Map<String, Object> getMetadata() {
      return metadata;
   }

   public void setMetadata(Map<String, Object> metadata) {
      this.metadata = metadata;
   }

}
