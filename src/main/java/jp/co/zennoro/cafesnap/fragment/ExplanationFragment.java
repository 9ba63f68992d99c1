/*
 * Shows one intro image per page. newInstance stores the page position in the arguments, and
 * onCreateView reads it back to pick the drawable from IntroPagerAdapter.INTRO_IMAGES.
 */
package jp.co.zennoro.cafesnap.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.view.adapter.IntroPagerAdapter;

/**
 * イントロ表示のFragment （１枚あたり１Fragment）
 */
public class ExplanationFragment extends Fragment {

    /**
     * position indexes IntroPagerAdapter.INTRO_IMAGES, so it must lie within that array.
     */
    public static ExplanationFragment newInstance(int position) {
        ExplanationFragment fragment = new ExplanationFragment();
        Bundle args = new Bundle();
        // Fragment arguments survive recreation, so the position is kept in the Bundle rather than
        // in a field.
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_explanation, container, false);
        ImageView mImageView = (ImageView) root.findViewById(R.id.img_explanation);
        // Defaults to the first image when the "position" argument is absent, for example in a
        // fragment created without newInstance.
        int position = getArguments().getInt("position", 0);
        mImageView.setImageResource(IntroPagerAdapter.INTRO_IMAGES[position]);
        return root;
    }
}
