// Stand-in for the UDP library (hypermedia.net) that the sketch uses and no registry serves:
// only the members the sketch calls, with java.net.DatagramSocket doing the work.
package hypermedia.net;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

public class UDP implements Runnable {

  Object owner;
  DatagramSocket socket;
  Thread listener;

  // Binds the port at once; a port that can't be bound throws.
  public UDP(Object owner, int port) throws SocketException {
    this.owner = owner;
    socket = new DatagramSocket(port);
  }

  // Hands each datagram received to the owner's receive(byte[] data, String ip, int port).
  public void listen(boolean on) {
    if (on && listener == null) {
      listener = new Thread(this);
      listener.setDaemon(true);
      listener.start();
    }
  }

  public void run() {
    byte[] buffer = new byte[65536];
    try {
      Method receive = owner.getClass().getMethod("receive", byte[].class, String.class, int.class);
      while (!socket.isClosed()) {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        receive.invoke(owner, Arrays.copyOf(packet.getData(), packet.getLength()),
            packet.getAddress().getHostAddress(), packet.getPort());
      }
    } catch (Exception e) {
      if (!socket.isClosed()) e.printStackTrace();
    }
  }

  public boolean send(String message, String ip, int port) {
    try {
      byte[] data = message.getBytes();
      socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
      return true;
    } catch (Exception e) {
      System.err.println("UDP send to " + ip + ":" + port + " failed: " + e);
      return false;
    }
  }

  public void close() {
    socket.close();
  }
}
