// Stand-in for Facebook's Audience Network (com.facebook.ads), an ad service that is not rebuilt here.
package com.facebook.ads;

public interface Ad {
}
