// Stand-in for the host platform's KDBizException (a business error shown to the user), with only the members that this project calls.
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
