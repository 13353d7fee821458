package com.vmware.vise.search.metadata;

import java.util.List;

/**
 * <p>
 *    The inverted index created from {@link DescriptorSource} 
 *    used to find required descriptors at query processing time.
 * </p>
 * @see {@link TypeDescriptorDirectory}
 * @see {@link PropertyDescriptorDirectory}
 * @see {@link RelationDescriptorDirectory}
 * @see {@link FunctionDescriptorDirectory}
 */
public interface MetadataDirectory 
extends TypeDescriptorDirectory, 
PropertyDescriptorDirectory, 
RelationDescriptorDirectory,
FunctionDescriptorDirectory {

   /**
    * <p>
    * Add additional descriptor source that will be included into the directory
    * </p>
    * 
    * @param source
    * the source which will be added to the index.
    */
   void addSource(DescriptorSource source);
   
   /**
    * <p>
    * Add a descriptor source that can neither be removed nor registered again.
    * </p>
    *
    * @param source
    * the source which will be added to the index.
    */
   void addReservedSource(DescriptorSource source);


   /**
    * <p>
    * Removes the descriptor source.
    * </p>
    *
    * @param sourceId a descriptor source id which uniquely identifies the
    * source
    */
   void removeSource(String sourceId);

   /**
    * <p>
    * Add vise metadata listener                                                             
    * </p>
    */
   void addListener(MetadataListener listener);


   /**
    * @return information about metadata sources that are added to
    * the directory
    */
   List<DescriptorSource> getDescriptorSources();
   
}
