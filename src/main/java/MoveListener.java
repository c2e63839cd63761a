/**
 * Receives step and jump notifications, each carrying an integer code and parameter.
 */
public interface MoveListener {
   void onStep(int code, int param);
   void onJump(int code, int param);
}
