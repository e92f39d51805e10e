/*
 * Receives the boolean outcome that the helper classes pass on from their tasks' onPostExecute.
 */
package app.device;

public interface ConnectionListener {
    void onResult(boolean result);
}
