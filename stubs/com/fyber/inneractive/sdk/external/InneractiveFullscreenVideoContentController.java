// Stands in for DT Exchange's ads SDK (com.fyber.inneractive.sdk.external): lets a full-screen unit play video ads.
package com.fyber.inneractive.sdk.external;

public class InneractiveFullscreenVideoContentController {
}
