/* Stand-in for the host platform: a button. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Button extends Control {
    public Button(IFormView view, String key) {
        super(view, key);
    }
}
