package vn.zenlevan.sg73;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
