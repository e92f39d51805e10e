/*
 * Checked exception that carries only a message string.
 */
package c.j.a.exception;

public class DeviceException extends Exception{
    public DeviceException(String err){
        super(err);
    }
}
