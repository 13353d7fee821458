package com.vmware.vise.reporting.service.data;

import com.vmware.vise.reporting.service.PersistencyService;

public interface ReportingObject
   extends PersistencyService.Persistable, MetaDataHolder {

   /**
    * Lets the persistence layer assign the identity. DocumentImpl and TemplateImpl do not store
    * it.
    */
   public void setUri(Uri uri);

   /**
    * Return the object's publish name
    */
   public String getName();

   /**
    * Allows for subsequent retrieval of static generated preview for the object.
    * Return null if there is no such existing image or unable to generate one
    * on-the-fly
    */
   public byte[] getPreview();
}
