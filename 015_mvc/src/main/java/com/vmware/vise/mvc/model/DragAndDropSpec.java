package com.vmware.vise.mvc.model;

import com.vmware.vise.util.IUID;

import javax.xml.bind.annotation.XmlRootElement;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * <p>The model object used for the objects, representing the DragAndDrop modules.</p>
 * <p>Sample configs are:</p>
 *<pre>
 * {
 *     "dragObjectType": "datastore",
 *     "dropTargetTypes": "folder, vm, host",
 *     "allowMultipleDragObjects": true
 *  }
 *</pre>
 *
 * or:
 *
 *<pre>
 * {
 *     "dragObjectType": "folder",
 *     "dropTargetTypes": {
 *         "cluster",
 *         "resourcePool",
 *         "datastoreFolder",
 *         "datacenter",
 *         "networkFolder",
 *         "virtualApp"
 *     }
 * }
 *</pre>
 *
 * Possible properties:
 * <table border="1" cellspacing="0" cellpadding="5">
 * <tr><td><strong>Property Name</strong></td><td><strong>Property Type</strong></td><td><strong>Property Description</strong></td></tr>
 * <tr><td>dragObjectType</td><td>string</td><td>Type of the object that can be
 *     dragged. Cannot be null. Multiple objects for given module are not allowed.
 *      In order to register another dragObject config should be added in another
 *      module.
 * </td></tr>
 * <tr><td>dropTargetTypes</td><td>string or array string</td><td>Type of the
 *     objects where the dragObject can be dropped</td></tr>
 * <tr><td>allowMultipleDragObjects</td><td>boolean</td><td>If true, the module
 *     does "Copy" on the clipboard, otherwise the module does "Move"</td></tr>
 * </table>
 */
@XmlRootElement(name="object")
@JsonIgnoreProperties("dropTargetTypes")
public class DragAndDropSpec implements IUID {
   private String _uid;

   public String dragObjectType;
   /**
    * Held as one comma-separated string. Jackson ignores this property, so the array form in the
    * class docs is never bound here.
    */
   public String dropTargetTypes;

   @Override
   public String getUid() {
      return _uid;
   }

   public void setUid(String uid) {
      _uid = uid;
   }
   /**
    * Boxed, so a source can set it to null. It defaults to false, which means Move.
    */
   public Boolean allowMultipleDragObjects = false;

   /*
    * UID of the corresponding action. Dragged object data will be passed to the
    * action assigned to the model object.
    */
   public String actionUid;

   /**
    * Split dropTargetTypes by comma and strip whitespace.
    */
   public String[] getDropTargetTypesList() {
      // Spaces around commas are dropped: "folder, vm ,host" gives ["folder", "vm", "host"].
      // Spaces at the very start or end are kept on the first or last item. Trailing empty items
      // are dropped, so "a," gives ["a"].
      return dropTargetTypes.split("\\s*,\\s*");
   }
}
