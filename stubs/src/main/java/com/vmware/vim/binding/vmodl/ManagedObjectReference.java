// Stands in for the management server's client binding (outside code): a reference to a managed object.
package com.vmware.vim.binding.vmodl;

/**
 * Names one managed object of one server: its type, its value (id) and the server's guid.
 */
public class ManagedObjectReference implements java.io.Serializable, Cloneable {
   private static final long serialVersionUID = 1L;

   private String type;
   private String value;
   private String serverGuid;

   public ManagedObjectReference() {
   }

   public ManagedObjectReference(String type, String value) {
      this(type, value, null);
   }

   public ManagedObjectReference(String type, String value, String serverGuid) {
      this.type = type;
      this.value = value;
      this.serverGuid = serverGuid;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }

   public String getServerGuid() {
      return serverGuid;
   }

   public void setServerGuid(String serverGuid) {
      this.serverGuid = serverGuid;
   }

   public boolean equals(ManagedObjectReference other) {
      return other != null && eq(type, other.type) && eq(value, other.value)
            && eq(serverGuid, other.serverGuid);
   }

   @Override
   public boolean equals(Object other) {
      return other instanceof ManagedObjectReference && equals((ManagedObjectReference) other);
   }

   @Override
   public int hashCode() {
      return (type == null ? 0 : type.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
   }

   @Override
   public ManagedObjectReference clone() {
      return new ManagedObjectReference(type, value, serverGuid);
   }

   @Override
   public String toString() {
      return "ManagedObjectReference: type = " + type + ", value = " + value + ", serverGuid = "
            + serverGuid;
   }

   private static boolean eq(String a, String b) {
      return a == null ? b == null : a.equals(b);
   }
}
