package com.vmware.vise.mvc.controllers;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Base of the controllers: turns an exception thrown by a handler into an HTTP error
 * with a JSON body holding the error message.
 */
public class ExceptionHandler {
   private static final Log _logger = LogFactory.getLog(ExceptionHandler.class);

   /**
    * A request the code rejects (unknown id, bad parameter) gives 400 Bad Request.
    */
   @org.springframework.web.bind.annotation.ExceptionHandler(IllegalArgumentException.class)
   @ResponseStatus(HttpStatus.BAD_REQUEST)
   @ResponseBody
   public Map<String, String> handleBadRequest(IllegalArgumentException ex) {
      _logger.warn("Bad request: " + ex.getMessage());
      return toBody(ex);
   }

   /**
    * Any other failure gives 500 Internal Server Error.
    */
   @org.springframework.web.bind.annotation.ExceptionHandler(Exception.class)
   @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
   @ResponseBody
   public Map<String, String> handleException(Exception ex) {
      _logger.error("Request failed", ex);
      return toBody(ex);
   }

   private static Map<String, String> toBody(Exception ex) {
      Map<String, String> body = new HashMap<String, String>();
      body.put("error", ex.getClass().getName());
      body.put("message", ex.getMessage());
      return body;
   }
}
