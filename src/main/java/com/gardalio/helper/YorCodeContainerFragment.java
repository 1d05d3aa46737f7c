package com.gardalio.helper;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.gardalio.webtic2.R;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.fragments.JitHomeGridFragment;
import com.peldavel.jitsdk.helper.FragNavController;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * YorCode tab: the SDK's screens, navigated by the SDK's own stack in this container.
 */
public class YorCodeContainerFragment extends BaseContainerFragment {

    private FragNavController fragNavController;

    @Override
    protected void initView() {
        // The SDK's controller manages this container's children, so popFragment goes through it
        // rather than the base back stack.
        fragNavController = new FragNavController(getChildFragmentManager(), R.id.container_framelayout);
        // The SDK navigates through the controller set last; onResume sets it again whenever this
        // tab shows.
        JitSDK.getInstance(getActivity()).setFragmentNavigation(fragNavController);

        JitHomeGridFragment home = homeFragment();
        // Copied only when the tab's own arguments carry the key.
        if (getArguments() != null && getArguments().containsKey("fromYorcodeToContenuti"))
            home.getArguments().putBoolean("fromYorcodeToContenuti", getArguments().getBoolean("fromYorcodeToContenuti"));
        fragNavController.push(home);
    }

    /**
     * The SDK home with the user's credentials and the pending push, which it opens; the push is
     * then no longer pending.
     */
    private JitHomeGridFragment homeFragment() {
        JitHomeGridFragment home = JitHomeGridFragment.newInstance(0);
        // newInstance's own arguments bundle, added to in place.
        Bundle args = home.getArguments();
        args.putString("companyId", getString(R.string.jitsdk_company_id));
        args.putString("webticUser", stateManager.getWebticUser());
        args.putString("webticPassword", stateManager.getWebticPassword());
        args.putString("webticGoogle", stateManager.getWebticGoogle());
        args.putString("webticFacebook", stateManager.getWebticFacebook());
        args.putString("userNotification", stateManager.getUserNotification());
        args.putStringArrayList("homeButtons", new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.yorcode_home_buttons))));
        args.putParcelable("coordinate", stateManager.getCoordCur());

        // Cleared once copied, so onResume does not open the same push again.
        stateManager.setUserNotification(null);
        stateManager.setUserNotificationBarcode(null);
        return home;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set again on each resume, so the SDK drives this tab's controller while it shows.
        JitSDK.getInstance(getActivity()).setFragmentNavigation(fragNavController);

        // The tab's own action bar, as the other tabs' first screens set theirs; the SDK screens have their own back
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_title);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0e4071")));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            ((TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle)).setText(R.string.YorCode);
        }

        // A push that arrived after this tab was made
        if (stateManager.getUserNotification() != null)
            fragNavController.push(homeFragment());
    }

    @Override
    public boolean popFragment() {
        // Back goes through the SDK's stack, not the base back stack.
        return fragNavController.pop();
    }
}
