package com.ixledor.screentime.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.ixledor.screentime.MainViewModel;

import io.reactivex.disposables.CompositeDisposable;

/**
 * A screen of MainActivity: inflates {@link #getLayoutId()}, shares the activity's {@link MainViewModel}
 * and holds the screen's subscriptions.
 */
public abstract class BaseFragment extends Fragment {
    private MainViewModel mainViewModel;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    public abstract int getLayoutId();

    /** Called once the layout is inflated. */
    public abstract void onViewCreated(View view);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A screen that disposed its subscriptions with its last view gets a fresh set for the new one.
        if (compositeDisposable.isDisposed()) {
            compositeDisposable = new CompositeDisposable();
        }
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewCreated(view);
    }

    @Override
    public void onDestroy() {
        compositeDisposable.dispose();
        super.onDestroy();
    }

    public MainViewModel getMainViewModel() {
        return mainViewModel;
    }

    public CompositeDisposable getCompositeDisposable() {
        return compositeDisposable;
    }
}
