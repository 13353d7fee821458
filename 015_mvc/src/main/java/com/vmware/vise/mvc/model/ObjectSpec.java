package com.vmware.vise.mvc.model;

import com.vmware.vise.util.IUID;

import java.util.HashMap;

/**
 * Has no XmlRootElement, unlike the other specs here. It is nested as contentSpec in ComponentSpec
 * and ViewSpecInternal.
 */
public class ObjectSpec implements IUID
{
   /**
    * CAUTION!!! Always set a UID for this object if the object can be returned in
    * a response to the client. Otherwise an exception will happen when trying to return
    * an ObjectSpec having objectUid = null.
    */
   private String _uid;

   /**
    * If true then a vCenter selector button is displayed in the breadcrumbs. Default is false.
    * Though strange, set this to true when you need to display global information such as
    * system health or recent tasks, but you still are part of target entity view.
    */
   public boolean showVCenterSelector = false;

   /**
    * Whether this navigation target refers to an old ActiveX plugin which will be loaded and
    * run inside the "Content" extension - ExtFrame. Default is false.
    */
   public boolean legacyScriptPlugin = false;

   /**
    * The url of the single page application or ActiveX plugin inside iframe
    */
   public String url;

   /**
    * No initializer, so false unless a source sets it.
    */
   public boolean sandbox;

   /**
    * The metadata object is used for storing arbitrary key-value
    * pairs into the {@link ObjectSpec} object.
    */
   public java.util.HashMap<String, String> metadata;

   /**
    * Defaults to INHERIT rather than null when a source gives no policy.
    */
   public ViewRetentionPolicy viewRetentionPolicy = ViewRetentionPolicy.INHERIT;

   @Override
   public String getUid() {
      return _uid;
   }

   public void setUid(String uid) {
      this._uid = uid;
   }
}
