/*
 * Lets the user pick photos or videos from the device's media store, grouped into folders. A
 * background task queries images and then, unless chooseType is 2, videos. buildFolderMap turns
 * each cursor into a map of folder name to items, and updateFolders merges each map into the
 * shared folders list; onPostExecute then sorts that list by name and hands it to the folder grid.
 * Tapping a folder swaps to the content grid, where taps toggle items in selected. finishSelection
 * either opens the upload screen and closes the activity for type 0, or passes the first selected
 * item to the listener. An external image picker from the options menu feeds the same selection
 * path.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.InAppNotificationView;

import app.adapters.AlbumAdapter;
import app.adapters.GalleryAdapter;
import app.base.BaseActivity;
import app.billing.AppConfig;
import app.billing.Logger;
import app.base.BaseFragment;
import app.model.ResponseBody;
import app.model.GalleryItem;
import app.util.MediaCapture;
import app.util.UiHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ChooseGalleryFragment extends BaseFragment
{
  /**
   * Shown only while selected is non-empty, together with countView, which shows the selection
   * size.
   */
  private TextView selectButton;
  private TextView countView;

  /**
   * 0 allows several items and ends in the upload screen; 1 and 2 keep a single item for the
   * listener, and 2 also skips the video query. Read from the arguments in onCreateView,
   * defaulting to 0.
   */
  private int chooseType;

  /**
   * Filled by LoadMediaTask and null while a load is starting, so clicks on the folder grid do
   * nothing until it exists.
   */
  private ArrayList<GalleryItem> folders;
  private AlbumAdapter folderAdapter;
  private GridView folderGrid;
  /**
   * The folder whose items the content grid shows; null while the folder grid is visible. Content
   * clicks index into its items.
   */
  private GalleryItem currentFolder;

  private GalleryAdapter contentAdapter;
  private GridView contentGrid;

  /**
   * Passed unchanged to the upload screen for type 0.
   */
  private ResponseBody album;


  /**
   * Items the user has picked, in tap order; the adapter's selection checker reads it to mark
   * tiles.
   */
  private ArrayList<ContentObject> selected = new ArrayList<>();
  /**
   * Counts completed first builds of folders; together with folders being null it decides whether
   * updateFolders rebuilds or merges.
   */
  private int loadCount = 0;

  private OnContentPickedListener listener;

  /**
   * Type 0 hands every selected item to the upload screen and closes the hosting activity. Other
   * types report only the first item, and only if a listener is set. Callers reach here with a
   * non-empty selection: the select button is hidden while it is empty, and onActivityResult adds
   * an item first.
   */
  private void finishSelection()
  {
    if (chooseType == 0)
    {
      // open upload screen
      UiHelper.openUploadDetail(getActivity(), selected, album);
      getActivity().finish();
    }
    else
    {
      if (listener != null)
      {
        listener.onContentPicked(selected.get(0));
      }
    }
  }

  /**
   * Groups the cursor's rows by the name of their immediate parent directory, keeping cursor order
   * inside each group. type 1 reads image columns; any other value reads video columns and leaves
   * rotation unset. A null cursor gives an empty map, and every list in the result holds at least
   * one item, which updateFolders relies on for the cover.
   */
  private HashMap<String, ArrayList<ContentObject>> buildFolderMap(Cursor cursor, int type)
  {
    int typeIndex = type;
    HashMap<String, ArrayList<ContentObject>> folderMap = new HashMap<String, ArrayList<ContentObject>>();

    if (cursor == null) return folderMap;

    int dataIndex;
    int idIndex;
    int mimeIndex;
    int dateIndex;
    int orientationIndex;
    int sizeIndex;

    if (type == 1)
    {
      // images
      idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
      dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
      dateIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
      orientationIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
      mimeIndex = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
      sizeIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
    }
    else
    {
      // videos
      idIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
      dataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
      dateIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
      mimeIndex = cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE);
      sizeIndex = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
      // Video rows have no orientation column, so -1 marks it as absent, the same value
      // getColumnIndex returns for a missing column.
      orientationIndex = -1;
    }

    while (cursor.moveToNext())
    {
      String data = cursor.getString(dataIndex);

      // The folder is the segment between the last two slashes. For /storage/DCIM/Camera/a.jpg,
      // last points at the slash before a.jpg and parent at the one before Camera, giving Camera.
      // A path with fewer than two slashes is skipped. Folders with the same name under different
      // parents end up in one group.
      int last = data.lastIndexOf("/");
      if (last == -1) continue;
      int parent = data.lastIndexOf("/", last - 1);
      if (parent == -1) continue;

      String folder = data.substring(parent + 1, last);
      int id = cursor.getInt(idIndex);

      ArrayList<ContentObject> items = folderMap.get(folder);
      if (items == null) items = new ArrayList<>();

      ContentObject item = new ContentObject();
      item.entityId = id;

      // Carries the type argument, which LoadMediaTask passes as 1 for images and 2 for videos.
      item.setMediaKind(typeIndex);
      item.timestamp = cursor.getLong(dateIndex);
      item.contentType = 2;
      item.setSourcePath(data);
      if (sizeIndex != -1)
      {
        item.setFileSize(cursor.getLong(sizeIndex));
      }

      if (orientationIndex != -1)
      {
        item.setRotation(cursor.getInt(orientationIndex));
      }

      item.setMimeType(cursor.getString(mimeIndex));
      items.add(item);
      // The put is needed for a new list; for an existing one it stores the same reference again.
      folderMap.put(folder, items);
    }

    return folderMap;
  }

  /**
   * Merges one media type's folder map into folders and is synchronized because it runs on the
   * task's background thread. The first call after folders is reset builds the list in map order.
   * Later calls append each matching folder's items, sort them newest first and refresh cover and
   * count, then add the unmatched folders as new entries. Example: an image pass giving Camera 5
   * items, then a video pass giving Camera 2, yields one Camera entry with count 7. folderMap is
   * modified.
   */
  private synchronized void updateFolders(HashMap<String, ArrayList<ContentObject>> folderMap)
  {
    // now add the results to our array
    if (loadCount == 0 || folders == null)
    {
      folders = new ArrayList<>();

      for (Map.Entry<String, ArrayList<ContentObject>> objects : folderMap.entrySet())
      {
        GalleryItem item = new GalleryItem();
        item.count = objects.getValue().size();
        item.name = objects.getKey();
        item.cover = objects.getValue().get(0);
        item.items = objects.getValue();
        folders.add(item);
      }

      // Makes the next call, such as the video pass, take the merge branch.
      loadCount++;
    }
    else if (loadCount > 0)
    {
      // check if we have updates
      for (GalleryItem folder : folders)
      {
        ArrayList<ContentObject> added = folderMap.get(folder.name);
        if (added == null) continue;

        folder.items.addAll(added);
        // Descending by timestamp, so the newest item of either media type becomes the cover.
        Collections.sort(folder.items, new Comparator<ContentObject>()
        {
          @Override
          public int compare(ContentObject lhs, ContentObject rhs)
          {
            if (lhs.timestamp == rhs.timestamp)
            {
              return 0;
            }
            else if (lhs.timestamp > rhs.timestamp)
            {
              return -1;
            }
            else if (lhs.timestamp < rhs.timestamp)
            {
              return 1;
            }
            return 0;
          }
        });
        folder.cover = folder.items.get(0);
        folder.count = folder.items.size();
        // Removing matched names leaves only the folders not yet in the list, which the loop below
        // adds.
        folderMap.remove(folder.name);
      }

      if (folderMap.size() > 0)
      {
        for (Map.Entry<String, ArrayList<ContentObject>> objects : folderMap.entrySet())
        {
          Logger.logInfo("Folder " + objects.getKey() + " " + objects.getValue().size());
          GalleryItem item = new GalleryItem();
          item.count = objects.getValue().size();
          item.name = objects.getKey();
          item.cover = objects.getValue().get(0);
          item.items = objects.getValue();
          folders.add(item);
        }
      }
    }

  }

  /**
   * Switches from the folder grid to this folder's items. currentFolder must be set here so that
   * content clicks can resolve their positions.
   */
  private void openFolder(GalleryItem item)
  {
    folderGrid.setVisibility(View.GONE);
    contentGrid.setVisibility(View.VISIBLE);

    contentAdapter.setItems(item.items);
    currentFolder = item;

    // set title to current folder name
    ((BaseActivity)getActivity()).setActionBarTitle(item.name);
  }


  // ====== GETTER & SETTER ==========================================

  public boolean isContentVisible()
  {
    return contentGrid.getVisibility() == View.VISIBLE;
  }

  public void setListener(OnContentPickedListener listener)
  {
    this.listener = listener;
  }

  /**
   * Reverses openFolder: clears the content adapter and currentFolder and restores the screen
   * title.
   */
  public void showFolders()
  {
    folderGrid.setVisibility(View.VISIBLE);
    contentGrid.setVisibility(View.GONE);

    contentAdapter.setItems(null);
    currentFolder = null;

    // reset title
    ((BaseActivity)getActivity()).setActionBarTitleRes(R.string.choosegallery_title);
  }

  // ===== Fragment Overrides ========================================

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back from a folder's contents returns to the folder list and consumes the key; otherwise
    // default handling applies.
    if (keyCode == KeyEvent.KEYCODE_BACK && contentGrid.getVisibility() == View.VISIBLE)
    {
      showFolders();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 798 is the request code used for the external picker in onOptionsItemSelected. The picked
    // item is appended to the selection for type 0 and replaces it for types 1 and 2. Any failure
    // is printed and the screen stays open.
    if (resultCode == Activity.RESULT_OK && requestCode == 798)
    {
      try
      {
        // Builds the item from the returned Uri; any exception, including one from a result
        // without data, is caught below.
        ContentObject result = MediaCapture.createContentObject(getContext(), data.getData());
        result.contentType = 2;
        result.isLocal = true;
        if (chooseType == 1 || chooseType == 2)
        {
          selected.clear();
        }
        selected.add(result);
        finishSelection();
        QuatschaApp.trackEvent("choosegallery", "other_selected", "", 0);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The options menu, and with it the external picker entry, appears only on API level 19 and
    // above.
    if (Build.VERSION.SDK_INT >= 19)
    {
      setHasOptionsMenu(true);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    inflater.inflate(R.menu.choosegallery, menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View layout = inflater.inflate(R.layout.fragment_choosegallery, container, false);

    // Requires the arguments to be set; a missing chgtype key means type 0.
    chooseType = getArguments().getInt("a.c.chgtype", 0);
    album = (ResponseBody)getArguments().getSerializable("a.c.album");

    folderGrid = (GridView)layout.findViewById(R.id.choosegallery_folderlist);
    folderAdapter = new AlbumAdapter(getActivity(), UiHelper.getChooseFolderColumnWidth(getActivity()));

    folderGrid.setAdapter(folderAdapter);
    folderGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
      {
        try
        {
          if (folders != null)
          {
            // The adapter's item id is used as the index into folders; an out-of-range id throws
            // and is logged.
            GalleryItem folder = folders.get((int)id);
            if (folder != null)
            {
              openFolder(folder);
            }
          }
        }
        catch (Exception e)
        {
          Logger.logError("", e);
        }
      }
    });

    contentGrid = (GridView)layout.findViewById(R.id.choosegallery_contentlist);

    contentAdapter = new GalleryAdapter(getActivity(), UiHelper.getChooseContentColumnWidth(getActivity()));
    // Lets the adapter ask whether a tile is in selected, so the marks follow the list on each
    // notifyDataSetChanged.
    contentAdapter.setSelectionChecker(new GalleryAdapter.SelectionChecker()
    {
      @Override
      public boolean isSelected(ContentObject item)
      {
        return selected.contains(item);
      }
    });
    contentGrid.setAdapter(contentAdapter);

    contentGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
      {
        // id indexes the open folder's items, which the adapter was given in openFolder.
        ContentObject item = currentFolder.items.get((int)id);

        // Check, if item exceeds max. size for upload
        if(item.isImage() && item.getFileSize() > AppConfig.MAX_IMAGE_UPLOAD_SIZE_IN_BYTE)
        {
          // Oversized items are refused before the selection is touched. The limit is shown in
          // whole megabytes by integer division, so a limit of 10485760 bytes would read 10.
          InAppNotificationView.InAppNotification.showSuccessText(getString(R.string.upload_toobig_picture, AppConfig.MAX_IMAGE_UPLOAD_SIZE_IN_BYTE / 1024 / 1024));
          return;
        }
        else if(item.isVideo() && item.getFileSize() > AppConfig.MAX_VIDEO_UPLOAD_SIZE_IN_BYTE)
        {
          InAppNotificationView.InAppNotification.showSuccessText(getString(R.string.upload_toobig_video, AppConfig.MAX_VIDEO_UPLOAD_SIZE_IN_BYTE / 1024 / 1024));
          return;
        }

        // check if selected
        if (selected.contains(item))
        {
          // Tapping a selected item removes it. Otherwise types 1 and 2 drop any earlier pick, so
          // at most one item stays selected.
          selected.remove(item);
        }
        else
        {
          if (chooseType == 1 || chooseType == 2)
          {
            selected.clear();
          }
          selected.add(item);
        }

        // The count and the select button appear only with at least one item, which keeps
        // finishSelection from running on an empty list.
        if (selected.size() > 0)
        {
          countView.setVisibility(View.VISIBLE);
          selectButton.setVisibility(View.VISIBLE);
          countView.setText("" + selected.size());
        }
        else
        {
          countView.setVisibility(View.GONE);
          selectButton.setVisibility(View.GONE);
        }

        // Redraws the tiles so the selection marks match selected.
        contentAdapter.notifyDataSetChanged();
      }
    });

    // scroll listener
    contentGrid.setOnScrollListener(new AbsListView.OnScrollListener()
    {
      // Records when the first visible item last changed, to estimate scroll speed.
      private int lastFirstVisibleItem = 0;
      private long lastScrollTime = System.currentTimeMillis();

      @Override
      public void onScroll(AbsListView absListView, int firstVisiableItem, int visibleItemCount, int totalItemCount)
      {
        long delta = System.currentTimeMillis() - lastScrollTime;
        // Counts each change of the first visible item as one step. 50 ms since the last change
        // gives 20 per second, which turns loading off when 12 items are visible. A delta of 0
        // gives float infinity, which also turns it off.
        float scrollRate = 1.0f / delta * 1000.0f; // items per second

        if (firstVisiableItem != lastFirstVisibleItem)
        {
          lastFirstVisibleItem = firstVisiableItem;
          lastScrollTime = System.currentTimeMillis();

          // turn off image loading while scrolling faster than the visible item count per second
          contentAdapter.imageLoadingEnabled = scrollRate < visibleItemCount;
        }
      }

      @Override
      public void onScrollStateChanged(AbsListView absListView, int state)
      {
        // 0 is the idle state: loading resumes and tiles skipped during the fling are redrawn.
        if (state == 0)
        {
          contentAdapter.imageLoadingEnabled = true;

          contentAdapter.notifyDataSetChanged();
        }
      }
    });

    selectButton = (TextView)layout.findViewById(R.id.choosegallery_select);

    // Type 0 labels the button for selection; other types reuse the screen title string.
    if (chooseType == 0)
    {
      selectButton.setText(R.string.choosegallery_select);
    }
    else
    {
      selectButton.setText(R.string.choosegallery_title);
    }

    selectButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        finishSelection();
      }
    });

    countView = (TextView)layout.findViewById(R.id.choosegallery_count);

    // Check for permissions
    String[] perms = MediaCapture.requiredStoragePermissions();
    // null means no permission is needed, so media loads at once; otherwise loading waits for
    // onRequestPermissionsResult.
    if(perms != null)
    {
      this.requestPermissions(perms, 0);
    }
    else
    {
      new LoadMediaTask().execute();
    }
    return layout;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // Drops both adapters' item lists when the fragment is destroyed.
    folderAdapter.setItems(null);
    contentAdapter.setItems(null);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == R.id.menu_choosegallery_other)
    {
      // The external picker offers images only; its result returns to onActivityResult under
      // request code 798.
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("image/*");
      startActivityForResult(intent, 798);
      QuatschaApp.trackEvent("choosegallery", "other", "", 0);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Loads media as soon as the request is answered, whatever the grant results are.
    new LoadMediaTask().execute();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }


  // ====== INTERFACE ===========================================

  public interface OnContentPickedListener
  {
    public void onContentPicked(ContentObject item);
  }

  // ====== TASKS ===============================================

  private class LoadMediaTask extends AsyncTask<Void, Void, Void>
  {
    /**
     * Runs both media queries off the main thread. Each cursor is closed in its own finally block,
     * and a failure in the image query is logged without stopping the video query.
     */
    @Override
    protected Void doInBackground(Void... voids)
    {
      // Without an activity there is no content resolver, so nothing is loaded and folders stays
      // null.
      if (getActivity() == null) return null;
      ContentResolver resolver = getActivity().getContentResolver();

      Cursor cursor = null;
      // Highest ids come first, so each folder's first item, its cover, is the one with the
      // highest id.
      final String ORDER_BY = "_id DESC";

      try
      {
        cursor =
                resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.SIZE}, null, null, ORDER_BY);
        HashMap<String, ArrayList<ContentObject>> foundImages = buildFolderMap(cursor, 1);
        updateFolders(foundImages);
      }
      catch (Exception e)
      {
        Logger.logError("", e);
      }
      finally
      {
        if (cursor != null)
        {
          cursor.close();
        }
      }

      // Type 2 lists images only.
      if (chooseType == 2) return null;

      try
      {
        cursor =
                resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_ADDED,
                    MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.SIZE}, null, null, ORDER_BY);

        HashMap<String, ArrayList<ContentObject>> foundVideos = buildFolderMap(cursor, 2);
        updateFolders(foundVideos);
      }
      catch (Exception e)
      {
        Logger.logError("", e);
      }
      finally
      {
        if (cursor != null)
        {
          cursor.close();
        }
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
      super.onPostExecute(result);


      // Runs on the main thread. Sorts folders by name with String.compareTo, which is
      // case-sensitive, so uppercase names come before lowercase ones. A null list is passed to
      // the adapter as it is.
      if (folders != null)
      {
        Collections.sort(folders, new Comparator<GalleryItem>()
        {
          @Override
          public int compare(GalleryItem lhs, GalleryItem rhs)
          {
            return lhs.name.compareTo(rhs.name);
          }
        });
      }

      folderAdapter.setItems(folders);
    }

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();

      // Clearing folders makes updateFolders rebuild instead of merging into a previous load's
      // list.
      folders = null;
    }
  }
}
