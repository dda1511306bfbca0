/*
 * Sends a like or dislike vote for an ad's package to the vote endpoint and passes the parsed
 * reply to the view. The request runs through HttpLite with a callback. The view gets a VoteResult
 * on success, or null when the request fails or the reply cannot be parsed.
 */
package com.elvenor.advlib.__remote__.ui.incite.taskcenter;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.ui.incite.HttpLite;
import com.elvenor.advlib.__remote__.utils.LogMan;

import java.util.HashMap;
import java.util.Map;

public class TaskCenterPresenter {
    public static final String VOTE_URL = "http://api.adnet.example/guessapp/vote";
    /** 连续猜中的次数 */
    public static int sGuessAppRightNum;

    private final IGuessAppView mView;

    public TaskCenterPresenter(IGuessAppView view) {
        this.mView = view;
    }

    public void reportVote(AdsObject adsObject, boolean isLike) {
        Map<String, String> params = new HashMap<>();
        params.put("package", adsObject.getPackageName());
        params.put("vote", isLike ? "like" : "dislike");
        params.put("memberid", adsObject.getStash("memberid", ""));
        HttpLite.get().doGetRequest(VOTE_URL, params, new HttpLite.HttpCallback<String>() {
            @Override
            public void onSuccess(String s) {
                VoteResult result = null;
                try {
                    result = VoteResult.fromJson(s);
                } catch (Exception e) {
                    LogMan.e("TaskCenterPresenter", "bad vote answer: " + s);
                }
                mView.onVoteResult(result);
            }

            @Override
            public void onFail(Exception e) {
                mView.onVoteResult(null);
            }
        });
    }
}
