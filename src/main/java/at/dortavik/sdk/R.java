package at.dortavik.sdk;

public final class R {
    private R() {
    }
}
