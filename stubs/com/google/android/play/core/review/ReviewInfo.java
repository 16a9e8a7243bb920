// Stand-in for Play's in-app review token (the Play Core library is not served here).
package com.google.android.play.core.review;

public class ReviewInfo {
}
