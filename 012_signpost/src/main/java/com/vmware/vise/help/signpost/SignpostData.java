package com.vmware.vise.help.signpost;

/**
 * The text of a signpost (context help pop-up) and its help topic.
 */
public class SignpostData {
   /**
    * The display text; the key itself when no text is known.
    */
   public String displayText;
   /**
    * The help topic, or null.
    */
   public String helpContextId;
}
