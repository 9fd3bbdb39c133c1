/*
 * Wraps one char, and a space counts as having no value.
 */
package eu.obvevel.aukio.e3d.gui.textEditorComponent;

public class Character {

    char value;

    public Character(char value) {
        this.value = value;
    }

    boolean hasValue() {
         return value != ' ';
    }


}
