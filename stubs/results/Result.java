/*
 * Stand-in for Flutter's method-call result, which no registry serves: how a call is answered.
 */
package results;

public interface Result {

    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
