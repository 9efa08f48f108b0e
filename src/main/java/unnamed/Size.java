/*
 * Width and height pair, returned by TextInputScreen.getPreferredSize.
 */
package unnamed;

public class Size {
    public int width;

    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
