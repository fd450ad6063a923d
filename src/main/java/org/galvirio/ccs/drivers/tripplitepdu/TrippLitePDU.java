/*
 * Controls outlets on a power distribution unit by typing commands into its text menus over a
 * serial or network line. Login replies are read inline, and then startReader sets the open flag.
 * From that point a daemon thread reads every reply, counts reads, characters and timeouts, and
 * records the outlet state in last_state when a reply holds "Turn Load". The outlet methods walk
 * the menus with M, 1, 5, 1, send the outlet number and wait on last_state. close clears the flag
 * so the thread idles instead of reading.
 */
package org.galvirio.ccs.drivers.tripplitepdu;

import org.galvirio.ccs.drivers.ascii.Ascii;
import org.galvirio.ccs.drivers.commons.DriverConstants;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.commons.DriverTimeoutException;

public class TrippLitePDU extends Ascii
{
    
    /**
     * Static and not final, so a change affects every instance; it is applied through setTimeout
     * on open(ConnType, ...) and at the start of isOutletOn and setOutletState.
     */
    public static int timeout = 200;
    public static final int DEFAULT_BAUD = 9600;
    public static final String DEFAULT_DEV = "/dev/ttyS1";
    
    private final Ascii.Terminator terminator = Ascii.Terminator.CR;
    
    /**
     * A Thread can be started only once, so readWstarted lets a reopen after close reuse the
     * thread already running.
     */
    private final Thread readW = new Thread(new TLReader());
    private boolean readWstarted = false;
    
    /**
     * Set to -1 before each query and read as unknown; volatile so the caller's polling loop sees
     * the value the reader thread writes.
     */
    private volatile int last_state = -1;
    
    /**
     * Updated only by the reader thread: replies read, their total characters, and read timeouts.
     */
    private int nRead = 0;
    private int nByte = 0;
    private int nTimeout = 0;
    /**
     * Volatile so a close from another thread stops the reader's reads at its next turn.
     */
    private volatile boolean open = false;
    
    private class TLReader implements Runnable
    {
        @Override
        public void run() {
            System.out.println(open);
            // The loop never exits; the daemon flag keeps the thread from holding the JVM open,
            // and while closed it sleeps 0.2 s per turn.
            while(true)
            {
                if(open)
                {
                    try
                    {
                        // Only this thread consumes replies while open is true (but for the lines
                        // that setOutletState2 prints), so the command methods learn the outlet
                        // state through last_state rather than by reading.
                        String reply = read();
                        if(reply.contains("Turn Load"))
                        {
                            System.out.println("***** FOUND LOAD STATE *****");
                            last_state = 1;
                            // A reply "Turn Load On" has "On" at index 10, so the state ends as 0;
                            // "Turn Load Off" holds no "On" and keeps 1; a match at index 0 is
                            // ignored.
                            if(reply.indexOf("On") >= 1)
                            {
                                last_state = 0;
                            }
                        }
                        System.out.println(reply);
                        nRead++;
                        nByte += reply.length();
                    }
                    catch(DriverTimeoutException t) {
                        // A timeout is only counted, and the loop keeps reading.
                        nTimeout++;
                    }
                    catch (DriverException d) {
                        // Errors are printed only while open, so failures from a read racing with
                        // close stay quiet.
                        if(open)
                        {
                            System.out.println(d);
                        }
                    }
                }
                else
                {
                    sleep(0.2);
                }
            }
        }
        
    }
    
    @Override
    public void open(DriverConstants.ConnType connType, String devName, int parm, int dataChar) throws DriverException
    {
        // The dataChar argument is replaced by 0 before it reaches the superclass.
        super.open(connType, devName, parm, 0);
        setTimeout(timeout);
    }
    
    /*
     * opens serial connection to the PDU
     */
    public void open(String devname, int baud)
            throws DriverException
    {
        // Opens the line only, with no terminator, login or reader thread, unlike openserial.
        openSerial(devname, baud); 
    }
    
