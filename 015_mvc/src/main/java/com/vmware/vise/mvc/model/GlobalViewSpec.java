package com.vmware.vise.mvc.model;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Adds only chrome control. Name, icon, contentSpec and uid are inherited from ViewSpecInternal.
 */
@XmlRootElement(name="object")
public class GlobalViewSpec extends ViewSpecInternal
{
   /**
    * If true (default) then a window with plain background will be put around the view. In
    * certain cases the view may want to declare its own background, in which case it may
    * set this property to false.
    */
   public boolean applyDefaultChrome = true;
}
