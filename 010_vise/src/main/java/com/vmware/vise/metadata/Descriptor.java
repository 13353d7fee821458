package com.vmware.vise.metadata;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import com.vmware.vise.core.model.data;
import com.vmware.vise.metadata.impl.jaxb.JaxbTagsMapAdapter;
import com.vmware.vise.util.i18n.MessageLocalizer;
import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * Base of the metadata descriptors. Text fields may hold ${key} message keys, which
 * buildLocalizedCopy replaces with their messages.
 */
@data
@XmlTransient
public abstract class Descriptor {
   /** The name of the described item. */
   public String name;
   /** Free-form tags. */
   @XmlJavaTypeAdapter(JaxbTagsMapAdapter.class)
   public Map<String, String> tags;

   /**
    * A deep copy of this descriptor with its message keys localized.
    */
   public Descriptor buildLocalizedCopy(MessageLocalizer localizer) {
      Descriptor copy;
      try {
         copy = getClass().getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException("Cannot copy " + getClass().getName(), e);
      }
      copyFieldsTo(copy, true);
      copy.localize(localizer);
      return copy;
   }

   /**
    * Copies the fields of this descriptor to the target; a deep copy copies the tags and
    * nested descriptors too.
    */
   protected void copyFieldsTo(Descriptor target, boolean isDeep) {
      target.name = name;
      target.tags = (isDeep && tags != null) ? new HashMap<String, String>(tags) : tags;
   }

   /**
    * Replaces the message keys of the text fields with their messages.
    */
   protected void localize(MessageLocalizer localizer) {
   }

   /**
    * The text with its message keys replaced.
    *
    * @throws MetadataServiceI18nException when the text holds a malformed key
    */
   protected String localize(String text, MessageLocalizer localizer) {
      try {
         return ResourceUtil.localizeString(text, localizer);
      } catch (ParseException e) {
         throw new MetadataServiceI18nException(e.getMessage(), this);
      }
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + "[" + name + "]";
   }
}
