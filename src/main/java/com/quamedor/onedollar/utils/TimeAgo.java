package com.quamedor.onedollar.utils;

/**
 * Created by the list adapters; the server sends its own "..._text" time labels.
 */
public class TimeAgo {
}
