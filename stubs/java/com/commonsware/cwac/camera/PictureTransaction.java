// Stand-in for the CWAC camera library's PictureTransaction (com.commonsware.cwac.camera), which no
// registry serves: one picture request, naming the host that receives the picture.
package com.commonsware.cwac.camera;

public class PictureTransaction {
	private final CameraHost host;

	public PictureTransaction(CameraHost host) {
		this.host = host;
	}

	CameraHost getHost() {
		return host;
	}
}
