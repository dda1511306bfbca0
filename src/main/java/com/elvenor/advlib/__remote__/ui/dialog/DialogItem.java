/*
 * Pairs a row label with the callback that CenterDialog runs after closing itself; that class
 * reads both fields directly.
 */
package com.elvenor.advlib.__remote__.ui.dialog;

public class DialogItem {
    public interface Action {
        void onClick();
    }

    final String text;
    final Action action;

    public DialogItem(String text, Action action) {
        this.text = text;
        this.action = action;
    }
}
