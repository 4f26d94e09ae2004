/*
 * Shows one button whose click displays a short toast. ButterKnife binds the button when the view
 * is created and releases the binding when the view is destroyed.
 */
package com.dorvanor.android.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dorvanor.android.R;
import com.dorvanor.android.utils.Methods;

public class SignFragment extends Fragment {

    @InjectView(R.id.btn)
    Button btn;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sign, null);
        ButterKnife.inject(this, rootView);

        return rootView;
    }
    @OnClick(R.id.btn)
    protected void clickBtn() {
        Methods.showToast("....",true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the injected button reference so this fragment stops holding the destroyed view.
        ButterKnife.reset(this);
    }
}
