/*
 * Holds the XML-bound settings of an extension filter: the filter class spec, two wrapped property
 * arrays and the timing flags. Any plugin reference or uid set on this spec is passed down to
 * filterClass when it is present.
 */
package com.vmware.vise.extensionfw;

import com.vmware.vise.util.IPluginRef;
import com.vmware.vise.util.IUID;
import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.util.specs.ObjectSpec;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Specification for the extension filter.
 *
 */
@XmlRootElement(name="object")
public class ExtensionFilterSpec implements IPluginRef, IUID {

   public ObjectSpec filterClass;

   @XmlElementWrapper(name="contextProperties")
   @XmlElement(name="com.vmware.extensionfw.PropertyInfo")
   public PropertyInfo[] contextProperties;

   @XmlElementWrapper(name="filterProperties")
   @XmlElement(name="com.vmware.extensionfw.PropertyInfo")
   public PropertyInfo[] filterProperties;

   public boolean returnsInstantly = false;

   public boolean acceptOnTimeout = false;

   public int timeoutMs = -1;

   private String _uid;

   /**
    * {@inheritDoc}
    */
   @Override
   public void setPluginRef(IdVersionPair pluginRef) {
      // With a null filterClass this does nothing, so the reference is not kept anywhere.
      if (filterClass != null) {
         filterClass.pluginRef = pluginRef;
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setUid(String uid) {
      this._uid = uid;
      // The uid is stored on this spec even when there is no filterClass to receive it.
      if (this.filterClass != null) {
         filterClass.setUid(uid);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getUid() {
      return this._uid;
   }
}
