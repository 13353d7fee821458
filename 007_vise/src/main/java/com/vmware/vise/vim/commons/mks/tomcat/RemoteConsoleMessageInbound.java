package com.vmware.vise.vim.commons.mks.tomcat;

import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.io.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.catalina.websocket.MessageInbound;
import org.apache.catalina.websocket.WsOutbound;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 *  Class representing the server-side of the remote console's websocket
 *  connection. It registers with the MessageInbound object to receive events
 *  related to the connection's state. It is responsible for relaying messages
 *  to the socket connection with the VM and handles the onOpen, onClose and
 *  bufferedText surrogate methods. It performs the necessary clean up in the
 *  onClose method and opens a thread upon connection opened to handle the
 *  socket IO
 */
public class RemoteConsoleMessageInbound extends MessageInbound {

   private static final Log    _logger                    = LogFactory
                                                                .getLog(RemoteConsoleMessageInbound.class);
   private static final long END_OF_FILE_WAIT_INTERVAL_MILLIS = 100;

   private final Socket        _socket;
   private final Executor      _executor;
   private final int           _bufferSize;
   // Not final because must be modifiable so we can set the value to null
   // when writing to the socket fails.
   private volatile WsOutbound _clientOutboundRef;
   private final AtomicBoolean _wasOpened                 = new AtomicBoolean(false);


   public RemoteConsoleMessageInbound(Socket socket, Executor executor, int bufferSize) {

      ValidationUtil.paramsNotNull( new Object[] { socket });

      _socket = socket;
      _executor = executor;
      _bufferSize = bufferSize;
   }

   /**
    * Assigns a web socket to allow this messageInbound to pass text messages to the browser.
    */
   @Override
   public void onOpen(WsOutbound outbound) {
      ValidationUtil.paramsNotNull( new Object[] { outbound });

      if (_wasOpened.getAndSet(true)) {
         throw new IllegalStateException("This instance was already opened.");
      }

      _logger.info("Opened Remote Console Client.");
      _clientOutboundRef = outbound;
      // spawn the IO thread for that connection
      _executor.execute(new Relay());
   }

   /**
    * Closes the underlying socket, causing the Relay to stop transmitting messages
    */
   @Override
   public void onClose(int closeCode) {

      _logger.info(String.format("WebSocket session is being closed (%d)", closeCode));

      try {
         _logger.info("Closing the socket");
         _socket.close();
      } catch (IOException e) {
         _logger.error("An error occurred while closing the socket ", e);
      }

      if (!_socket.isClosed()) {
         _logger
               .error("An issue occurred while trying to close the socket, the socket has not been closed.");
      }

   }

   /**
    * Handle the incoming stream of data. This method is called on the background
    * thread handling the browser input and is written directly to the socket.
    */
   @Override
   public void onTextMessage(CharBuffer buffer) throws IOException {
      ValidationUtil.paramsNotNull( new Object[] { buffer });

      String str = buffer.toString();
      _socket.getOutputStream().write(str.getBytes());
      _socket.getOutputStream().flush();
   }

   @Override
   public void onBinaryMessage(ByteBuffer buffer) throws IOException {
      ValidationUtil.paramsNotNull( new Object[] { buffer });

      byte[] data = new byte[buffer.remaining()];
      buffer.get(data);
      try {
         _socket.getOutputStream().write(data, 0, data.length);
      } catch (IOException e) {
         _logger.error("Error writing to the socket", e);
         WsOutbound outbound = _clientOutboundRef;
         _clientOutboundRef = null;
         closeClientOutBound(outbound);
      }
   }

   /**
    * Safely closes the client outbound connection.
    *
    * @param outbound to close
    */
   private static void closeClientOutBound(WsOutbound outbound) {
      if (outbound == null) {
         return;
      }

      try {
         outbound.close(0, null);
         _logger.info("connection has been closed. ");
      } catch (IOException e) {
         _logger.error("Error closing connection. ", e);
      }
   }

   /**
    * Class to handle remoteConsole connection. It is used to bind a socket
    * connection with the MessageInbound that will pass the events from the client to the outbound
    * channel.
    */
   private class Relay implements Runnable {

      /**
       * Run the relaying messages between the server and the web browser
       */
      @Override
      public void run() {
         runSocket();
      }

      /**
       * Run the content of the socket, and pass it to the outbound connection
       */
      private void runSocket() {

         InputStream inputStream;

         try {
            inputStream = _socket.getInputStream();
         } catch (IOException e1) {
            _logger.error("Error getting an input stream from the socket: ", e1);
            return;
         }

         try {
            byte[] swapSpace = new byte[_bufferSize];
            runLoop(swapSpace, inputStream);
         } catch (SocketException e) {
            _logger.info("The socket was closed. Stopping the remote console thread."
                  + "SocketException code (expected, not an error): " + e);
         } catch (IOException e) {
            _logger.error("An error occurred while reading from the socket to the outbound", e);
         } finally {
            StreamUtil.close(inputStream);
         }
      }

      /**
       * Copies data from the socket to the client outbound until the outbound
       * reference is cleared or the thread is interrupted.
       *
       * @throws IOException
       */
      private void runLoop(byte[] swapSpace, InputStream inputStream) throws IOException {

         WsOutbound localClientOutboundRef = _clientOutboundRef;
         while (localClientOutboundRef != null) {
            int numBytesRead;
            while ((numBytesRead = inputStream.read(swapSpace)) > 0) {
               ByteBuffer byteBuffer = ByteBuffer.wrap(swapSpace, 0, numBytesRead);
               try {
                  localClientOutboundRef.writeBinaryMessage(byteBuffer);
               } catch (IOException e) {
                  // closing the connection because data is no longer synced.
                  closeClientOutBound(localClientOutboundRef);
                  throw e;
               }
            }
            _logger.info("Encountered EOF character, sleeping for " + END_OF_FILE_WAIT_INTERVAL_MILLIS + " ms.");
            try {
               Thread.sleep(END_OF_FILE_WAIT_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
               return;
            }
            // Re-read the reference in case it has been cleared meanwhile.
            localClientOutboundRef = _clientOutboundRef;
         }
      }

   }
}
