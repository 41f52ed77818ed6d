/*
 * Stand-in for the outside library's com.olimsoft.android.oplayer.IVideoPlayer, which no
 * registry serves. Written from its caller (ViewVideoActivity): the screen that shows a video,
 * told the video's size once the player knows it.
 */
package com.olimsoft.android.oplayer;

public interface IVideoPlayer {

	void setSurfaceSize(int width, int height, int sar_num, int sar_den);
}
