package app.analysis;

/**
 * Class used to store a text value
 */
public class TextValue {
    private String text;

    public TextValue(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * Replaces the text in place, so every holder of this object sees the new value.
     */
    public void setText(String text) {
        this.text = text;
    }
}
