/*
 * Reads a generation-number property from an XML stream as an array of
 * IdentifiableGenerationNumber, using GenerationNumberUtil.readGenerationNumbers to parse it.
 */
package com.vmware.vise.search.impl;

import com.vmware.vise.core.model.IdentifiableGenerationNumber;
import com.vmware.vise.search.PropertyInfo;
import com.vmware.vise.search.PropertyUnmarshaller;
import com.vmware.vise.search.ValueEx;
import com.vmware.vise.util.ValidationUtil;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Unmarshaller for freshness property, see {@link IdentifiableGenerationNumber}
 */
public class GenerationNumberPropertyUnmarshaller implements PropertyUnmarshaller {

   @Override
   public ValueEx<Object> getValue(PropertyInfo info, XMLStreamReader xmlStreamReader)
         throws XMLStreamException {
      ValidationUtil.paramsNotNull(new Object[] { info, xmlStreamReader });

      // Stream errors are not thrown. They are returned inside the ValueEx with a null value, so
      // callers must check the error.
      try {
         List<IdentifiableGenerationNumber> igns = GenerationNumberUtil
               .readGenerationNumbers(xmlStreamReader);
         // An empty value yields a zero-length array, not null.
         return new ValueEx<Object>(igns.toArray(new IdentifiableGenerationNumber[igns.size()]));
      } catch (XMLStreamException e) {
         return new ValueEx<Object>(null, e);
      }
   }
}
