/*
 * Holds the descriptive data of a plugin package and serializes part of it by hand. The id/version
 * reference pair is built lazily and cached, and setting either the id or the version clears that
 * cache so the next getPackageRef rebuilds it. writeExternal and readExternal exchange seven
 * objects in one fixed order. Signing state, scope, directory, remote flag and thumbprints are not
 * written, so a read copy keeps its defaults for them (UNKNOWN, null, null, false, null).
 */
package com.vmware.vise.extensionfw;

import com.vmware.vise.util.IdVersionPair;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class PluginPackageInfo implements Externalizable {


   public static final String SERVER_GUIDS = "vcServerGuids";


   private String _id;


   private String _version;


   private String _name;


   private String _vendor;


   private String _description;


   private PluginPackageSigningState _signingState = PluginPackageSigningState.UNKNOWN;


   private String _scope;


   /**
    * Concurrent map handed out live by getMetadata, so callers that put into the returned map
    * change this object's metadata directly.
    */
   private ConcurrentMap<String, Object> _metadata = new ConcurrentHashMap<String, Object>();


   private IdVersionPair _packageRef;


   private byte[] _icon;


   private File _directory;


   private boolean _isRemotePlugin = false;


   private String[] _sslThumbprints = null;


   /**
    * Externalizable deserialization needs this public no-arg constructor to create the instance
    * before readExternal fills it.
    */
   public PluginPackageInfo() {
   }


   public PluginPackageInfo(File directory) {
      _directory = directory;
   }


   public String getId() {
      return _id;
   }


   public void setId(String id) {
      _id = id;
      // Drops the cached reference pair so it cannot keep the old id; setVersion does the same for
      // the version.
      _packageRef = null;
   }


   public String getVersion() {
      return _version;
   }


   public void setVersion(String version) {
      _version = version;
      _packageRef = null;
   }


   public String getName() {
      return _name;
   }


   public void setName(String name) {
      _name = name;
   }


   public String getVendor() {
      return _vendor;
   }


   public void setVendor(String vendor) {
      _vendor = vendor;
   }


   public String getDescription() {
      return _description;
   }


   public void setDescription(String description) {
      _description = description;
   }


   public PluginPackageSigningState getSigningState() {
      return _signingState;
   }


   public void setSigningState(PluginPackageSigningState state) {
      _signingState = state;
   }


   public ConcurrentMap<String, Object> getMetadata() {
      return _metadata;
   }


   /**
    * Replaces the metadata with a copy of the given map.
    */
   public void setMetadata(Map<String, Object> metadata) {
      // The copy decouples this object from the caller's map; ConcurrentHashMap rejects null keys
      // and values, so a null map or an entry with a null throws NullPointerException.
      _metadata = new ConcurrentHashMap<String, Object>(metadata);
   }


   public IdVersionPair getPackageRef() {
      // Built on first use and reused until setId or setVersion clears it. For example, id "a" and
      // version "1" give the pair ("a","1"); after setVersion("2") the next call builds ("a","2").
      if (_packageRef == null) {
         _packageRef = new IdVersionPair(getId(), getVersion());
      }
      return _packageRef;
   }


   public byte[] getIcon() {
      return _icon;
   }


   public void setIcon(byte[] icon) {
      _icon = icon;
   }


   public File getDirectory() {
      return _directory;
   }


   public void setDirectory(File directory) {
      _directory = directory;
   }


   public String getScope() {
      return _scope;
   }


   public void setScope(String scope) {
      _scope = scope;
   }


   public boolean isRemotePlugin() {
      return _isRemotePlugin;
   }


   public void setRemotePlugin(boolean isRemotePlugin) {
      _isRemotePlugin = isRemotePlugin;
   }


   public String[] getSslThumbprints() {
      return _sslThumbprints;
   }


   public void setSslThumbprints(String[] sslThumbprints) {
      this._sslThumbprints = sslThumbprints;
   }


   // ========================================================================
   // Externalizable implementation


   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      // The write order must match the read order in readExternal exactly, since values are read
      // back by position.
      out.writeObject(getId());
      out.writeObject(getVersion());
      out.writeObject(getName());
      out.writeObject(getVendor());
      out.writeObject(getDescription());
      out.writeObject(getMetadata());
      out.writeObject(getIcon());
   }


   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      // Going through setId and setVersion also clears any reference pair cached before the read.
      setId((String) in.readObject());
      setVersion((String) in.readObject());
      setName((String) in.readObject());
      setVendor((String) in.readObject());
      setDescription((String) in.readObject());
      // Assigned without copying. The cast holds for streams written by writeExternal, which
      // writes the ConcurrentMap returned by getMetadata.
      _metadata = (ConcurrentMap<String, Object>) in.readObject();
      setIcon((byte[]) in.readObject());
   }
}
