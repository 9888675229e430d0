/*
 * Maps media categories to integer codes and back, and gives images and videos a localized display
 * name.
 */
package at.meldalin.quatscha.common;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;

public enum MultimediaContentType {

	ProfileImage(0), ProfileVideo(2), LiveImage(1), LiveVideo(3), PicMsg(111), GroupImage(4), Unset(-1);

	private int value;

	MultimediaContentType(int value) {
		this.value = value;
	}

	/**
	 * Scans the constants in order; a code that has no constant, such as 5, throws
	 * IllegalArgumentException.
	 */
	public static MultimediaContentType fromIntegralType(int type) {
		for (MultimediaContentType mt : MultimediaContentType.values()) {
			if (mt.value == type) {
				return mt;
			}
		}
		throw new IllegalArgumentException("MultimediaContentType.fromIntegralType Unknown type " + type);
	}

	/**
	 * Only profile and live images count here, and GroupImage and PicMsg are neither image nor
	 * video, so toString returns their constant name.
	 */
	public boolean isImage() {
		return this == ProfileImage || this == LiveImage;
	}

	public boolean isVideo() {
		return this == ProfileVideo || this == LiveVideo;
	}

	public int getIntegralType() {
		return this.value;
	}
	
    @Override
    public String toString() {
        if (isImage()) {
            return QuatschaApp.getAppContext().getResources().getString(R.string.system_iamge);
        }
        else if (isVideo()) { 
            return QuatschaApp.getAppContext().getResources().getString(R.string.system_video);
        }
        else {
            return super.toString();
        }
    }    
}
