package example.diqi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
