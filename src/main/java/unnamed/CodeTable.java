/*
 * Holds a single public, mutable static array of integer codes.
 */
package unnamed;

/**
 * 整数码表
 */
public class CodeTable {
    public static int[] codes = new int[] {4609, 4865, 5125, 5126, 5889, 4614, 5138, 4648, 5702, 4388, 6918};
}
