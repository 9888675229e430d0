package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import at.meldalin.quatscha.erotiknd.R;
import app.billing.AppConfig;
import app.model.NewsItem;
import app.util.UiHelper;

/**
 * News entry for an answer; kind 8 is a fakecheck report with its own text and click target.
 */
public class NewsAnswerView extends NewsPicAndIconView
{

    /**
     * Default constructor.
     * 
     * @param context
     *            the actual context
     */
    public NewsAnswerView(final Context context)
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
     */
    public void bind(final Context context, final Handler threadHandler, final NewsItem newsItem)
    {
        int actionFlag;

        // Stays empty for all items except a failed fakecheck, so the message shows unchanged.
        String fakeCheckText = "";

        String activity = context.getString(R.string.entermessage_answer);

        // Kind 8 is a fakecheck report
        if (newsItem.kind == 8)
        {
        	// The "status" param must hold a number string; a missing or non-numeric value throws
        	// NumberFormatException.
        	int status = Integer.parseInt((String) newsItem.params.get("status"));
        	
        	// Set the special Text for a failed fakecheck
        	if (status != 2)
        	{
        		fakeCheckText = context.getResources().getString(R.string.news_fakecheck_failed);
        	}
        	
        	// Action flag 0 for fakecheck reports, 9 for all other answers.
        	actionFlag = 0;
        }
        else
        {
            actionFlag = 9;
        }

        // This is an answer item
        bindNewsItem(context, null, threadHandler, 4, 0,
                new String[] { newsItem.title, newsItem.message + fakeCheckText }, newsItem.timestamp,
                null, activity, actionFlag, null, null, 0);

        bottomSeparator.setVisibility(View.VISIBLE);

        // Only fakecheck reports get a click listener here.
        if (newsItem.kind == 8)
        {
        	setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	// Page counts 0 and 2 lead to the profile editor, all others to the fakecheck.
                	if (AppConfig.pageCount == 0 || AppConfig.pageCount == 2)
                	{
                		UiHelper.openEditProfile(context);
                	}
                    else 
                    {
                    	UiHelper.openFakeCheck(context);
                    }
                    
                }
            });
            
        }
        
        
    }
}
