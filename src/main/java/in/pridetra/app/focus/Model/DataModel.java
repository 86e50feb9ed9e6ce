package in.pridetra.app.focus.Model;

/**
 * One home screen tile: its position, label, icon and colour.
 */
public class DataModel {

    public String text;
    public int drawable;
    public String color;
    private int pos;

    public DataModel(int pos, String text, int drawable, String color) {
        this.pos = pos;
        this.text = text;
        this.drawable = drawable;
        this.color = color;
    }

    public int getPos() {
        return pos;
    }
}
