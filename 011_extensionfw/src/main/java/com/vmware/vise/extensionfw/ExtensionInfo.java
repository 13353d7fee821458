/*
 * Carries one extension's definition: its id, the points it extends and hosts, the owning plugin,
 * and its object and metadata in both parsed and XML form. It serializes itself through
 * Externalizable. writeExternal and readExternal must handle the same fields in the same order,
 * because the stream holds only values and no field names.
 */
package com.vmware.vise.extensionfw;

import com.vmware.vise.util.IdVersionPair;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;
import java.util.Set;

/**
 * Information about the definition of an extension as loaded by the
 * framework.
 */
public class ExtensionInfo implements Externalizable {
   private String _id;
   private String[] _extendedPointIds;
   private IdVersionPair _pluginRef;

   private String[] _hostedPointsIds;

   private String _objectType;

   private String _objectXmlStr;
   /**
    * Public and written to the stream as is, so writeExternal fails if this object cannot be
    * serialized.
    */
   public Object object;

   private Map<String, Object> _metadata;
   private String _metadataXmlStr;

   private Set<String> _precedingIds;

   public String getId() {
      return _id;
   }

   public void setId(String id) {
      this._id = id;
   }

   public String[] getExtendedPointIds() {
      return _extendedPointIds;
   }

   public void setExtendedPointIds(String[] extendedPointIds) {
      this._extendedPointIds = extendedPointIds;
   }

   public String[] getHostedPointsIds() {
      return _hostedPointsIds;
   }

   public void setHostedPointsIds(String[] _hostedPointsIds) {
      this._hostedPointsIds = _hostedPointsIds;
   }

   public IdVersionPair getPluginRef() {
      return _pluginRef;
   }

   public void setPluginRef(IdVersionPair ivp) {
      this._pluginRef = ivp;
   }

   public String getObjectType() {
      return _objectType;
   }

   public void setObjectType(String objectType) {
      this._objectType = objectType;
   }

   public String getObjectXmlStr() {
      return _objectXmlStr;
   }

   public void setObjectXmlStr(String objectXmlStr) {
      this._objectXmlStr = objectXmlStr;
   }

   public Map<String, Object> getMetadata() {
      return _metadata;
   }

   public void setMetadata(Map<String, Object> metadata) {
      this._metadata = metadata;
   }

   public String getMetadataXmlStr() {
      return _metadataXmlStr;
   }

   public void setMetadataXmlStr(String metadataXmlStr) {
      this._metadataXmlStr = metadataXmlStr;
   }

   public Set<String> getPrecedingIds() {
      return _precedingIds;
   }

   public void setPrecedingIds(Set<String> _precedingIds) {
      this._precedingIds = _precedingIds;
   }

	@Override
	public void writeExternal(ObjectOutput oo) throws IOException {
		// Eight values are written: id, extended point ids, hosted point ids, plugin ref, object
		// type, object, object XML and metadata. _metadataXmlStr and _precedingIds are not part of
		// the stream.
		oo.writeObject(getId());
		oo.writeObject(getExtendedPointIds());
		oo.writeObject(getHostedPointsIds());
		oo.writeObject(getPluginRef());
		oo.writeObject(getObjectType());
		oo.writeObject(object);
		oo.writeObject(getObjectXmlStr());
		oo.writeObject(getMetadata());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
		// Reads the values in the exact write order, and each cast throws ClassCastException if
		// that order differs. After reading, _metadataXmlStr and _precedingIds stay null on a new
		// instance.
		setId((String) oi.readObject());
		setExtendedPointIds((String[]) oi.readObject());
		setHostedPointsIds((String[]) oi.readObject());
		setPluginRef((IdVersionPair) oi.readObject());
		setObjectType((String) oi.readObject());
		object = oi.readObject();
		setObjectXmlStr((String) oi.readObject());
		// The cast to Map<String, Object> is unchecked, hence the annotation, so the key and value
		// types are not verified here.
		setMetadata((Map<String, Object>) oi.readObject());
	}
}
