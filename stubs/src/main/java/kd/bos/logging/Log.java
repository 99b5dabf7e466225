// Stand-in for the host platform's Log, with only the members that this project calls.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void debug(String message);

    void error(String message);
}
