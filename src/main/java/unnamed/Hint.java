package unnamed;

public class Hint {
}
