// Stand-in for the Adad ad SDK's video ads, which can't be had here: shows no ads.
package ir.adad.video;

public class AdadVideoAd {
    public static void destroy() {
    }
}
