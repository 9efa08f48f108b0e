/*
 * Packet handler contract with start and close lifecycle hooks.
 */
package unnamed;

public interface Handler {
   int handle(Packet packet);

   void close();

   void start();
}
