/*
 * Builds and drives one "guess the app" card. getView inflates a cached JSON layout through Paser,
 * binds named child views and click handlers, and ties event-bus and activity-lifecycle
 * registration to the root view's attach state. A vote is allowed only once the app is installed
 * and an experience countdown, started by opening the app, has finished. TaskCenterPresenter sends
 * the vote and calls back onVoteResult. On success that switches to the result panel, stores the
 * package in a saved set and requests a coin reward.
 */
package com.elvenor.advlib.__remote__.ui.incite.taskcenter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.coreutils.CoreConstant;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.util.HandlerUtil;
import com.elvenor.advlib.__remote__.framework.UniBundle;
import com.elvenor.advlib.__remote__.framework.imageloader.ImageLoader;
import com.elvenor.advlib.__remote__.ui.banner.json2view.Paser;
import com.elvenor.advlib.__remote__.ui.banner.json2view.cache.JsonCache;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview.DownloadBar2;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview.VoteResultView;
import com.elvenor.advlib.__remote__.ui.elements.ProgressIndicatorDialog;
import com.elvenor.advlib.__remote__.ui.front.LifecycleCallbacks;
import com.elvenor.advlib.__remote__.ui.incite.AddCoinToastNew;
import com.elvenor.advlib.__remote__.ui.incite.EventBus;
import com.elvenor.advlib.__remote__.ui.incite.EventMsg;
import com.elvenor.advlib.__remote__.ui.incite.HttpLite;
import com.elvenor.advlib.__remote__.ui.incite.ResponseBody;
import com.elvenor.advlib.__remote__.ui.incite.ToastUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class GuessAppItemView implements IGuessAppView, Observer {
    /**
     * Child views are looked up by id in getView; they stay null when no cached layout exists.
     */
    private ImageView mDislikeItemIcon;
    private TextView mDislikeItemText;
    private ImageView mLikeItemIcon;
    private TextView mLikeItemText;
    private VoteResultView mVoteResultProgressView;
    private View mVoteResultView;
    private View mVoteView;

    private AdsObject mAdsObject;
    private Context mContext;
    private CountDownTimer mCountDownTimer;
    /**
     * Tri-state choice. Null means no vote is accepted yet. Once set, like and dislike clicks are
     * ignored; it goes back to null when the vote fails.
     */
    private Boolean mIsLike;
    private View mOpenApp;
    private TextView mVoteResultDesView;
    /**
     * The presenter gets this card as its callback target for onVoteResult.
     */
    private final TaskCenterPresenter mPresenter;

    /**
     * isInstalled and isCountdownEnd gate reportVote. isOpenApp and isOpenAppSuccess let the
     * lifecycle callback tell that the user left to the opened app.
     */
    private boolean isCountdownEnd;
    private boolean isInstalled;
    private boolean isOpenApp;
    private boolean isOpenAppSuccess;

    /**
     * Seconds of use still required: 10 in unstable builds, else 180. Each tick updates it, so the
     * hint toast and any new timer use the time left.
     */
    private int mLeftSeconds = CoreConstant.UNSTABLE_VERSION ? 10 : 180;

    private View mDownloadbBarContainer;

    public GuessAppItemView(Context context, AdsObject adsObject) {
        this.mContext = context;
        this.mAdsObject = adsObject;
        this.mPresenter = new TaskCenterPresenter(this);
    }

    /**
     * Returns null when no cached "guessappitem" layout exists. Otherwise it reports an impression
     * every time it builds a view.
     */
    @Override
    public View getView() {
        View rootView;
        Pair<String, Boolean> localJsonWithRecode = JsonCache.hasLocalJsonWithRecode("guessappitem", 0, null);
        if (!TextUtils.isEmpty(localJsonWithRecode.first)) {
            this.mAdsObject.onShowedReport();
            final Paser paser = new Paser(this.mContext, this.mAdsObject, getListener());
            rootView = paser.json2vieWithRecode(localJsonWithRecode);
            this.mVoteView = paser.getViewById("vote");
            this.mVoteResultView = paser.getViewById("voteresult");
            this.mLikeItemIcon = (ImageView) paser.getViewById("like_item_icon");
            this.mLikeItemText = (TextView) paser.getViewById("like_item_text");
            this.mDislikeItemIcon = (ImageView) paser.getViewById("dislike_item_icon");
            this.mDislikeItemText = (TextView) paser.getViewById("dislike_item_text");
            this.mVoteResultProgressView = (VoteResultView) paser.getViewById("vote_progress");
            this.mDownloadbBarContainer = paser.getViewById("downloadbarContainer");
            this.mOpenApp = paser.getViewById("openApp");
            this.mVoteResultDesView = (TextView) paser.getViewById("voteResultDes");
            TextView textView = (TextView) paser.getViewById("className");
            final DownloadBar2 downloadBar2 = (DownloadBar2) paser.getViewById("downloadbar");
            // The download trigger reports a click and starts the download, with this bar passed
            // in to show it.
            downloadBar2.getDownloadTrigger().setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    GuessAppItemView.this.mAdsObject.onClickedReport();
                    GuessAppItemView.this.mAdsObject.doStartDownload(GuessAppItemView.this.mContext, downloadBar2);
                }
            });
            // Falls back to a fixed label when the ad has no class name.
            String className = this.mAdsObject.native_material.class_name;
            if (TextUtils.isEmpty(className)) {
                className = "精选应用";
            }
            textView.setText(className);
            // Already installed: the open button replaces the download bar, and voting then waits
            // only on the countdown.
            if (ICliUtils.APKUtils.checkApkExist(this.mContext, this.mAdsObject.getPackageName())) {
                this.mDownloadbBarContainer.setVisibility(View.GONE);
                this.mOpenApp.setVisibility(View.VISIBLE);
                this.isInstalled = true;
            }
            // Listeners live only while the view is attached, and detaching undoes both
            // registrations.
            rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

                @Override
                public void onViewAttachedToWindow(View view) {
                    EventBus.get().register(GuessAppItemView.this);
                    Context applicationContext = GuessAppItemView.this.mContext.getApplicationContext();
                    // Only an Application can register activity lifecycle callbacks, so other
                    // context types skip it.
                    if (applicationContext instanceof Application) {
                        ((Application) applicationContext).registerActivityLifecycleCallbacks(GuessAppItemView.this.mLifeCycleCallback);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    EventBus.get().unRegister(GuessAppItemView.this);
                    if (GuessAppItemView.this.mContext != null) {
                        Context applicationContext = GuessAppItemView.this.mContext.getApplicationContext();
                        if (applicationContext instanceof Application) {
                            ((Application) applicationContext).unregisterActivityLifecycleCallbacks(GuessAppItemView.this.mLifeCycleCallback);
                        }
                    }
                }
            });
        } else {
            rootView = null;
        }
        return rootView;
    }

    /**
     * The click handlers are handed to Paser, keyed by name.
     */
    private Map<String, View.OnClickListener> getListener() {
        ArrayMap<String, View.OnClickListener> arrayMap = new ArrayMap<>();
        View.OnClickListener likeApp = new View.OnClickListener() {

            public void onClick(View view) {
                // A vote already chosen or in flight blocks further clicks.
                if (GuessAppItemView.this.mIsLike == null) {
                    GuessAppItemView.this.reportVote(true);
                }
            }
        };
        View.OnClickListener dislikeApp = new View.OnClickListener() {

            public void onClick(View view) {
                if (GuessAppItemView.this.mIsLike == null) {
                    GuessAppItemView.this.reportVote(false);
                }
            }
        };
        View.OnClickListener openGuessApp = new View.OnClickListener() {

            public void onClick(View view) {
                // A timer is built only when none exists, from the seconds left: 180 at first, or
                // 97 if an earlier run was cancelled with 97 left. A second click while one exists
                // restarts that same timer.
                if (GuessAppItemView.this.mCountDownTimer == null) {
                    GuessAppItemView.this.mCountDownTimer = new CountDownTimer(GuessAppItemView.this.mLeftSeconds * 1000, 1000) {

                        public void onTick(long millisUntilFinished) {
                            // Integer division drops the partial second and +1 rounds it back up:
                            // 179400 ms left gives 179 + 1 = 180.
                            GuessAppItemView.this.mLeftSeconds = ((int) (millisUntilFinished / 1000)) + 1;
                        }

                        public void onFinish() {
                            GuessAppItemView.this.isCountdownEnd = true;
                        }
                    };
                }
                GuessAppItemView.this.mAdsObject.onClickedReport();
                ICliUtils.startActivity(GuessAppItemView.this.mContext, GuessAppItemView.this.mAdsObject.getPackageName());
                // This flag makes the next stop of the host activity count as the app being
                // opened.
                GuessAppItemView.this.isOpenApp = true;
                GuessAppItemView.this.mCountDownTimer.start();
            }
        };
        arrayMap.put("likeApp", likeApp);
        arrayMap.put("dislikeApp", dislikeApp);
        arrayMap.put("openGuessApp", openGuessApp);
        return arrayMap;
    }

    /**
     * Checks run in order: installed first, then countdown, so an uninstalled app always gets the
     * install hint.
     */
    private void reportVote(boolean isLike) {
        if (!this.isInstalled) {
            ToastUtils.showShort(this.mContext, "下载并体验后才能评价哦");
        } else if (!this.isCountdownEnd) {
            ToastUtils.showShort(this.mContext, "体验" + this.mLeftSeconds + "秒后才能评价哦");
        } else {
            // The choice is set before the request, so clicks made while it is pending are
            // ignored.
            this.mIsLike = isLike;
            this.mPresenter.reportVote(this.mAdsObject, isLike);
        }
    }

    @Override
    public void onVoteResult(VoteResult voteResult) {
        try {
            if (voteResult == null) {
                this.mIsLike = null;
                ToastUtils.showShort(ICliUtils.ContextUtil.getAppContext(), "评价失败");
            } else if (voteResult.getCode() == 0) {
                voteSuccess(voteResult);
                this.mVoteResultView.setVisibility(View.VISIBLE);
                this.mVoteView.setVisibility(View.GONE);
                // Event 37 with this package is broadcast to other EventBus subscribers.
                EventBus.get().postEvent(new EventMsg(37, this.mAdsObject.getPackageName()));
                // Reads the stored set, or starts an empty one, adds this package and writes the
                // set back under "sp_voted_apps".
                Set<String> votedApps = UniBundle.getStrings("sp_voted_apps");
                if (votedApps == null) {
                    votedApps = new HashSet<>();
                }
                votedApps.add(this.mAdsObject.getPackageName());
                UniBundle.putStrings("sp_voted_apps", votedApps);
            } else if (voteResult.getCode() == 1011) {
                ToastUtils.showShort(ICliUtils.ContextUtil.getAppContext(), "不能重复评价");
            } else {
                this.mIsLike = null;
                ToastUtils.showShort(ICliUtils.ContextUtil.getAppContext(), "评价失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the result panel: outcome icon and color, vote percentages, progress bar and task
     * text, then requests coins.
     */
    private void voteSuccess(VoteResult voteResult) {
        boolean isRight = voteResult.getData().isIsRight();
        Pair<Integer, Integer> percent = getPercent(voteResult);
        String iconUrl = getIconUrl(isRight);
        int textColor = getTextColor(isRight);
        int otherTextColor = Color.parseColor("#D6D6D6");
        int size = TaskCenterGuessAppView.leftTask.size();
        // The text counts the apps still to rate as size − 1, e.g. 3 left tasks shows 2.
        if (size > 1) {
            this.mVoteResultDesView.setText("再完成" + (size - 1) + "个app评价，任务进度+1哦");
        } else {
            this.mVoteResultDesView.setText("恭喜你完成任务!");
        }
        // After 3 s the task text is replaced by the guess outcome message, if the view still
        // exists.
        HandlerUtil.getMainHandler().postDelayed(new Runnable() {

            public void run() {
                if (GuessAppItemView.this.mVoteResultDesView != null) {
                    String content = "恭喜你竞猜成功！";
                    if (!isRight) {
                        content = "竞猜失败！请再接再厉~";
                    }
                    GuessAppItemView.this.mVoteResultDesView.setText(content);
                }
            }
        }, 3000);
        // mIsLike is non-null here because reportVote set it before the request. The chosen side
        // gets the icon and outcome color, and the other side is gray.
        if (this.mIsLike) {
            ImageLoader.get().load(iconUrl).into(this.mLikeItemIcon);
            this.mLikeItemIcon.setVisibility(View.VISIBLE);
            this.mLikeItemText.setTextColor(textColor);
            this.mLikeItemText.setText("我很喜欢" + percent.first + "%");
            this.mDislikeItemText.setText("感觉一般" + percent.second + "%");
            this.mDislikeItemText.setTextColor(otherTextColor);
        } else {
            this.mLikeItemText.setTextColor(otherTextColor);
            this.mLikeItemText.setText("我很喜欢" + percent.first + "%");
            ImageLoader.get().load(iconUrl).into(this.mDislikeItemIcon);
            this.mDislikeItemIcon.setVisibility(View.VISIBLE);
            this.mDislikeItemText.setTextColor(textColor);
            this.mDislikeItemText.setText("感觉一般" + percent.second + "%");
        }
        // Progress is the like share, e.g. 60 and 40 give 0.6. It is skipped when both are 0,
        // which avoids dividing by zero.
        if (percent.second + percent.first != 0) {
            this.mVoteResultProgressView.setProgress(1.0f * percent.first / (percent.first + percent.second));
        }
        addCoin(isRight, voteResult);
    }

    /**
     * The reward URL is picked by outcome. Response code 1 shows the right or wrong coin amount,
     * code 2 means coins were already claimed for this app, and other codes show the server
     * message or a generic failure.
     */
    private void addCoin(final boolean isRight, final VoteResult voteResult) {
        if (voteResult != null) {
            try {
                String rightOrWrongUrl = getRightOrWrongUrl(isRight, voteResult);
                HttpLite.get().doGet(rightOrWrongUrl, null, new HttpLite.HttpCallback<ResponseBody>() {

                    @Override
                    public void onSuccess(ResponseBody responseBody) {
                        if (responseBody != null) {
                            int code = responseBody.getCode();
                            VoteResult.DataBean data = voteResult.getData();
                            if (code == 1) {
                                if (data != null) {
                                    int rightCoins = isRight ? data.getRightCoins() : data.getWrongCoins();
                                    final String title = isRight ? "猜中奖励" : "安慰金";
                                    boolean isDelayShowCoinToast = false;
                                    if (voteResult.getCode() == 0) {
                                        if (isRight) {
                                            // A static streak shared by all cards: a correct guess
                                            // adds 1 and a wrong one resets it to 0. At the 2nd or
                                            // 3rd correct guess in a row, a doubled-reward toast
                                            // shows first and the coin toast follows 3 s later.
                                            TaskCenterPresenter.sGuessAppRightNum++;
                                            if (TaskCenterPresenter.sGuessAppRightNum == 2 || TaskCenterPresenter.sGuessAppRightNum == 3) {
                                                ToastUtils.showShort(ICliUtils.ContextUtil.getAppContext(), "恭喜获得翻倍奖励");
                                                isDelayShowCoinToast = true;
                                            }
                                        } else {
                                            TaskCenterPresenter.sGuessAppRightNum = 0;
                                        }
                                    }
                                    HandlerUtil.getMainHandler().postDelayed(new Runnable() {

                                        public void run() {
                                            new AddCoinToastNew(ICliUtils.ContextUtil.getAppContext()).show(rightCoins, title);
                                        }
                                    }, isDelayShowCoinToast ? 3000 : 0);
                                }
                            } else if (code == 2) {
                                ToastUtils.showShort(ICliUtils.ContextUtil.getAppContext(), "下载相同应用不能重复领取金币");
                            } else if (!TextUtils.isEmpty(responseBody.getMessage())) {
                                ToastUtils.showShort(ICliUtils.ContextUtil.getAppContext(), responseBody.getMessage());
                            } else {
                                ToastUtils.showShort(ICliUtils.ContextUtil.getAppContext(), "加金币失败");
                            }
                        }
                    }

                    @Override
                    public void onFail(Exception exc) {
                        ToastUtils.showShort(ICliUtils.ContextUtil.getAppContext(), "加金币失败");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String getRightOrWrongUrl(boolean isRight, VoteResult voteResult) {
        if (voteResult == null) {
            return "";
        }
        VoteResult.DataBean data = voteResult.getData();
        if (data == null) {
            return "";
        }
        return isRight ? data.getRightCoinUrl() : data.getWrongCoinUrl();
    }

    private int getTextColor(boolean isRight) {
        return isRight ? Color.parseColor("#F98D00") : Color.parseColor("#626665");
    }

    private String getIconUrl(boolean isRight) {
        return isRight ? "http://cdn.adsdk.example/nsdk/res/imgstatic/guessapp_vote_right.png" : "http://cdn.adsdk.example/nsdk/res/imgstatic/guessapp_vote_wrong.png";
    }

    /**
     * Rounds the majority side up. With up 2 and down 1, like is ceil(66.67) = 67 and dislike 33.
     * With up 1 and down 2, like is floor(33.33) = 33 and dislike 67. A tie of 1 and 1 gives
     * 50/50, and 0 votes give 0/0.
     */
    private Pair<Integer, Integer> getPercent(VoteResult voteResult) {
        int up = voteResult.getData().getUp();
        int down = voteResult.getData().getDown();
        int total = up + down;
        int like = 0;
        int dislike = 0;
        if (total != 0) {
            like = (int) Math.floor(up * 1.0f / total * 100.0f);
            if (up > down) {
                like = (int) Math.ceil(up * 1.0f / total * 100.0f);
            }
            dislike = 100 - like;
        }
        return new Pair<>(like, dislike);
    }

    @Override
    public void update(Observable observable, Object obj) {
        EventMsg eventMsg = (EventMsg) obj;
        if (eventMsg.what == ProgressIndicatorDialog.EVENT_APP_INSTALLED) {
            String packageName = (String) eventMsg.obj;
            if (this.mAdsObject != null && TextUtils.equals(packageName, this.mAdsObject.getPackageName())) {
                this.isInstalled = true;
                if (this.mDownloadbBarContainer != null) {
                    this.mDownloadbBarContainer.setVisibility(View.GONE);
                }
                if (this.mOpenApp != null) {
                    this.mOpenApp.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The countdown runs only while the user is away. When the host activity stops after an open
     * click, the app counts as opened. When the host resumes, the timer is cancelled and dropped,
     * and mLeftSeconds keeps what remains for the next open click. isCountdownEnd is set only if
     * the timer finished before the user came back.
     */
    private LifecycleCallbacks mLifeCycleCallback = new LifecycleCallbacks() {

        @Override
        public void onActivityStopped(Activity activity) {
            if (activity == GuessAppItemView.this.mContext && GuessAppItemView.this.isOpenApp) {
                GuessAppItemView.this.isOpenAppSuccess = true;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity == GuessAppItemView.this.mContext && GuessAppItemView.this.isOpenAppSuccess && GuessAppItemView.this.mCountDownTimer != null) {
                GuessAppItemView.this.mCountDownTimer.cancel();
                GuessAppItemView.this.mCountDownTimer = null;
            }
        }
    };
}
