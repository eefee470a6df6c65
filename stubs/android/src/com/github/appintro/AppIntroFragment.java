package com.github.appintro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.appintro.model.SliderPage;

/**
 * STAND-IN for the AppIntro library's slide fragment: shows the slide's drawable on its
 * background colour.
 */
public class AppIntroFragment extends Fragment {
    private static final String ARG_PAGE = "slider_page";

    public static AppIntroFragment newInstance(SliderPage page) {
        AppIntroFragment fragment = new AppIntroFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        SliderPage page = (SliderPage) requireArguments().getSerializable(ARG_PAGE);
        FrameLayout layout = new FrameLayout(inflater.getContext());
        layout.setBackgroundColor(page.backgroundColor);
        ImageView image = new ImageView(inflater.getContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (page.backgroundDrawable != 0) image.setImageResource(page.backgroundDrawable);
        layout.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }
}
