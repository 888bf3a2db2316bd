/*
 * Carries the requests from every screen to MainActivity: each screen obtains this one instance
 * through the activity's ViewModelProvider and sets or calls a field, and MainActivity observes
 * them all. The three MutableLiveData fields hold action bar state, which is replayed to a new
 * observer after recreation; every other field is a SingleLiveEvent, delivered once.
 */
package com.ixledor.screentime;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.ixledor.screentime.base.SingleLiveEvent;
import com.ixledor.screentime.data.AppBundle;

/** What the screens ask of MainActivity, shared by all of them. */
public class MainViewModel extends ViewModel {
    /**
     * A screen tag for showFragment; tags it does not know are ignored.
     */
    private final SingleLiveEvent<String> showFragmentEvent = new SingleLiveEvent<>();
    /**
     * The tag plus the arguments the new screen receives.
     */
    private final SingleLiveEvent<AppBundle> showFragmentWithBundleEvent = new SingleLiveEvent<>();
    private final MutableLiveData<String> showTitleEvent = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showBackButtonEvent = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showFullScreenEvent = new MutableLiveData<>();
    private final SingleLiveEvent<String> showToastEvent = new SingleLiveEvent<>();
    /**
     * Void events carry null and are fired with call().
     */
    private final SingleLiveEvent<Void> backEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<Void> finishAppEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<Void> reviewEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<Void> upgradeEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<Void> showInAdsEvent = new SingleLiveEvent<>();
    /**
     * The message becomes a log line in AppRepository, stamped with the current time.
     */
    private final SingleLiveEvent<String> updateLogEvent = new SingleLiveEvent<>();

    public SingleLiveEvent<String> getShowFragmentEvent() {
        return showFragmentEvent;
    }

    public SingleLiveEvent<AppBundle> getShowFragmentWithBundleEvent() {
        return showFragmentWithBundleEvent;
    }

    public MutableLiveData<String> getShowTitleEvent() {
        return showTitleEvent;
    }

    public MutableLiveData<Boolean> getShowBackButtonEvent() {
        return showBackButtonEvent;
    }

    public MutableLiveData<Boolean> getShowFullScreenEvent() {
        return showFullScreenEvent;
    }

    public SingleLiveEvent<String> getShowToastEvent() {
        return showToastEvent;
    }

    public SingleLiveEvent<Void> getBackEvent() {
        return backEvent;
    }

    public SingleLiveEvent<Void> getFinishAppEvent() {
        return finishAppEvent;
    }

    public SingleLiveEvent<Void> getReviewEvent() {
        return reviewEvent;
    }

    public SingleLiveEvent<Void> getUpgradeEvent() {
        return upgradeEvent;
    }

    public SingleLiveEvent<Void> getShowInAdsEvent() {
        return showInAdsEvent;
    }

    public SingleLiveEvent<String> getUpdateLogEvent() {
        return updateLogEvent;
    }
}
