/*
 * Exposes /tags, with no method restriction, and returns every tag that a TaggingService yields.
 */
package com.vmware.vise.mvc.controllers;

import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.mvc.model.simple.Tag;
import com.vmware.vise.mvc.services.TaggingService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class TagController {

   private TaggingService taggingService;

   /**
    * Spring builds the controller through this constructor, which creates its own TaggingService
    * from the data service and the query spec builder.
    */
   @Autowired
   public TagController(DataService dataService, QuerySpecBuilder querySpecBuilder) {
      this(new TaggingService(dataService, querySpecBuilder));
   }

   /**
    * Takes a ready TaggingService, so a caller can supply an instance instead of having one built
    * from DataService.
    */
   public TagController(TaggingService tagService) {
      this.taggingService = tagService;
   }

   @RequestMapping("/tags")
   @ResponseBody
   public List<Tag> getAllTags() {
      return this.taggingService.getTags();
   }

}
