// Stand-in for the base module kd.repc.rebas's ReMethodUtil, with only the members that this project calls: a
// static method called by name; a class that is not here is recorded (journal "invoke") and skipped.
package kd.repc.rebas.common.util;

import java.lang.reflect.Method;

import standin.Journal;

public class ReMethodUtil {

    public static Object invokeMethod(String className, String methodName, Object[] args) {
        Journal.record("invoke", className + "." + methodName + java.util.Arrays.toString(args));
        try {
            for (Method m : Class.forName(className).getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    return m.invoke(null, args);
                }
            }
            return null;
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
