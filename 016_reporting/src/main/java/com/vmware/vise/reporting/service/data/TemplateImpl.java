/*
 * A Template built on BaseObject, with an identity derived from its manifest. After the base
 * constructor stores the resources, the constructor builds a Uri from three manifest properties.
 * It also seeds OBJECT_NAME with the bundle name translated through a default resource bundle,
 * keeping the raw bundle name if that fails. getName can later swap in a localized name, and
 * getPreview serves the stored "preview.png" resource.
 */
package com.vmware.vise.reporting.service.data;

import com.vmware.vise.core.model.data;
import com.vmware.vise.reporting.ReportDef;
import com.vmware.vise.reporting.ReportingException;
import com.vmware.vise.reporting.util.Logger;
import com.vmware.vise.reporting.util.Utils;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;

@data(name = "Template")
public class TemplateImpl extends BaseObject implements Template {
   private static final long serialVersionUID = 1L;
   private transient static Log _log = Logger.getLog(TemplateImpl.class);

   /**
    * Shadows the random Uri that BaseObject keeps for its internalizer; getUri returns this one
    * instead.
    */
   private Uri _uri;

   public TemplateImpl(ReportDef descriptor) {
      super(descriptor);
      String prodname = getManifest().getProperty("ProductName");
      String bundleName = getManifest().getProperty("BundleName");
      String bundver = getManifest().getProperty("BundleVersion");
      // Example: ProductName "P", BundleName "B", BundleVersion "1" give "P-B-1"; a missing
      // property appears as "null".
      _uri = Uri.fromString(String.format("%s-%s-%s", prodname, bundleName, bundver)); // create template uri based on concatenation of properties

      // prepopulate template name from resource bundle
      String tmplname = bundleName; // fall back name
      try {
         // get the default resource bundle
         tmplname = Utils.createResourceBundle(this, null).getString(bundleName);
      } catch (Throwable e) {
         _log.warn("Could not create a default Resource bundle");
         // skip translation of template name
      }
      set(OBJECT_TYPE, Template.class.getSimpleName());
      set(OBJECT_NAME, tmplname);
   }

   public TemplateImpl() {}

   public Uri getUri() {
      return _uri;
   }

   public String getName() {
      String objectName = (String)this.get(OBJECT_NAME);
      String bundleName = getManifest().getProperty("BundleName");
      Object localizedObject = null;
      Properties localizedResource = null;
      localizedObject = super.getParams().get(LOCALIZED_RESOURCE);
      if (localizedObject != null && localizedObject instanceof Properties) {
         localizedResource = (Properties) localizedObject;
         String newObjectName = localizedResource.getProperty(bundleName);
         // Writes the localized name back into OBJECT_NAME, so later reads of that param see the
         // translated name.
         if (newObjectName != null && !newObjectName.isEmpty() && !objectName.equals(newObjectName)) {
            this.set(OBJECT_NAME, newObjectName);
            objectName = newObjectName;
         }
      }
      return objectName;
   }

   public boolean equals( Object obj ) {
      if ( obj instanceof Template ) {
         Template template = (Template) obj;
         // Templates from the same product, bundle and version compare equal.
         return template.getUri().equals( getUri() );
      }
      return false;
   }

   public byte[] getPreview() {
      try {
         // A missing resource raises FileNotFoundException, an IOException, so the caller gets
         // null as ReportingObject allows.
         return Utils.inputStream2bytes(getResource("preview.png"));
      } catch (IOException e) {
         _log.warn("Could not retrieve the fac simile image", e);
         return null;
      }
   }

   public void setPreview(Object image) {
      // the preview cannot be set
      throw new ReportingException("Operation not supported");
   }
}
