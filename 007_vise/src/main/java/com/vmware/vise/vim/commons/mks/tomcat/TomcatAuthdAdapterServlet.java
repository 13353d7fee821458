package com.vmware.vise.vim.commons.mks.tomcat;

import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.concurrent.QueuingCachedThreadPool;
import com.vmware.vise.util.concurrent.ThreadPoolFactory;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.util.http.HttpUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.mks.util.AuthdClient;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.websocket.StreamInbound;
import org.apache.catalina.websocket.WebSocketServlet;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Allows the creation of a socket connection between the server running Tomcat 7 and an
 * authentication proxy. The information required to create the connection is sent by the client.
 * This phase is implemented using an HTTP request, as the method doGet is called first. If the
 * ticket matches a ticket stored in the authentication proxy, a socket connection is established
 * and passed to the RemoteConsoleMessageInbound used to manage the websocket connection. A stream
 * of data is then handled by the outbound object.
 */
public class TomcatAuthdAdapterServlet extends WebSocketServlet {

   private static final int DEFAULT_MAX_CONNECTIONS = 300;
   private static final int DEFAULT_BUFFER_SIZE = 4 * 1024;

   private volatile Executor _executor;
   private volatile int      _bufferSize;

   private static final Log  _logger                 = LogFactory
                                                           .getLog(TomcatAuthdAdapterServlet.class);

   private static final String TICKET                = "ticket";
   private static final String HOST                  = "host";
   private static final String PORT                  = "port";
   private static final String CFG_FILE              = "cfgFile";
   private static final String THUMBPRINT            = "thumbprint";
   private static final String ENCODING              = "encoding";

   private static final String SUB_PROTOCOL          = "binary";

   private static final String SOCKET = "socket";

   /**
    * Generates a new connection with the parameters passed and returns a created RemoteConsoleMessageInbound object
    */
   @Override
   protected StreamInbound createWebSocketInbound(String subProtocol, HttpServletRequest request) {

      try {
         Socket socket = (Socket)request.getAttribute(SOCKET);

         RemoteConsoleMessageInbound inbound =
               new RemoteConsoleMessageInbound(socket, _executor, _bufferSize);
         request.removeAttribute(SOCKET);
         return inbound;
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   @Override
   protected String selectSubProtocol(List<String> subProtocols) {
      if (subProtocols.contains(SUB_PROTOCOL)) {
         return SUB_PROTOCOL;
      } else {
         // Unsupported subprotocol. It is valid not to select any and
         // continue to use a plain WebSocket connection.
         return null;
      }
   }

   /**
    * Creates a socket connection depending the parameters passed thru the HTTP request. The created socket is then stored in the request,
    * as it will be needed in the createWebSocketInbound method
    */
   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {

      ValidationUtil.paramsNotNull( new Object[] { request });
      validateRequireParams(request, HOST, PORT, CFG_FILE, TICKET, THUMBPRINT);

      if (!HttpUtil.isSameOrigin(request)) {
         response.sendError(HttpServletResponse.SC_FORBIDDEN);
         return;
      }

      _logger.debug("Session ID: " + SessionUtil.getHashedSessionId());

      String host = null, cfgFile = null, port = null, ticket = null, thumbPrint = null, encoding =
            null;

      encoding = request.getParameter(ENCODING);

      if (StandardCharsets.UTF_8.name().equals(encoding)) {
         host = request.getParameter(HOST);
         cfgFile = request.getParameter(CFG_FILE);
      } else {
         host = new String(request.getParameter(HOST).getBytes(StandardCharsets.ISO_8859_1),
               StandardCharsets.UTF_8);
         cfgFile = new String(request.getParameter(CFG_FILE).getBytes(StandardCharsets.ISO_8859_1),
               StandardCharsets.UTF_8);
      }

      host = sanitize(host);
      cfgFile = sanitize(cfgFile);

      port = request.getParameter(PORT);
      port = sanitize(port);
      int portNum= (port != null ? Integer.parseInt(port) : -1);

      ticket = request.getParameter(TICKET);
      ticket= sanitize(ticket);

      thumbPrint = request.getParameter(THUMBPRINT);
      thumbPrint = sanitize(thumbPrint);

      Socket socket = null;
      try {

         socket = createSocketConnection(host, portNum, cfgFile, ticket, thumbPrint);

         request.setAttribute(SOCKET, socket);  // passing in this listener the created socket.

         super.doGet(request, response);

      } catch (Exception e) {
         throw new RuntimeException(e);
      } finally {
         // The socket is still in the request if no inbound took ownership of it.
         if (socket != null && request.getAttribute(SOCKET) != null) {
            try {
               socket.close();
            } catch (IOException ignored) {
               // nothing more to do
            }
         }
      }
   }

   /**
    * Builds the servlet configuration, setting the maximum number of connections supported and the size of each buffer's file,
    * reading those from the servlet context. Creates a new cached thread pool with these parameters.
    */
   @Override
   public void init(ServletConfig config) throws ServletException {
      super.init(config);

      // Configuration of executor
      String maxConnections = config.getInitParameter("maxConnections");
      int maxConnectionsVal;
      try {
         maxConnectionsVal = Integer.valueOf(maxConnections);
      } catch (NumberFormatException e) {
         maxConnectionsVal = DEFAULT_MAX_CONNECTIONS;
      }
      _executor = ThreadPoolFactory.newQueingCachedThreadPool(maxConnectionsVal,
            new WorkerThreadFactory("remote-console-message-pool"), 2, TimeUnit.SECONDS, 1,
            TimeUnit.MINUTES, QueuingCachedThreadPool.TaskExpirationPolicy.CANCEL);

      String bufferSize = config.getInitParameter("bufferSize");
      try {
         _bufferSize = Integer.valueOf(bufferSize);
      } catch (NumberFormatException e) {
         _bufferSize = DEFAULT_BUFFER_SIZE;
      }
   }

   /**
    * Attempts to create a socket connection between the server and the authentication proxy.
    * Returns the created socket.
    */
   private static Socket createSocketConnection(String host, int port, String cfgFile, String ticket, String thumbPrint) throws Exception {
      AuthdClient client = new AuthdClient(host, port, cfgFile, ticket, thumbPrint);
      return client.connect();
   }

   private static String sanitize(String param) {
      if (param == null) {
         return null;
      }
      if ("".equals(param.trim())) {
         return null;
      }
      return param;
   }

   private static void validateRequireParams(HttpServletRequest request, String... params) {
      for (String param : params) {
         if (!request.getParameterMap().containsKey(param)) {
            _logger.debug("Required parameter '" + param + "' is missing.");
            throw new RuntimeException("Required parameter '" + param + "' is missing.");
         }
      }
   }

}
