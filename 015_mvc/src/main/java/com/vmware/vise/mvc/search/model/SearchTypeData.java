package com.vmware.vise.mvc.search.model;

/**
 * Class containing data related to certain type that will be used for creating SearchType on UI.
 */

public class SearchTypeData {

   //Name type of SearchType - will be displayed on UI. (VMs, Hosts, etc.)
   public String type;

   //Icon representing type of SearchType.
   public String icon;

   //String containing display name for object type used for displaying on UI
   public String labelPlural;

   //URL of list that we will redirect for additional info (list of VMS)
   public String listUrl;

   //UID of list container in route rendering current page
   public String listUid;

   //UIDs of objects that are matching the search parameters
   public String[] objectUids;
}
