package com.mivorio.dev492494.app702616;

import java.util.Arrays;

/**
 * Decides whether a screen has a parent to go Up to: the home screen lists it among its entries.
 */
public class ParentChecker {
    public boolean isReachable(MivorioActivity activity, String style) {
        // Only exact class names count; a subclass of a listed screen is not reachable.
        return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
    }
}
