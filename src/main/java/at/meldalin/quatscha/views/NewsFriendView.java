package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import app.model.NewsItem;
import app.util.UiHelper;

/**
 * News entry about a user: a new friend, a birthday, or a plain news text.
 */
public class NewsFriendView extends NewsPicAndIconView
{

	/**
	 * Default constructor.
	 * 
	 * @param context
	 *            the actual context
	 */
	public NewsFriendView(final Context context)
	{
		super(context);

		adjustBoxMargins();
	}

	/**
	 * Sets the values of all the views according to the given parameters. 
	 * 
	 * @param context
	 *            the actual context
	 * @param threadHandler
	 *            Needed for image loading 
	 * @param newsItem 
	 *            news item 
	 * @param language
	 *            the entry type: 1 for a new friend, 0 for a birthday, else a plain news text
	 */
	public void bind(final Context context, final Handler threadHandler, 
			final NewsItem newsItem, final int language, final String userId, final int arrayPosition,
			final Object imageContainer, final Profile userData)
	{
	    int grammarCase;
	    String title = newsItem.title;

	    // Freemium feature 10 chooses between the full text and the freemium text for a new
	    // friend.
	    if (language == 1)
	    {
	        if (UiHelper.checkFreemiumFeature(10, null, null, false))
	        {
	            grammarCase = R.string.type_addedasfriend;
	        }
	        else
	        {
	            grammarCase = R.string.type_addedasfriend_freemium;
	        }
	        
	        // For the friend and birthday entries userData must not be null, since its nickname is
	        // read.
	        bindNewsItem(context, null, threadHandler, language, grammarCase, new String[] 
	        		{ userData.getNickname() }, newsItem.timestamp, userData, userId, arrayPosition, null, 
	        		imageContainer, 0);
	    }
	    else if (language == 0)
	    {
	        grammarCase = R.string.type_birthday;
	        
	        bindNewsItem(context, null, threadHandler, language, grammarCase, new String[] 
	                { userData.getNickname() }, newsItem.timestamp, userData, userId, arrayPosition, null, 
	                imageContainer, 0);
	    }
	    else
	    { 
	        // Plain entries show the news title and message instead of a nickname.
	        bindNewsItem(context, null, threadHandler, language, 0, new String[] 
	                { title, newsItem.message }, newsItem.timestamp, userData, userId, arrayPosition, null, 
	                        imageContainer, 0);
	    }
	    
	    // Every entry of this type shows its bottom separator.
	    bottomSeparator.setVisibility(View.VISIBLE);
	}

}
