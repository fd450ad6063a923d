/*
 * Example: java examples/PduExample.java HOST PORT OUTLET [on|off]
 *      or: java examples/PduExample.java DEVICE OUTLET [on|off]
 * Logs in to the PDU, prints whether the outlet is on, sets it when on/off is given, and closes.
 */
import org.galvirio.ccs.drivers.tripplitepdu.TrippLitePDU;

public class PduExample
{
    public static void main(String[] args) throws Exception
    {
        TrippLitePDU pdu = new TrippLitePDU();
        // a serial device is a path; otherwise host and port
        int at = args[0].startsWith("/") ? 1 : 2;
        if (at == 1)
        {
            pdu.openserial(args[0], TrippLitePDU.DEFAULT_BAUD);
        }
        else
        {
            pdu.opennet(args[0], Integer.parseInt(args[1]), 1);
        }
        // at indexes the outlet argument: 1 after a device path, 2 after host and port. For
        // example, "HOST 23 4 on" gives outlet 4 and takes the state from args[3].
        int outlet = Integer.parseInt(args[at]);
        System.out.println("Outlet " + outlet + " on: " + pdu.isOutletOn(outlet));
        if (args.length > at + 1)
        {
            // Any word other than exactly "on", including "ON", switches the outlet off.
            pdu.setOutletState(outlet, args[at + 1].equals("on"));
            // The state is read back so the printout shows what the PDU reports after the change.
            System.out.println("Outlet " + outlet + " on: " + pdu.isOutletOn(outlet));
        }
        pdu.close();
    }
}
