package unnamed;

/**
 * Packet handler. handle returns an int that each implementation defines.
 */
public abstract interface Handler {
   public abstract int handle(Packet packet);

   public abstract void reset();

   public abstract void release();
}
