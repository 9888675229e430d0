package response;

import app.model.NewsItem;
import app.util.KeyValueHolder;

import java.util.ArrayList;

/**
 * The reply to a news request (UserIdSetRequest 15108): the news items, the (news id, status)
 * updates of known news, and the ids of news to delete.
 */
public class NewsResult {

    public ArrayList<NewsItem> news;
    public ArrayList<KeyValueHolder<Integer, Integer>> pairs;
    public ArrayList<Integer> ids;
}
