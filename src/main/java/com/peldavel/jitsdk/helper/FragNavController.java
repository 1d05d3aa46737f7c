package com.peldavel.jitsdk.helper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;

/**
 * The SDK's screen stack inside one container view. The first fragment pushed is the root. A
 * pushed fragment is added on top and the one below is detached (its view is destroyed and made
 * again when it comes back, which the screens expect: they keep their rootView). Every change is
 * a commitAllowingStateLoss, so the manager runs it right after the transaction in progress:
 * screens may pop themselves from inside onCreateView. The stack itself changes at once.
 */
public class FragNavController {

    private final FragmentManager fragmentManager;
    private final int containerId;
    private final ArrayList<Fragment> stack = new ArrayList<>();

    public FragNavController(FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    public void push(Fragment fragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (!stack.isEmpty()) {
            // Only the top fragment keeps a view. Detaching destroys the old view, and attach
            // builds it again.
            ft.detach(stack.get(stack.size() - 1));
        }
        ft.add(containerId, fragment);
        ft.commitAllowingStateLoss();
        // The list changes before the transaction runs, so getSize and pop already see the new
        // top.
        stack.add(fragment);
    }

    /**
     * Goes back one level. At the root it does nothing and returns false, so the host can handle
     * back itself.
     */
    public boolean pop() {
        // Covers both the root and an empty stack. Neither is popped by back.
        if (stack.size() <= 1) {
            return false;
        }
        popForce();
        return true;
    }

    /**
     * Removes the top fragment whatever it is, and shows the one below if any.
     */
    public void popForce() {
        if (stack.isEmpty()) {
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Takes the fragment off the list and hands the same instance to remove.
        ft.remove(stack.remove(stack.size() - 1));
        if (!stack.isEmpty()) {
            // Attaching rebuilds the fragment's view, because push detached it.
            ft.attach(stack.get(stack.size() - 1));
        }
        ft.commitAllowingStateLoss();
    }

    public int getSize() {
        return stack.size();
    }
}
