package com.vmware.vise.metadata.impl.jaxb;

import com.vmware.vise.metadata.TypeDescriptor;
import com.vmware.vise.metadata.impl.TypeDescriptorEx;
import com.vmware.vise.metadata.impl.TypeOwnership;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Maps the JAXB form to TypeDescriptorEx, which pairs a TypeDescriptor with its TypeOwnership.
 */
public class JaxbTypeDescriptorAdapter extends XmlAdapter<JaxbTypeDescriptor, TypeDescriptorEx> {
   /**
    * Converts a value type to a bound type.
    *
    * @param jaxbTypeDescr the value to be converted, must not be null
    * @return the converted value
    * @throws Exception if there's an error during the conversion
    */
   @Override
   public TypeDescriptorEx unmarshal(JaxbTypeDescriptor jaxbTypeDescr)
         throws Exception {
      // There is no null check, so a null argument throws NullPointerException here. The arguments
      // are positional and must follow the constructor's parameter order.
      TypeDescriptor td = new TypeDescriptor(jaxbTypeDescr.name, 
                            jaxbTypeDescr.title, jaxbTypeDescr.description, 
                            jaxbTypeDescr.supertype, jaxbTypeDescr.tags,
                            jaxbTypeDescr.immutable, jaxbTypeDescr.mutationArguments);
      // Ownership is not part of TypeDescriptor, so it is carried beside it in the wrapper.
      TypeOwnership ownership = jaxbTypeDescr.ownership;
      return new TypeDescriptorEx(td, ownership);
   }

   /**
    * Converts a bound type to a value type.
    *
    * @param typeDescrEx the value to be converted, may be null
    * @return the converted value, null if the argument is null
    * @throws Exception if there's an error during the conversion
    */
   @Override
   public JaxbTypeDescriptor marshal(TypeDescriptorEx typeDescrEx)
         throws Exception {
      if (typeDescrEx == null) {
         return null;
      }

      JaxbTypeDescriptor jaxbTypeDescr = new JaxbTypeDescriptor();
      TypeDescriptor td = typeDescrEx.getTypeDescriptor();
      jaxbTypeDescr.name = td.name;
      jaxbTypeDescr.title = td.title;
      jaxbTypeDescr.description = td.description;
      jaxbTypeDescr.supertype = td.supertype;
      // The tags map is shared by reference, so changes to one object show in the other.
      jaxbTypeDescr.tags = td.tags;
      jaxbTypeDescr.immutable = td.immutable;
      jaxbTypeDescr.mutationArguments = td.mutationArguments;
      jaxbTypeDescr.ownership = typeDescrEx.getOwnership();
      return jaxbTypeDescr;
   }
}
