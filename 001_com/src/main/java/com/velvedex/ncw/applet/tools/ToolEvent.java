package com.velvedex.ncw.applet.tools;

/**
 * Only returned by ParameterConverter.convertParams; a null event means execution goes ahead.
 */
public class ToolEvent {
   public enum Type{
      CANCELLED
   }

   //
   // Instance data
   //
   /** The type of event. */
   private Type _type;


   //
   // Constructor
   //
   /**
    * Constructor.
    *
    * @param eventType the {@link Type} of this event.
    */
   public ToolEvent(Type eventType) {
      _type = eventType;
   }


   //
   // Interface methods
   //
   /**
    * Get the type of this event.
    *
    * @return the {@link Type} of this event.
    */
   public Type getType() {
      return _type;
   }
}
