package dranofen.mapbrowser;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
