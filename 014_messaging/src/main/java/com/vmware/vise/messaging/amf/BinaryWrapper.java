/*
 * Carries Binary content through AMF without the default reflection accessors: when serializing it
 * wraps an existing BinaryImpl and reads bytes from it, and when deserializing setData collects
 * the bytes so getObject can build the BinaryImpl afterwards.
 */
package com.vmware.vise.messaging.amf;

import com.vmware.vim.binding.impl.vmodl.BinaryImpl;

/**
 * Wraps a BinaryImpl for serialization to bypass default reflection-based
 * property accessors.
 *
 */
public class BinaryWrapper
   extends BinaryImpl
{

   private static final long serialVersionUID = 1L;

   private BinaryImpl _binary;

   private byte[] _data;

   /**
    * Yields an empty array when the binary or its array is null, so the superclass constructor
    * never receives null.
    */
   private static final byte[] nonNullData(BinaryImpl binary) {
      byte[] data = null;
      if (binary != null) {
         data = binary.asArray();
      }
      if (data == null) {
         data = new byte[0];
      }
      return data;
   }

   /**
    * Only exists to be called from BinaryProxy.
    */
   public BinaryWrapper() {
      super(new byte[0]);
   }

   public BinaryWrapper(BinaryImpl binary) {
      super(nonNullData(binary));
      _binary = binary;
   }

   public byte[] getData()
   {
      // A wrapped binary takes precedence over bytes given to setData.
      return _binary != null ? _binary.asArray() : _data;
   }

   public void setData(byte[] bytes)
   {
      _data = bytes;
   }

   public BinaryImpl getObject()
   {
      if (_binary == null) {
         // Built once; later calls return the same instance even if setData is called again.
         _binary = new BinaryImpl(_data != null ? _data : new byte[0]);
      }
      return _binary;
   }
}
