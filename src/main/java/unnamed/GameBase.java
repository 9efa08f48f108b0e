package unnamed;

/**
 * Base of ConnectTask; nothing is inherited from it.
 */
public class GameBase {
}
