/*
 * Subscribes a progress dialog to the shared EventBus; the dialog's own update() later
 * unsubscribes and closes it.
 */
package com.elvenor.advlib.__remote__.ui.behavior.event;

import com.elvenor.advlib.__remote__.ui.elements.ProgressIndicatorDialog;
import com.elvenor.advlib.__remote__.ui.incite.EventBus;

public class EventHelper {
    /** 弹窗的应用装好时（事件 23）关闭弹窗 */
    public static void registCloseDialogEvent(ProgressIndicatorDialog dialog) {
        EventBus.get().register(dialog);
    }
}
