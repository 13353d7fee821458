package com.vmware.vise.reporting.util;

import java.util.Date;

/**
 * A ticket value paired with its endpoint URL. It counts as expired a fixed time after its value
 * was last set.
 */
public final class Ticket {

   private static final String DEFAULT_ENDPOINT_URL = "http://localhost:8080/vws";

   /**
    * Milliseconds: 5 * 1000 = 5000, so a ticket expires five seconds after its value is set.
    */
   private static final long TICKET_LIFE_SPAN = 5 * 1000;

   /** URL to the endpoint for this ticket */
   private String _endpointUrl;

   private long _creationTime;

   /** The ticket data */
   private String _ticketData;

   /**
    * Creates a ticket assuming the default vws url.
    * 
    * @param ticket
    *           the value for this ticket
    */
   public Ticket(String ticket) {
      this(ticket, DEFAULT_ENDPOINT_URL);
   }

   /**
    * Creates a ticket with the values for ticket and endpoint url.
    * 
    * @param ticket
    *           the ticket value
    * @param endpointUrl
    *           the endpoint for this ticket
    */
   public Ticket(String ticket, String endpointUrl) {
      this.setTicket(ticket);
      _endpointUrl = endpointUrl;
   }

   /**
    * Gets the endpoint of this ticket
    * 
    * @return the endpoint
    */
   public String getEndpointUrl() {
      return _endpointUrl;
   }

   /**
    * Sets the endpoint of this ticket
    * 
    * @param endpointUrl
    *           the endpoint to set
    */
   public void setEndpointUrl(String endpointUrl) {
      _endpointUrl = endpointUrl;
   }

   /**
    * Gets the ticket value.
    * 
    * @return ticket value
    */
   public String getTicket() {
      return _ticketData;
   }

   /**
    * Sets the ticket value
    * 
    * @param ticket
    *           the ticket value to set
    */
   public void setTicket(String ticket) {
      _ticketData = ticket;
      // Setting a new value restarts the expiry clock. Changing the endpoint URL does not.
      _creationTime = new Date().getTime();
   }

   /**
    * Returns if the ticket has already expired
    * 
    * @return boolean indicating if ticket has expired
    */
   public boolean hasExpired() {
      long now = new Date().getTime();
      // Strictly greater: a ticket set at t=0 is still valid at t=5000 ms and expired at t=5001
      // ms.
      return now - _creationTime > TICKET_LIFE_SPAN;
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Only the endpoint and the value are hashed. Creation time is left out, so this agrees with
      // equals.
      result = prime * result + ((_endpointUrl == null) ? 0 : _endpointUrl.hashCode());
      result = prime * result + ((_ticketData == null) ? 0 : _ticketData.hashCode());
      return result;
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (obj == null) {
         return false;
      } else if (getClass() != obj.getClass()) {
         return false;
      }
      Ticket other = (Ticket) obj;
      // Expiry is ignored here, so an expired ticket equals a fresh one with the same value and
      // endpoint.
      if (_endpointUrl == null) {
         if (other._endpointUrl != null) {
            return false;
         }
      } else if (!_endpointUrl.equals(other._endpointUrl)) {
         return false;
      }
      if (_ticketData == null) {
         if (other._ticketData != null) {
            return false;
         }
      } else if (!_ticketData.equals(other._ticketData)) {
         return false;
      }
      return true;
   }

   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      // The value is still printed when expired. Only the marker is added.
      if (hasExpired()) {
         return _ticketData + " (expired)";
      }
      return _ticketData;
   }
}