    public void openserial(String devname, int baud)
            throws DriverException
    {
        System.out.println("openning connection to the PDU");
        openSerial(devname, baud);
        // The terminator is set before the first login write.
        setTerminator(terminator);
        System.out.println("Sending returns to get its attention.");
        writeTrippLite("");
        System.out.println("Sending username.");
        writeTrippLite(System.getProperty("tripplitepdu.username", "localadmin"));
        System.out.println("Sending password.");
        writeTrippLite(System.getProperty("tripplitepdu.password", "PASSWORD"));
        startReader();
    }
    
    /*
     * opens network connection to the PDU, logs in and starts the reader thread; both opens log in
     * with the system properties tripplitepdu.username and tripplitepdu.password, if set
     */
    public void opennet(String netaddress, int port, int major_version)
            throws DriverException
    {
        System.out.println("openning connection to the PDU");
        openNet(netaddress, port);
        setTerminator(terminator);
        // Each login step writes and then reads one reply, with extra reads and pauses to take up
        // banner lines.
        System.out.println("#1:" + readTrippLite(""));
        sleep(1);
        System.out.println("#2:" + readTrippLite());
        System.out.println("#2.1:" + readTrippLite());
        System.out.println("#2.2:" + readTrippLite());
        System.out.println("Sending username.");
        System.out.println("#2.3:" + readTrippLite(System.getProperty("tripplitepdu.username", "localadmin")));
        sleep(1);
        System.out.println("Sending password.");
        System.out.println("#3:" + readTrippLite(System.getProperty("tripplitepdu.password", "PASSWORD")));
        
        System.out.println(readTrippLite(""));
        // A longer 3 s pause before the last read; an interrupt is printed and the login goes on.
        try {
            Thread.sleep(3000);
        } catch (InterruptedException ex) {
            System.out.println("Sleep was interrupted:" + ex);
        }
        System.out.println(readTrippLite(""));
        System.out.println("Done");
        startReader();
    }
    
    /*
     * hands the logged-in connection on to the reader thread
     */
    private void startReader()
            throws DriverException
    {
        // Set only after login, so the reader thread does not consume the login replies.
        open = true;
        if (!readWstarted)
        {
            readW.setDaemon(true);
            readW.start();
            readWstarted = true;
        }
        
        // Called after the thread is started.
        flush();
    }
    
    @Override
    public void close()
            throws DriverException
    {
        // The flag is cleared before the connection closes, so the reader stops calling read on
        // it.
        open = false;
        super.close();
    }
    
    
    
    /*
     * Returns true if outlet 'chan' status is on
     */
    public boolean isOutletOn(int chan)
            throws DriverException, DriverTimeoutException
    {
        setTimeout(timeout);
        
        // Each menu key is followed by a 1 s pause and a flush before the next key.
        writeTrippLite("M");
        
        sleep(1);
        flush();
        
        writeTrippLite("1");
        
        sleep(1);
        flush();
        
        writeTrippLite("5");
        
        sleep(1);
        flush();
        
        writeTrippLite("1");
        
        sleep(1);
        flush();
        
        last_state = -1;
        
        writeTrippLite(String.valueOf(chan));
        
        // wait for the reader thread to find the load state
        int i = 0;
        // Polls at most five times at about 1 s each; a state that arrives after 2 s ends the loop
        // with i at 2.
        while (i < 5 && last_state <= -1)
        {
            sleep(1);
            flush();
            i++;
        }
        
        if (last_state < 0)
        {
            // Thrown when no "Turn Load" reply was seen in the wait, leaving last_state at -1.
            throw new DriverTimeoutException("Failed to retrieve outlet state.");
        }
        
        return (last_state == 1);
    }
    
