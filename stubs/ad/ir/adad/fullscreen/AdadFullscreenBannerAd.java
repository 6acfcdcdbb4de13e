// Stand-in for the Adad ad SDK's full-screen banner, which can't be had here: shows no ads.
package ir.adad.fullscreen;

public class AdadFullscreenBannerAd {
    public static void destroy() {
    }
}
