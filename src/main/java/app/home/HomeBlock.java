package app.home;

import app.model.ActivityEvent;
import app.model.ParsedResponse;
import at.meldalin.quatscha.entities.ChatRoom;
import at.meldalin.quatscha.entities.ChatUser;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.entities.Profile;
import stream.DataStream;

import java.io.IOException;
import java.util.ArrayList;

/**
 * One block of the home dashboard. The type decides what the items are.
 *
 * Wire layout: type int, title str, color int, maxCount int, categoryId int, buttonText str, n,
 * n items:
 * types 0, 3, 4, 5, 11, 12, 13 (people): tag int, then Profile(15161) for tag 0, else
 * ParsedResponse(15161); type 1 (threads): ChatUser.readPrivate; types 2, 6 (rooms):
 * ChatRoom.readFull; types 8, 9, 10 (media): MediaItem.readOwner then MediaItem.readFull;
 * type 14: ActivityEvent. Other types carry no items.
 */
public class HomeBlock {

    public int type;
    public String title;
    public int color;
    public int maxCount;
    public int categoryId;
    public String buttonText;
    public ArrayList<Object> items = new ArrayList<Object>();

    public HomeBlock(DataStream in) throws IOException {
        this.type = in.readInt();
        this.title = in.readString();
        this.color = in.readInt();
        this.maxCount = in.readInt();
        this.categoryId = in.readInt();
        this.buttonText = in.readString();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            switch (type) {
                case 0:
                case 3:
                case 4:
                case 5:
                case 11:
                case 12:
                case 13: {
                    int tag = in.readInt();
                    if (tag == 0) {
                        items.add(new Profile(15161, in));
                    } else {
                        items.add(new ParsedResponse(15161, in, tag));
                    }
                    break;
                }
                case 1: {
                    ChatUser user = new ChatUser();
                    user.readPrivate(in);
                    items.add(user);
                    break;
                }
                case 2:
                case 6: {
                    ChatRoom room = new ChatRoom();
                    room.readFull(in);
                    items.add(room);
                    break;
                }
                case 8:
                case 9:
                case 10: {
                    MediaItem item = new MediaItem();
                    item.readOwner(in);
                    item.readFull(in);
                    items.add(item);
                    break;
                }
                case 14:
                    items.add(new ActivityEvent(in, false));
                    break;
                default:
                    break;
            }
        }
    }
}
