package unnamed;

public interface Updatable {
}
