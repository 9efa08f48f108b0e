package unnamed;

public class BattleOverlay {
}
