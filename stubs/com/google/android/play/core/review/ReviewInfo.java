/*
 * Stand-in for Play In-App Review (com.google.android.play:review), a Play Store service that
 * can't be had here. Without the store the review request fails, and the app falls back to its
 * own dialog. Only the members the app calls are here.
 */
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
