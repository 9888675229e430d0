package app.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Pages through three profile fragments for one user, all with the same minimum height.
 */
public class ProfilePagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
	private int userId;
    private int minHeight;

	public ProfilePagerAdapter(int userId, int minHeight, FragmentManager fm) {
		super(fm);
		this.userId = userId;
        this.minHeight = minHeight;
	}

	@Override
	public Fragment getItem(int position) {
		// Positions 0, 1 and 2 map to info, user type and photos. Any other position returns null,
		// matching the count of 3 in getCount().
		if(position == 0) {
			return ProfileInfoFragment.newInstance(userId, minHeight, position);
		} else if(position == 1) {
			return ProfileUserTypeFragment.newInstance(userId, minHeight, position);
		} else if(position == 2) {
			return ProfilePhotoFragment.newInstance(userId, minHeight, position);
		}
		
		return null;
	}

	@Override
	public int getCount() {
		return 3;
	}
	
}
