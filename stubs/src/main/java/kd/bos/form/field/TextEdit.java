/* Stand-in for the host platform: the edit of a text field. */
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class TextEdit extends Control {
    public TextEdit(IFormView view, String key) {
        super(view, key);
    }
}
