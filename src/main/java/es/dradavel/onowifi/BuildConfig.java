package es.dradavel.onowifi;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
