package com.mivorio.dev492494.app702616;

/**
 * The app's e-mail helper; the application creates its one instance at start.
 */
public class EmailHelper {
    /**
     * INSTANCE is created when the holder class is first used.
     */
    static class Holder {
        static final EmailHelper INSTANCE = new EmailHelper();
    }
}
