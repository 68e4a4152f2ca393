/*
 * Checks Agent's wire framing and error handling against a one-connection server on loopback that
 * answers every request with a fixed status and body. connect starts the server thread and returns
 * an Agent pointed at it. The thread records only the first request, which the login test compares
 * byte for byte. The other two tests use a nonzero reply status to check that a refused login and
 * a refused logout surface as AgentException.
 */
package jalterix;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

import tool.Tool;

public class IOServiceTest {

  /**
   * Closed in stop after each test. This also ends the server thread, whose accept or read then
   * throws.
   */
  ServerSocket server;
  /**
   * Written by the server thread and read by the test thread once login has returned.
   */
  volatile byte[] request;

  // An agent on loopback: keeps the first request and answers each with the op and id echoed,
  // the given status at 6..7 and the body after the 40-byte header.
  Agent connect(final int status, final byte[] body) throws Exception {
    // Port 0 picks a free port, and the backlog is 1 because only one Agent connects.
    server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    new Thread() {
      public void run() {
        try {
          Socket s = server.accept();
          DataInputStream in = new DataInputStream(s.getInputStream());
          while (true) {
            byte[] req = new byte[40];
            in.readFully(req);
            // A frame is the 40-byte header, then a body whose length sits in header bytes 20 to
            // 23, then 4 trailing bytes. A 24-byte body makes a 68-byte frame.
            byte[] all = new byte[44 + Tool.getInt(req, 20, 4)];
            System.arraycopy(req, 0, all, 0, 40);
            in.readFully(all, 40, all.length - 40);
            if (request == null)
              request = all;
            byte[] reply = new byte[44 + body.length];
            // Copying the first 16 header bytes echoes the request's op and id, so the Agent can
            // match the reply to its request.
            System.arraycopy(req, 0, reply, 0, 16);
            // Status and body length overwrite the echoed bytes. The 4 trailing bytes of the reply
            // stay zero.
            Tool.setValue(reply, status, 6, 2);
            Tool.setValue(reply, body.length, 20, 4);
            System.arraycopy(body, 0, reply, 40, body.length);
            s.getOutputStream().write(reply);
          }
        } catch (Exception e) {
        }
      }
    }.start();
    return new Agent("127.0.0.1", server.getLocalPort(), false);
  }

  @After
  public void stop() throws Exception {
    server.close();
  }

  @Test
  public void loginRequestFrameAndCrc() throws Exception {
    byte[] body = new byte[12];
    body[0] = 4; // protocol 4.0 supported
    body[8] = 1; // in-band, so login sends nothing more
    Agent agent = connect(0, body);
    agent.clientType = 2;
    agent.login();
    agent.close();
    // login, client type 2, protocol 4.0, 127.0.0.1, request id 1
    String expected = "faae2800320000000000000001000000000000001800000000000000000000000000000000000000"
        + "02000400040000007f000001000000000000000000000000" + "95a6b9dd";
    // The whole frame is compared as hex, so any change to the header, the body or the trailing 4
    // bytes fails the test.
    StringBuilder got = new StringBuilder();
    for (int i = 0; i < request.length; i++)
      got.append(String.format("%02x", request[i]));
    assertEquals(expected, got.toString());
  }

  /**
   * login steps down through protocol versions while they are refused. The timeout turns a loop
   * that never stops into a failure.
   */
  @Test(timeout = 10000)
  public void loginGivesUpBelowTheLowestProtocol() throws Exception {
    Agent agent = connect(347, new byte[0]); // refuses every protocol version
    agent.clientType = 2;
    try {
      agent.login();
      fail();
    } catch (AgentException e) {
      // The status of the last refusal is the one raised.
      assertEquals(347, e.status);
    } finally {
      agent.close();
    }
  }

  @Test
  public void replyStatusBecomesAgentException() throws Exception {
    Agent agent = connect(355, new byte[0]);
    try {
      agent.logout();
      fail();
    } catch (AgentException e) {
      assertEquals(355, e.status);
      // The opcode comes from the request header that the server echoed, so 51 is the opcode
      // logout sent.
      assertEquals(51, e.opcode);
    } finally {
      agent.close();
    }
  }
}
