package com.welrarel.ifoneplatinum;

/**
 * The Class PlaceholderHolder.
 */
public final class PlaceholderHolder {

}
