/*
 * View contract that supplies its root view and receives vote outcomes, which may be null.
 */
package com.elvenor.advlib.__remote__.ui.incite.taskcenter;

import android.view.View;

public interface IGuessAppView {
    View getView();

    void onVoteResult(VoteResult voteResult);
}
