/*
 * Holds global static settings and shared objects: device and version strings, debug and sound
 * switches, and one account, player and party instance. registerVariables copies the model and
 * version strings into Settings under three keys.
 */
package unnamed;

public class AppConfig {
    public static int version = 1;
    public static String deviceModel = "Nokia7370";
    public static String fullVersion = "1.32-CCCMD006";
    public static String shortVersion = "1.32";
    public static boolean debugMode;
    public static boolean soundEnabled = false;
    public static DataRecord account = new DataRecord();
    public static PlayerCharacter player = new PlayerCharacter();
    public static ItemList party = new ItemList();

    public static void registerVariables() {
        Settings.put("varModel", deviceModel);
        Settings.put("varVersion", fullVersion);
        Settings.put("ver", shortVersion);
    }
}
