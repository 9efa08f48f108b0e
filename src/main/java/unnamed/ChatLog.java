package unnamed;

public class ChatLog {
}
