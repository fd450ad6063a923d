/*
 * Marks a reply that did not arrive in time, as distinct from other driver failures.
 */
package org.galvirio.ccs.drivers.commons;

public class DriverTimeoutException extends DriverException
{
    public DriverTimeoutException(String message)
    {
        super(message);
    }
}
