import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

/** Helpers for the items of the entry form FW.form, found by their item index. */
public class FS {
    /**
     * Returns the item index that form.append assigns, which the other helpers take as id.
     */
    public static int append(String label, String text, int maxSize, int constraints) {
        return FW.form.append(new TextField(label, text, maxSize, constraints));
    }

    public static int append(String label, int choiceType) {
        return FW.form.append(new ChoiceGroup(label, choiceType));
    }

    public static int appendChoice(int id, String text) {
        // A null image makes the element text only.
        return ((ChoiceGroup) FW.form.get(id)).append(text, null);
    }

    public static String getString(int id) {
        // The cast throws ClassCastException when id is not a TextField.
        return ((TextField) FW.form.get(id)).getString();
    }

    /** Non-zero when the element index of the ChoiceGroup at id is selected. */
    public static int selected(int id, int index) {
        return ((ChoiceGroup) FW.form.get(id)).isSelected(index) ? 1 : 0;
    }
}
