/*
 * requestAd ignores its request and context and always returns an "OK" AdResponse whose image ad
 * points at localhost port 8765; requestImage then throws for every url and timeout, so callers
 * take the download-failure path.
 */
package com.mads.sdk;

/**
 * For tests: an ad manager that answers with an image ad whose image download then fails.
 */
public class ImageAdDownloadFailure extends MadsAdManager {

    @Override
    public AdResponse requestAd(AdRequest request, android.content.Context context) {
        return new AdResponse("OK") {
            @Override
            public ImageAd getImageAd() {
                return new ImageAd("http://localhost:8765/ads/banner.png", null);
            }
        };
    }

    @Override
    public android.graphics.Bitmap requestImage(String url, int timeout) {
        throw new IllegalStateException("image download failed");
    }
}
