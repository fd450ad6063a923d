/*
 * PduStandIn: a plain stand-in for the PDU's text console, not the device. It serves the login
 * (password: system property tripplitepdu.password, else PASSWORD) and the menu path that
 * TrippLitePDU walks (M, 1, 5, 1, outlet, 3, YES) on 127.0.0.1, with outlet states in memory (all
 * off at start), at about a 9600-baud console's pace.
 * Run: java stubs/PduStandIn.java PORT [LOADS]
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves each accepted connection on its own thread, with login state and the chosen outlet kept
 * per connection, while all connections share the outlet array. Reads of that array and the YES
 * toggle lock the instance, so isOn gives callers a consistent view. The accept loop runs on a
 * daemon thread, so main has to join to keep the process alive. An unrecognised reply prints
 * "Invalid selection" and then shows the current page again.
 */
public class PduStandIn
{
    private final ServerSocket server;
    private final boolean[] on;

    public static void main(String[] args) throws Exception
    {
        PduStandIn pdu = new PduStandIn(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8);
        System.out.println("PDU stand-in listening on 127.0.0.1:" + pdu.port());
        Thread.currentThread().join();
    }

    public PduStandIn(int port, int loads) throws IOException
    {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        on = new boolean[loads];
        Thread accept = new Thread(() ->
        {
            try
            {
                while (true)
                {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                }
            }
            catch (IOException e)
            {
                System.out.println("PDU stand-in stopped: " + e);
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int port()
    {
        return server.getLocalPort();
    }

    public synchronized boolean isOn(int outlet)
    {
        return on[outlet - 1];
    }

    private synchronized String[] page(String state, int outlet)
    {
        return switch (state)
        {
            case "user" -> new String[] {"", "Login:"};
            case "password" -> new String[] {"", "Password:"};
            case "main" -> new String[] {"", "Main Menu", "1- Devices"};
            case "device" -> new String[] {"", "Device Manager", "5- Load Manager"};
            case "load" -> new String[] {"", "Load Manager", "1- Control Load"};
            case "control" -> new String[] {"", "Control Load", "Enter outlet number (1-" + on.length + "):"};
            case "outlet" -> new String[] {"", "Outlet " + outlet, "State: " + (on[outlet - 1] ? "ON" : "OFF"),
                    "3- Turn Load " + (on[outlet - 1] ? "Off" : "On")};
            default -> new String[] {"", "Type YES to confirm"};
        };
    }

    private void serve(Socket s)
    {
        try (s)
        {
            // readLine ends a line at CR, LF or CR LF
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            String state = "user";
            String password = System.getProperty("tripplitepdu.password", "PASSWORD");
            int outlet = 0;
            send(out, "", "PDU console stand-in", "", "Login:");
            for (String cmd; (cmd = in.readLine()) != null; send(out, page(state, outlet)))
            {
                cmd = cmd.trim();
                String next = switch (state + " " + cmd)
                {
                    case "main 1" -> "device";
                    case "device 5" -> "load";
                    case "load 1" -> "control";
                    case "outlet 3" -> "confirm";
                    // a wrong password brings the login prompt back
                    default -> cmd.isEmpty() ? state : state.equals("user") ? "password"
                            : state.equals("password") ? (cmd.equals(password) ? "main" : "user")
                            : cmd.equalsIgnoreCase("M") ? "main" : null;
                };
                if (next == null && state.equals("confirm"))
                {
                    // YES toggles the outlet, any other answer cancels
                    synchronized (this)
                    {
                        on[outlet - 1] ^= cmd.equals("YES");
                    }
                    next = "outlet";
                }
                else if (next == null && state.equals("control") && cmd.matches("\\d{1,3}")
                        && Integer.parseInt(cmd) >= 1 && Integer.parseInt(cmd) <= on.length)
                {
                    outlet = Integer.parseInt(cmd);
                    next = "outlet";
                }
                else if (next == null)
                {
                    send(out, "", "Invalid selection");
                    next = state;
                }
                state = next;
            }
        }
        catch (IOException | InterruptedException e)
        {
            System.out.println("PDU stand-in connection ended: " + e);
        }
    }

    // Each line ends in CR LF; sleeping 1 ms a character keeps a 9600-baud console's pace.
    private static void send(OutputStream out, String... lines) throws IOException, InterruptedException
    {
        for (String l : lines)
        {
            out.write((l + "\r\n").getBytes());
            out.flush();
            Thread.sleep(l.length() + 2);
        }
    }
}
