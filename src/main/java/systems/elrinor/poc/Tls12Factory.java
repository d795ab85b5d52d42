/*
 * Wraps another SSLSocketFactory. Each createSocket variant lets the wrapped factory build the
 * socket, then passes it through on, which limits an SSLSocket's enabled protocols to the
 * supported ones whose names start with "TLSv1". Cipher suite queries go straight to the wrapped
 * factory.
 */
package systems.elrinor.poc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/// Envuelve otra fábrica de sockets y en cada socket creado deja habilitados
/// solo los protocolos `TLSv1*` que el socket soporta.
final class Tls12Factory extends SSLSocketFactory {
   /**
    * Wrapped factory that creates every socket and answers the cipher-suite queries.
    */
   private final SSLSocketFactory d;

   public Tls12Factory(SSLSocketFactory d) {
      super();
      this.d = d;
   }

   private final Socket on(Socket s) {
      // A socket that is not an SSLSocket is returned unchanged.
      if (s instanceof SSLSocket) {
         SSLSocket ssl = (SSLSocket)s;
         String[] supported = ssl.getSupportedProtocols();
         ArrayList<String> enabled = new ArrayList<>();
         for (String protocol : supported) {
            // The prefix matches TLSv1, TLSv1.1, TLSv1.2 and TLSv1.3 alike. For example, a socket
            // supporting SSLv3, TLSv1.2 and TLSv1.3 ends with only the last two enabled.
            if (protocol.startsWith("TLSv1")) {
               enabled.add(protocol);
            }
         }
         // The filtered array replaces the socket's whole enabled list.
         ssl.setEnabledProtocols(enabled.toArray(new String[0]));
      }

      return s;
   }

   @Override
   public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
      // Layered form: wraps an already connected socket, and autoClose is passed on unchanged.
      Socket socket = this.d.createSocket(s, host, port, autoClose);
      return this.on(socket);
   }

   @Override
   public Socket createSocket(InetAddress host, int port, InetAddress localAddr, int localPort) throws IOException {
      Socket socket = this.d.createSocket(host, port, localAddr, localPort);
      return this.on(socket);
   }

   @Override
   public String[] getDefaultCipherSuites() {
      return this.d.getDefaultCipherSuites();
   }

   @Override
   public String[] getSupportedCipherSuites() {
      return this.d.getSupportedCipherSuites();
   }

   @Override
   public Socket createSocket(String host, int port) throws IOException {
      Socket socket = this.d.createSocket(host, port);
      return this.on(socket);
   }

   @Override
   public Socket createSocket(String host, int port, InetAddress localAddr, int localPort) throws IOException {
      Socket socket = this.d.createSocket(host, port, localAddr, localPort);
      return this.on(socket);
   }

   @Override
   public Socket createSocket(InetAddress host, int port) throws IOException {
      Socket socket = this.d.createSocket(host, port);
      return this.on(socket);
   }
}
