package unnamed;

public class UiScreen {
}
