/*
 * Returns the categories from CategoriesService as the JSON body of /categories, with no
 * parameters and no filtering.
 */
package com.vmware.vise.mvc.controllers;

import com.vmware.vise.mvc.model.simple.Category;
import com.vmware.vise.mvc.services.CategoriesService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 *
 * This controller is responsible for retrieving categories
 *
 */
@Controller
public class CategoriesController extends ExceptionHandler {
   private CategoriesService _categoriesService;

   @Autowired
   public CategoriesController(
      final CategoriesService categoriesService) {
      _categoriesService = categoriesService;
   }

   /**
    * The mapping sets no HTTP method, so any method on /categories reaches this handler.
    */
   @RequestMapping(value = "/categories")
   public final @ResponseBody List<Category> getCategories(
   ) throws Exception {
      return _categoriesService.getCategories();
   }
}