    /*
     * Sets outlet 'chan' to the given state, toggling it if needed
     */
    public void setOutletState(int chan, boolean state)
            throws DriverException
    {
        setTimeout(timeout);
        
        System.out.println("SetOutletState called for outlet " + chan + " to be set to state " + state);
        
        writeTrippLite("M");
        sleep(1);
        flush();
        
        writeTrippLite("1");
        sleep(1);
        flush();
        
        writeTrippLite("5");
        sleep(1);
        flush();
        
        writeTrippLite("1");
        sleep(1);
        flush();
        
        last_state = -1;
        
        writeTrippLite(String.valueOf(chan));
        sleep(1);
        flush();
        System.out.println("checking state");
        int i = 0;
        // The same five-step wait as isOutletOn, but without the flush on each turn.
        while (i < 5 && last_state <= -1)
        {
            sleep(1);
            i++;
        }
        
        if (last_state < 0)
        {
            throw new DriverTimeoutException("Failed to retrieve outlet state.");
        }
        
        // Toggles only on a mismatch: a state of 1 with false asked, or 0 with true; a state of 0
        // with false asked sends nothing more.
        if ((last_state == 1 && !state) || (last_state == 0 && state))
        {
            System.out.println("toggling to desired state");
            // Key 3 toggles and YES confirms, each with a 1 s pause and flush.
            writeTrippLite("3");
            sleep(1);
            flush();
            
            System.out.println("confirming:");
            writeTrippLite("YES");
            sleep(1);
            flush();
        }
    }
    
    /*
     * Sets outlet 'chan' to the given state, printing the menu replies
     */
    public void setOutletState2(int chan, boolean state)
            throws DriverException
    {
        System.out.println("SetOutletState called for outlet " + chan + " to be set to state " + state);
        
        // Each step writes and reads in one call and prints the reply, while the reader thread may
        // also be reading if open is true.
        System.out.println("going to main menu:" + readTrippLite("M"));
        sleep(1);
        System.out.println(readTrippLite(""));
        
        sleep(1);
        System.out.println("device manager" + readTrippLite("1"));
        sleep(1);
        System.out.println(readTrippLite(""));
        
        sleep(1);
        System.out.println("load manager" + readTrippLite("5"));
        sleep(2);
        System.out.println(readTrippLite(""));
        
        sleep(2);
        System.out.println("control load" + readTrippLite("1"));
        
        sleep(2);
        System.out.println(readTrippLite(""));
        
        sleep(1);
        // The value -1 means unknown, so a state from an earlier query cannot be acted on.
        last_state = -1;
        System.out.println("specifying outlet to control");
        System.out.println(readTrippLite(String.valueOf(chan)));
        
        sleep(1);
        System.out.println(readTrippLite(""));
        sleep(1);
        System.out.println("checking state");
        // A single check after fixed pauses, with no polling loop, so the state must arrive within
        // those pauses.
        if (last_state < 0)
        {
            throw new DriverTimeoutException("Failed to retrieve outlet state.");
        }
        
        if ((last_state == 1 && !state) || (last_state == 0 && state))
        {
            // The same toggle keys as setOutletState, each followed by an extra read of the next
            // reply.
            System.out.println("toggling to desired state" + readTrippLite("3"));
            System.out.println(readTrippLite(""));
            System.out.println("confirming: " + readTrippLite("YES"));
            System.out.println(readTrippLite(""));
        }
    }
    
    /*
     * Writes a command without waiting for a reply
     */
    public synchronized void writeTrippLite(String command)
            throws DriverException
    {
        // All three TrippLite methods share the instance lock, so the write and read inside
        // readTrippLite(String) cannot interleave with another caller's writeTrippLite.
        write(command);
    }
    
    public synchronized String readTrippLite()
            throws DriverException
    {
        return read();
    }
    
    public synchronized String readTrippLite(String command)
            throws DriverException
    {
        writeTrippLite(command);
        return readTrippLite();
    }
    
    private void sleep (double secs)
    {
        try {
            // Fractional seconds are truncated to milliseconds, for example 0.2 becomes 200 ms; an
            // interrupt is printed and the method returns early.
            Thread.sleep((int) (secs * 1000));
        } catch (InterruptedException ex) {
            System.out.println("Rude awakening!" + ex);
        }
    }
    
}
