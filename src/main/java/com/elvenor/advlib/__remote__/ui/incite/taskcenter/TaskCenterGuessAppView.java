/*
 * Holds one process-wide mutable list of ads that any caller can read or change.
 */
package com.elvenor.advlib.__remote__.ui.incite.taskcenter;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

import java.util.ArrayList;
import java.util.List;

public class TaskCenterGuessAppView {
    /** 任务中心里还待评价的应用 */
    public static List<AdsObject> leftTask = new ArrayList<>();
}
