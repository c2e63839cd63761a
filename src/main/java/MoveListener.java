public interface MoveListener {
   void onStep(int row, int colByte);
   void onJump(int row, int colByte);
}
